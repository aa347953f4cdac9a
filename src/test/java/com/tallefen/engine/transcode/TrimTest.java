/*
 * Tests how MediaTrimObservable sets up an m4m MediaComposer for a TranscodeRequest, along with
 * the Gear 360 stitch effect's GL calls, frame-rate detection and request serialization. The
 * effects helper gives the trim a composer built on its own media factory, adds the source and
 * runs prepare. It then reads the composer's private mVideoEffects through field, which searches
 * superclasses too. GL calls go to RecordingGLES20, whose static collections record texture names,
 * uniform names, sampler units, bindings and framebuffer attachments. Those collections outlive a
 * single test, so the test that reads them clears them first.
 */
package com.tallefen.engine.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.opengl.GLES20;
import android.provider.MediaStore;

import com.tallefen.AppRobot;
import com.tallefen.engine.clip.SaveClipTest;
import com.tallefen.engine.movie.stitch.Gear360StitchSpecification;
import com.tallefen.engine.mp4format.SphericalDataReader;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.utils.FilterUtil;
import com.tallefen.isf.m4m.ISFEffect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.m4m.IVideoEffect;
import org.m4m.MediaComposer;
import org.m4m.effects.ImageOverlayEffect;
import org.m4m.effects.ReorientationEffect;
import org.m4m.effects.RotateEffect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;

