package com.tallefen.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.standin.StandInCloud;
import com.tallefen.AppRobot;
import com.tallefen.R;
import com.tallefen.UnclipApplicationBase;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.VideoModel;
import com.tallefen.utils.PrefsHelper;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * GalleryService's rules: what it does when the session is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryServiceTest {

    private final List<Intent> mAnswers = new ArrayList<>();
    private TokenModel mToken;

    @Before
    public void setUp() {
        mToken = AppRobot.signIn("service@example.com", "secret-pw");
        ((UnclipApplicationBase) AppRobot.app()).initLocalDbClient(PrefsHelper.readUser(AppRobot.app()));
        LocalBroadcastManager.getInstance(AppRobot.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAnswers.add(intent);
            }
        }, new IntentFilter(GalleryService.ACTION));
    }

    private Intent run(String event, ArrayList<String> videos) throws Exception {
        AppRobot.app().startService(new Intent(AppRobot.app(), GalleryService.class)
                .putExtra(GalleryService.EVENT, event).putStringArrayListExtra(GalleryService.VIDEOS, videos));
        AppRobot.runStartedServices();
        return mAnswers.get(mAnswers.size() - 1);
    }

    @Test
    public void withoutASessionDeviceVideosStillListButNothingUploads() throws Exception {
        File file = new File(FileHelper.getVideoStorageDir(false), "kept.mp4");
        try (InputStream in = getClass().getResourceAsStream("/media/flat.mp4")) {
            Files.copy(in, file.toPath());
        }
        PrefsHelper.clearCache(AppRobot.app());
        String authError = AppRobot.app().getString(R.string.auth_error);

        Intent answer = run(GalleryService.FETCH_VIDEOS, null);
        assertEquals(authError, answer.getStringExtra(GalleryService.ERROR));
        Realm realm = Realm.getDefaultInstance();
        VideoModel video = realm.where(VideoModel.class).findFirst();
        assertTrue(video.getLocal().endsWith("kept.mp4"));

        ArrayList<String> ids = new ArrayList<>();
        ids.add(video.getId());
        answer = run(GalleryService.UPLOAD_VIDEOS, ids);
        assertEquals(GalleryService.UPLOAD_VIDEOS, answer.getStringExtra(GalleryService.EVENT));
        assertEquals(authError, answer.getStringExtra(GalleryService.ERROR));
        assertTrue(StandInCloud.get(AppRobot.app()).query("files", "user", mToken.getCognitoId()).isEmpty());
        assertTrue(video.getRemote().isEmpty());
        realm.close();
    }

    @Test(timeout = 60000)
    public void aFileThatIsNotAnMp4IsSkippedAndTheScanGoesOn() throws Exception {
        File folder = FileHelper.getVideoStorageDir(false);
        try (InputStream in = getClass().getResourceAsStream("/media/flat.mp4")) {
            Files.copy(in, new File(folder, "good.mp4").toPath());
        }
        byte[] noise = new byte[4000];
        new Random(0).nextBytes(noise);
        Files.write(new File(folder, "x.mp4").toPath(), noise);

        assertEquals(GalleryService.FETCH_VIDEOS, run(GalleryService.FETCH_VIDEOS, null).getStringExtra(GalleryService.EVENT));
        Realm realm = Realm.getDefaultInstance();
        List<VideoModel> videos = realm.where(VideoModel.class).findAll();
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).getLocal().endsWith("good.mp4"));
        realm.close();
    }
}
