/*
 * Starts the launcher activity as Android would, checks that the manifest's Application class is
 * in use, then walks the decor view for visible texts, prints them, renders the screen to a PNG
 * and asserts that the three landing texts are present.
 */
package com.tallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as Android does it, with Robolectric as the host: the manifest's Application,
 * then its launcher activity. Prints the texts on the screen and writes target/start.png.
 * Run alone: mvn -q test -Dtest=AppStartTest -DtestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsTheLandingScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Shows that the manifest's Application class, not a default one, hosts the test.
        assertEquals(UnclipApplication.class, RuntimeEnvironment.getApplication().getClass());

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // Sized to the laid-out decor view; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, so the target folder must exist or the stream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        // Compared with resource strings, so changes to the wording or language keep the test
        // valid.
        assertTrue(texts.contains(activity.getString(R.string.landing_sign_in)));
        assertTrue(texts.contains(activity.getString(R.string.landing_sign_up)));
        assertTrue(texts.contains(activity.getString(R.string.landing_learn_about)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // Skips a hidden or gone view together with its whole subtree, so visible children of a
        // hidden parent are not collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