/**
 * MediaTrimObservable's choice of m4m effect, the Gear 360 stitch, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrimTest.RecordingGLES20.class)
public class TrimTest {

    /** A GL that draws nothing but remembers bindings, sampler units and framebuffer attachments. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Uniform names in the order they were first looked up; a name's index is the location
         * handed back for it.
         */
        static final List<String> sUniforms = new ArrayList<>();
        /**
         * The last unit assigned to each sampler uniform, keyed by name.
         */
        static final Map<String, Integer> sSamplers = new HashMap<>();
        /**
         * The texture most recently bound on each unit.
         */
        static final Map<Integer, Integer> sBound = new HashMap<>();
        /**
         * Every texture name generated so far.
         */
        static final List<Integer> sTextures = new ArrayList<>();
        /**
         * Each texture attached to a framebuffer, in call order.
         */
        static final List<Integer> sAttached = new ArrayList<>();
        /**
         * The active unit, counted from GL_TEXTURE0.
         */
        static int sUnit;

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) {
                // Names start at 100 and count up across calls, so they never repeat and stay
                // clear of the 7 that the stitch test passes in. For example, a first call with n
                // of 2 yields 100 and 101, and the next name is 102.
                textures[offset + i] = 100 + sTextures.size();
                sTextures.add(textures[offset + i]);
            }
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            if (!sUniforms.contains(name)) {
                sUniforms.add(name);
            }
            // The same name always gets the same location, and the first name looked up gets 0.
            return sUniforms.indexOf(name);
        }

        @Implementation
        protected static void glUniform1i(int location, int x) {
            // Maps the location back to its uniform name, recording which unit that sampler reads.
            sSamplers.put(sUniforms.get(location), x);
        }

        @Implementation
        protected static void glActiveTexture(int texture) {
            // For example, GL_TEXTURE3 sets the unit to 3.
            sUnit = texture - GLES20.GL_TEXTURE0;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // The target is ignored; bindings are keyed only by the current unit.
            sBound.put(sUnit, texture);
        }

        @Implementation
        protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
            sAttached.add(texture);
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Copies a bundled clip into the temporary folder. REPLACE_EXISTING matters because one test
     * can ask for the same clip several times.
     */
    private File copy(String name) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        try (InputStream in = getClass().getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private TranscodeRequest request(String source) throws Exception {
        // Every request targets the same clip.mp4, which the Gear 360 test later reads back.
        return new TranscodeRequest().setSource(Uri.fromFile(copy(source)))
                .setTarget(new File(mFolder.getRoot(), "clip.mp4"));
    }

    /** The effects MediaTrimObservable gives the composer for the request. */
    @SuppressWarnings("unchecked")
    private static List<IVideoEffect> effects(TranscodeRequest request, String overlay) throws Exception {
        MediaTrimObservable trim = new MediaTrimObservable(AppRobot.app(), 0, 1000, overlay);
        trim.setRequest(request);
        // The composer is assigned before prepare, so prepare configures this composer and its
        // effects can be read afterwards.
        trim.mMediaComposer = new MediaComposer(trim.mMediaFactory, null);
        trim.mMediaComposer.addSourceFile(request.getSource().getPath());
        trim.prepare();
        // The effects list is private to the composer, so it is read by reflection.
        return (List<IVideoEffect>) field(trim.mMediaComposer, "mVideoEffects");
    }

    private static Object field(Object object, String name) throws Exception {
        // Walks up from the object's class, because the field may be declared in a superclass; the
        // name is thrown only if no class in the chain declares it.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void rotationFilterTextAndRecenterReachTheEffects() throws Exception {
        String shader = FilterUtil.getShaderByFilterId(AppRobot.app(), 2);
        // Rotation 90 with origin rotation 180 yields a single RotateEffect at 270, the sum,
        // carrying the shader.
        List<IVideoEffect> effects = effects(request("keys.mp4").setRotation(90).setOriginRotation(180).setShader(shader), null);
        assertEquals(1, effects.size());
        assertEquals(RotateEffect.class, effects.get(0).getClass());
        assertEquals(270, effects.get(0).getAngle());
        assertEquals(shader, field(effects.get(0), "mShader"));

        // With an overlay image path, an ImageOverlayEffect comes first instead of the rotation.
        effects = effects(request("keys.mp4").setShader(shader), "/text.png");
        assertEquals(ImageOverlayEffect.class, effects.get(0).getClass());
        assertEquals("/text.png", field(effects.get(0), "mImagePath"));

        // A spherical request gets a ReorientationEffect that carries the yaw, pitch and roll as
        // well as the overlay path.
        effects = effects(request("keys.mp4").setSpherical(true).setYaw(30).setPitch(-10).setRoll(5), "/text.png");
        assertEquals(ReorientationEffect.class, effects.get(0).getClass());
        assertEquals(30, field(effects.get(0), "mYaw"));
        assertEquals(-10, field(effects.get(0), "mPitch"));
        assertEquals(5, field(effects.get(0), "mRoll"));
        assertEquals("/text.png", field(effects.get(0), "mImagePath"));
    }

    @Test
    public void aGear360ClipIsStitchedAndMarked360() throws Exception {
        // Registers SaveClipTest's provider under the MediaStore authority, so MediaStore calls
        // made during the run are answered.
        Robolectric.buildContentProvider(SaveClipTest.MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        TranscodeRequest request = request("gear360.mp4").setYaw(40).setPitch(-20).setRoll(10);
        List<IVideoEffect> effects = effects(request, null);
        assertEquals(ISFEffect.class, effects.get(0).getClass());
        // The stitch effect is an ISFEffect whose spec is the Gear 360 stitch.
        assertEquals(Gear360StitchSpecification.class, field(effects.get(0), "spec").getClass());

        TestSubscriber<TranscodeRequest> subscriber = new TestSubscriber<>();
        // A fresh request with the same angles runs the whole trim through call, which reports to
        // the subscriber.
        new MediaTrimObservable(AppRobot.app(), 0, 500, null).setRequest(request("gear360.mp4")
                .setYaw(40).setPitch(-20).setRoll(10)).call(subscriber);
        // The wait is bounded at 10 seconds, so a trim that never finishes fails assertCompleted
        // rather than hanging.
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertCompleted();
        // The angles of the request come back as the initial view of the written clip.
        SphericalVideoV1 read = new SphericalDataReader().read(new File(mFolder.getRoot(), "clip.mp4").getPath());
        assertTrue(read.isSpherical());
        assertEquals(40, read.getInitialViewHeadingDegrees());
        assertEquals(-20, read.getInitialPitchDegrees());
        assertEquals(10, read.getInitialViewRollDegrees());
    }

    @Test
    public void aFlat2To1H264VideoIsNotStitched() throws Exception {
        // keys.mp4 gets a RotateEffect first, not the stitch.
        assertEquals(RotateEffect.class, effects(request("keys.mp4"), null).get(0).getClass());
    }

    @Test
    public void theStitchSamplesTheInputWhereItIsBoundAndDrawsIntoPassTextures() throws Exception {
        // Only the texture, attachment and binding records are cleared, because these are what
        // this test's assertions compare.
        RecordingGLES20.sTextures.clear();
        RecordingGLES20.sAttached.clear();
        RecordingGLES20.sBound.clear();
        ISFEffect effect = new ISFEffect(new Gear360StitchSpecification(AppRobot.app()));
        effect.applyEffect(7, 0, new float[16]);
        // Finds the unit assigned to the inputImage sampler, then requires the texture bound on
        // that unit to be the input texture 7.
        assertEquals(7, (int) RecordingGLES20.sBound.get(RecordingGLES20.sSamplers.get("inputImage")));
        assertTrue(!RecordingGLES20.sAttached.isEmpty());
        // Every texture drawn into was created through glGenTextures, so no pass renders into the
        // input texture.
        assertTrue(RecordingGLES20.sTextures.containsAll(RecordingGLES20.sAttached));
    }

    @Test
    public void theFrameRateIsCountedFromTheSamplesWhenTheContainerGivesNone() throws Exception {
        TranscodeRequest request = request("fragmented.mp4");
        MediaTrimObservable trim = new MediaTrimObservable(AppRobot.app(), 0, 1000, null);
        trim.setRequest(request);
        assertEquals(25, trim.getVideoFormat("file://" + request.getSource().getPath()).getVideoFrameRate());
    }

    @Test
    public void aRequestWithItsSourceAndResultCanBeSerialized() throws Exception {
        TranscodeRequest request = request("keys.mp4").setYaw(30).setSpherical(true);
        // Gives the response a result, so the serialized request also carries a result Uri.
        request.getResponse().setResult(Uri.fromFile(request.getTarget()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        // Reads back the Java-serialized bytes. The copy must equal the original and keep the
        // source path and the result path, which is the target file.
        TranscodeRequest copy = (TranscodeRequest) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(request, copy);
        assertEquals(request.getSource().getPath(), copy.getSource().getPath());
        assertEquals(request.getTarget().getPath(), copy.getResponse().getResult().getPath());
    }
}
