// Stands in for Media for Mobile (org.m4m, no registry serves it): what a MediaComposer reports,
// called on its own thread.
package org.m4m;

public interface IProgressListener {
    void onMediaStart();

    /**
     * @param progress the written fraction of the target, 0 to 1
     */
    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
