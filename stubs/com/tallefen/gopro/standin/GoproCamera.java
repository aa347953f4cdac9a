// Stand-in for a GoPro camera (a device) on its Wi-Fi: the camera's HTTP API on 127.0.0.2 (a loopback address of its own, apart from the stand-in cloud on 127.0.0.1)
// (ephemeral port), serving the media of a folder that plays the camera's SD card
// (<card>/DCIM/<d>GOPRO/<name>.MP4 with <name>.THM and <name>.LRV beside each). Endpoints:
// /gp/gpMediaList/status, /gp/gpMediaList (real sizes and modification times),
// /gp/gpMediaMetadata?p=/<d>/<name>&t=dur (the MP4's duration in whole seconds, read with
// mp4parser) and /videos/DCIM/<d>/<file> (the file itself). stop() ends it; its threads are
// daemons, so it never keeps a run alive.
package com.tallefen.gopro.standin;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class GoproCamera {
    private static final String MEDIA_PREFIX = "/videos/DCIM/";

    private final File mDcim;
    private HttpServer mServer;

    private GoproCamera(File card) {
        mDcim = new File(card, "DCIM");
    }

    /** Starts a camera whose SD card is the folder card. */
    public static GoproCamera start(File card) {
        final GoproCamera camera = new GoproCamera(card);
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    camera.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0), 0);
                } catch (IOException e) {
                    return;
                }
                camera.mServer.createContext("/", exchange -> camera.serve(exchange));
                camera.mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "stand-in-gopro");
                    thread.setDaemon(true);
                    return thread;
                }));
                camera.mServer.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (camera.mServer == null) {
            throw new IllegalStateException("The stand-in camera did not start");
        }
        return camera;
    }

    public String getHost() {
        return mServer.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The camera goes away: connections are refused from now on. */
    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/gp/gpMediaList/status")) {
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/gp/gpMediaList")) {
                send(exchange, 200, mediaList().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/gp/gpMediaMetadata")) {
                String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
                String p = query.replaceAll("^.*\\bp=([^&]*).*$", "$1");
                File file = new File(mDcim, p);
                if (!file.isFile()) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, new JSONObject().put("dur", String.valueOf(durationSeconds(file)))
                            .toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith(MEDIA_PREFIX) && !path.contains("..")) {
                File file = new File(mDcim, path.substring(MEDIA_PREFIX.length()));
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    /** {"media":[{"d":"100GOPRO","fs":[{"n":"GOPR0001.MP4","s":"<bytes>","mod":"<epoch s>"}]}]} */
    private JSONObject mediaList() throws JSONException {
        JSONArray media = new JSONArray();
        File[] dirs = mDcim.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                JSONArray files = new JSONArray();
                File[] children = dir.listFiles();
                Arrays.sort(children);
                for (File file : children) {
                    String name = file.getName().toUpperCase();
                    // The camera lists its media; previews and thumbnails are only fetched by name.
                    if (name.endsWith(".MP4") || name.endsWith(".JPG")) {
                        files.put(new JSONObject()
                                .put("n", file.getName())
                                .put("s", String.valueOf(file.length()))
                                .put("mod", String.valueOf(file.lastModified() / 1000)));
                    }
                }
                media.put(new JSONObject().put("d", dir.getName()).put("fs", files));
            }
        }
        return new JSONObject().put("media", media);
    }

    private static long durationSeconds(File mp4) throws IOException {
        IsoFile isoFile = new IsoFile(mp4.getAbsolutePath());
        try {
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            return Math.round((double) header.getDuration() / header.getTimescale());
        } finally {
            isoFile.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
