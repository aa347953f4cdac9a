/*
 * Opens the system chooser to share a video URI typed as video/mp4, together with hashtag text.
 * Both the chooser title and the hashtag come from string resources.
 */
package com.tallefen.engine.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tallefen.engine.R;

public class ShareHelper {
    public static void shareClip(Context context, Uri uri) {
        String shareTitle = context.getResources().getString(R.string.share_clip);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_hashtag));
        context.startActivity(Intent.createChooser(shareIntent, shareTitle));
    }
}
