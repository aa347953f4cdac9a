// Stand-in for the media work of the app's cloud functions (gen-assets reads an upload's
// duration and 360 marker, clip-video cuts a span), done with mp4parser on the stored MP4 files.
package com.amazonaws.standin;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.UserBox;
import com.google.gson.JsonObject;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.UUIDConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class StandInMedia {

    /** The user box that marks a spherical (360) video. */
    private static final UUID SPHERICAL_UUID = UUID.fromString("ffcc8263-f855-4a93-8814-587a02521fdd");
    private static final Matrix[] ROTATIONS = {Matrix.ROTATE_0, Matrix.ROTATE_90, Matrix.ROTATE_180, Matrix.ROTATE_270};

    private StandInMedia() {
    }

    static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new LambdaFunctionException("Cannot read " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * The `files` attributes read from an MP4: duration (ms) and 360?.
     */
    static JsonObject describe(File file) {
        try (IsoFile isoFile = new IsoFile(file.getAbsolutePath())) {
            MovieBox movieBox = isoFile.getMovieBox();
            if (movieBox == null || movieBox.getMovieHeaderBox() == null) {
                throw new LambdaFunctionException(file.getName() + " is not a video");
            }
            MovieHeaderBox header = movieBox.getMovieHeaderBox();
            boolean spherical = false;
            for (UserBox box : movieBox.getBoxes(UserBox.class, true)) {
                spherical |= SPHERICAL_UUID.equals(UUIDConverter.convert(box.getUserType()));
            }
            JsonObject attributes = new JsonObject();
            attributes.addProperty("duration", header.getDuration() * 1000.0 / header.getTimescale());
            attributes.addProperty("360?", spherical);
            return attributes;
        } catch (IOException | RuntimeException e) {
            if (e instanceof LambdaFunctionException) {
                throw (LambdaFunctionException) e;
            }
            throw new LambdaFunctionException(file.getName() + " is not a video: " + e.getMessage());
        }
    }

    /**
     * Writes the span [startS, endS) seconds of source to target, its start moved back to the
     * video's sync sample before it, the video turned by rotate more degrees.
     */
    static void cut(File source, File target, double startS, double endS, int rotate) throws IOException {
        Movie movie = MovieCreator.build(source.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                startS = syncTimeBefore(track, startS);
            }
        }
        List<Track> cropped = new ArrayList<>();
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations();
            double timescale = track.getTrackMetaData().getTimescale();
            long from = -1;
            long to = durations.length;
            double time = 0;
            for (int i = 0; i < durations.length; i++) {
                if (from < 0 && time >= startS) {
                    from = i;
                }
                if (time >= endS) {
                    to = i;
                    break;
                }
                time += durations[i] / timescale;
            }
            if (from >= 0 && from < to) {
                Track clip = new CroppedTrack(track, from, to);
                if ("vide".equals(track.getHandler()) && rotate % 360 != 0) {
                    clip.getTrackMetaData().setMatrix(ROTATIONS[((degrees(track.getTrackMetaData().getMatrix()) + rotate) % 360 + 360) % 360 / 90]);
                }
                cropped.add(clip);
            }
        }
        if (cropped.isEmpty()) {
            throw new IOException("The span is outside the video");
        }
        movie.setTracks(cropped);
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    private static double syncTimeBefore(Track track, double timeS) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double best = 0;
        double time = 0;
        int next = 0;
        long[] sync = track.getSyncSamples();
        for (int i = 0; i < durations.length && time <= timeS; i++) {
            if (next < sync.length && sync[next] == i + 1) {
                best = time;
                next++;
            }
            time += durations[i] / timescale;
        }
        return best;
    }

    private static int degrees(Matrix matrix) {
        for (int i = 0; i < ROTATIONS.length; i++) {
            if (ROTATIONS[i].equals(matrix)) {
                return i * 90;
            }
        }
        return 0;
    }
}
