/*
 * Adapts the shared video editing screen to this app's services. Video metadata comes from
 * VideoHelperExt, with failures reported through a LoggingErrorHandler. Deletion is delegated to
 * GalleryService, and the save step opens SaveClipDialogFragmentExt with the current edit state.
 * On an error, the cached Cognito credentials are cleared and the user is sent back to the landing
 * screen.
 */
package com.tallefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.tallefen.engine.clip.EditVideoActivity;
import com.tallefen.engine.clip.SaveClipDialogFragment;
import com.tallefen.engine.overlay.TextOverlayInfo;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.FilterUtil;
import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.lambda.GalleryService;
import com.tallefen.lambda.models.VideoModel;
import com.tallefen.utils.VideoHelperExt;

public class EditVideoActivityExt extends EditVideoActivity {

    @Override
    protected int getRotation(String path) {
        // A null or empty path skips probing and reports 0 degrees.
        return path != null && !path.isEmpty() ? VideoHelperExt.getRotation(path, new LoggingErrorHandler(getApplicationContext())) : 0;
    }

    @Override
    protected boolean isSpherical(Uri uri){
        return VideoHelperExt.isSpherical(getApplicationContext(), uri, new LoggingErrorHandler(getApplicationContext()));
    }

    protected long getDuration(VideoModel videoData, String path) {
        // A stored model's duration is preferred; the file is probed only when no model is given.
        return videoData != null ? videoData.getDuration().longValue() : VideoHelperExt.getDuration(path, new LoggingErrorHandler(getApplicationContext()));
    }

    @Override
    public void onError() {
        final UnclipApplication context = (UnclipApplication) getApplicationContext();
        CognitoCachingCredentialsProvider credentialsProvider = context.getCachingCredentialsProvider();
        // Clearing the cache means the landing screen's login check will not skip straight past
        // sign-in on stale credentials.
        credentialsProvider.clearCredentials();

        final Intent intent = new Intent(this, LandingActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing activities, so Back cannot return to the
        // failed editor.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void deleteVideo(String path) {
        final Intent intent = new Intent(getApplicationContext(), GalleryService.class);
        // GalleryService reads the event name to choose the action; here "videos" carries a single
        // path string.
        intent.putExtra("event", "delete_video");
        intent.putExtra("videos", path);
        getApplicationContext().startService(intent);
    }

    @Override
    protected void openEditingMode(TextOverlayInfo overlayInfo) {
        // Passes the clip range, rotations, 360 orientation angles, the chosen filter's shader and
        // the text overlay image path, which is null when there is no overlay.
        final SaveClipDialogFragment dialog = SaveClipDialogFragmentExt.newInstance(FileHelper.getPath(this, getState().getVideoUri()), mOutput, getState().getClipStartPosition(),
                getState().getClipEndPosition(), getState().getVideoRotation(), getState().getOriginRotation(), getState().isSpherical(), mYaw, mPitch, mRoll,
                FilterUtil.getShaderByFilterId(this, getState().getSavedFilterId()), overlayInfo != null ? overlayInfo.getTextOverlayImagePath() : null);

        dialog.show(getSupportFragmentManager(), getString(R.string.save_clip_dialog_tag));
    }

    @Override
    protected Bitmap getFrameBitmap() {
        Bitmap bitmap;
        final Intent intent = getIntent();
        // A base64 bitmap passed by the caller takes precedence; otherwise a thumbnail is
        // extracted from the video file.
        if (intent != null && intent.hasExtra("bitmap")) {
            bitmap = FileHelper.decodeBase64(intent.getStringExtra("bitmap"));
        } else {
            bitmap = VideoHelperExt.getThumbnail(FileHelper.getPath(this, mState.getVideoUri()), new LoggingErrorHandler(this));
        }
        return bitmap;
    }
}
