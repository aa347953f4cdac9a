/*
 * Talks to the camera's HTTP interface at HOST and PORT to check availability, list videos and
 * fetch durations. get builds and opens every request, and slurpStream reads a response body into
 * a string. listVideos turns the gpMediaList JSON into VideoEntry objects through
 * jsonObjectToVideo. VideoRetriever feeds already-listed entries into GetAllVideosTask. For an
 * entry without a stored duration, it runs FetchDurationTask synchronously on the caller's thread.
 */
package com.tallefen.gopro.util;

import android.text.TextUtils;
import android.util.Log;

import com.tallefen.gopro.model.VideoEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoproHttpUtil {
    private static final String KEY_DIRECTORY_NAME = "d";

    private static class FetchDurationTask implements Runnable {
        private static final String KEY_DURATION = "dur";
        private final VideoEntry video;

        public FetchDurationTask(VideoEntry video) {
            this.video = video;
        }

        @Override
        public void run() {
            // Drops the fixed "/videos/DCIM" prefix, which matches the path list that
            // jsonObjectToVideo builds. If getAbsolutePath yields "/videos/DCIM/DIR/FILE.MP4", the
            // p parameter becomes "/DIR/FILE.MP4".
            String gpPath = video.getAbsolutePath().substring("/videos/DCIM".length());

            try {
                HttpURLConnection conn = get(PORT, "gp", "gpMediaMetadata?p=" + gpPath + "&t=" + KEY_DURATION);

                InputStream response = conn.getInputStream();
                JSONObject o = new JSONObject(slurpStream(response));
                response.close();

                // The dur value is read as a string and multiplied by 1000, so "12" is stored as
                // 12000. Only IOException and JSONException are caught here, so a non-numeric
                // value throws NumberFormatException out of run. On a caught error the duration is
                // left unchanged.
                video.setDuration(Long.parseLong(o.getString(KEY_DURATION)) * 1000);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Error fetching duration", e);
            }
        }
    }

    public static class VideoRetriever implements GetAllVideosTask.VideoRetriever {
        private Set<VideoEntry> preFetchedVideos;

        public VideoRetriever(Set<VideoEntry> preFetchedVideos) {
            this.preFetchedVideos = preFetchedVideos;
        }

        @Override
        public Set<VideoEntry> getAllVideos() {
            return preFetchedVideos;
        }

        @Override
        public void setDuration(VideoEntry video) {
            new FetchDurationTask(video).run();
        }
    }

    private static final int CONN_TIMEOUT = 500;
    private static final int READ_TIMEOUT = 2000;
    /**
     * Both values are read from system properties once, at class load. get and jsonObjectToVideo
     * use whatever the current values are at call time.
     */
    public static String HOST = System.getProperty("gopro.host", "10.5.5.9");
    public static int PORT = Integer.getInteger("gopro.port", 8080);

    private static final String KEY_NAME = "n", KEY_FILES = "fs", KEY_SIZE = "s", KEY_MTIME = "mod";

    private static final String TAG = GoproHttpUtil.class.getName();

    private static HttpURLConnection get(int port, String... segments) throws IOException {
        URL url;
        try {
            url = new URL("http://" + HOST + ":" + port + "/" + TextUtils.join("/", segments));
        } catch (MalformedURLException e){
            throw new IOException(e);
        }

        Log.d(TAG, "Issuing HTTP request: " + url.toString());

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both timeouts are in milliseconds, so an unreachable camera fails the connect within
        // half a second.
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.connect();

        // getResponseCode waits for the status line, so a request that times out throws here and
        // reaches the caller as an IOException.
        Log.d(TAG, "Gopro HTTP response code " + conn.getResponseCode());

        return conn;
    }

    private static String slurpStream(InputStream inputStream) throws IOException {
        // readLine strips line breaks and each line is rejoined with "\n", so a non-empty body
        // always ends with a newline.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        // Closed here, so a failed read or an unparsable body does not leave the response open.
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }

    public static VideoEntry jsonObjectToVideo(String dirname, JSONObject o) throws JSONException {
        String filename = o.getString(KEY_NAME);
        // The check is case-sensitive, so a name ending in ".mp4" is skipped along with other file
        // types.
        if (!filename.endsWith(".MP4")) {
            return null;
        }

        return new VideoEntry(
                filename,
                Arrays.asList("videos", "DCIM", dirname),
                Long.parseLong(o.getString(KEY_SIZE)) / 1000,
                Long.parseLong(o.getString(KEY_MTIME)),
                HOST,
                PORT
        );
    }

    public static boolean isApiAvailable() {
        HttpURLConnection conn = null;
        try {
            // Any response counts as available, whatever its status code. Only a failure to
            // connect or to read the status returns false.
            conn = get(PORT, "gp", "gpMediaList", "status");
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static Set<VideoEntry> listVideos() throws IOException, JSONException {
        HttpURLConnection conn = get(PORT, "gp", "gpMediaList");

        Set<VideoEntry> videos = null;

        // A 200 response parses the listing and a 404 gives an empty set. Every other status
        // leaves videos null, and null is returned.
        switch (conn.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                InputStream response = conn.getInputStream();
                JSONObject o = new JSONObject(slurpStream(response));
                response.close();
                // The body holds a media array. Each of its entries carries a directory name under
                // d and a file array under fs. Each file is converted, and entries that are not
                // MP4 are dropped.
                JSONArray media = o.getJSONArray("media");

                videos = new HashSet<VideoEntry>();

                for (int i = 0; i < media.length(); i++) {
                    o = media.getJSONObject(i);
                    JSONArray files = o.getJSONArray(KEY_FILES);
                    String dirname = o.getString(KEY_DIRECTORY_NAME);

                    for (int j = 0; j < files.length(); j++) {
                        o = files.getJSONObject(j);
                        VideoEntry video = jsonObjectToVideo(dirname, o);
                        if (video != null) {
                            videos.add(video);
                        }
                    }
                }
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                videos = Collections.emptySet();
        }

        return videos;
    }

}
