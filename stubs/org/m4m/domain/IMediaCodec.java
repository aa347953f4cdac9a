// Stands in for Media for Mobile (org.m4m, no registry serves it): a configured platform codec as
// a Decoder drives it.
package org.m4m.domain;

public interface IMediaCodec {
    /**
     * The format of what the codec outputs.
     */
    MediaFormat getOutputFormat();

    void stop();
}
