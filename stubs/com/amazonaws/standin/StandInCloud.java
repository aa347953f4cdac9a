// Stand-in for the app's AWS cloud (Cognito sign-in, its Lambda functions, the DynamoDB `files`
// table, the S3 bucket and its CloudFront URLs), which the aws-android-sdk can only reach on AWS.
// One cloud per process, kept under <files dir>/aws-cloud: users.json (the sign-in users),
// files.json (the `files` table), s3/<bucket>/<key> (the bucket). Objects are served over HTTP on
// 127.0.0.1 (baseUrl(); a login's `cloudfront-url` is baseUrl() + "/*?Expires=<epoch s>", "*"
// standing for a key). No signing, no network beyond loopback.
// A run reaches it with StandInCloud.get(context) (or current()): invoke(function, qualifier, json)
// runs a function as the app's Lambda proxy does, e.g. invoke("create-user", "master",
// "{\"email\":\"a@b.c\",\"password\":\"pw\"}"); query("files", "user", identityId) lists rows;
// object(bucket, key) is the stored file.
package com.amazonaws.standin;

import android.content.Context;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInCloud {

    /** The bucket the cloud's functions work on (the app uploads into it). */
    public static final String BUCKET = "unclip-files";
    public static final String FILES_TABLE = "files";
    public static final String QUALIFIER = "master";

    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    private static final long REFRESH_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000L;
    private static final String KEYFRAME_SUFFIX = "-keyframe.jpg";

    private static StandInCloud sCloud;

    private final File mDir;
    private final File mUsersFile;
    private final File mFilesFile;
    private final File mBucketsDir;
    private final JsonObject mUsers;
    private final JsonArray mFiles;
    private HttpServer mServer;

    private StandInCloud(File dir) {
        mDir = dir;
        mUsersFile = new File(dir, "users.json");
        mFilesFile = new File(dir, "files.json");
        mBucketsDir = new File(dir, "s3");
        new File(mBucketsDir, BUCKET).mkdirs();
        mUsers = load(mUsersFile, new JsonObject()).getAsJsonObject();
        mFiles = load(mFilesFile, new JsonArray()).getAsJsonArray();
        startServer();
    }

    /**
     * The cloud kept under the app's files folder; a new folder (another test's app) replaces the
     * previous cloud and stops its server.
     */
    public static synchronized StandInCloud get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = new File(app.getFilesDir(), "aws-cloud");
        if (sCloud == null || !sCloud.mDir.equals(dir)) {
            if (sCloud != null) {
                sCloud.mServer.stop(0);
            }
            sCloud = new StandInCloud(dir);
        }
        return sCloud;
    }

    public static synchronized StandInCloud current() {
        if (sCloud == null) {
            throw new IllegalStateException("No stand-in cloud: build a CognitoCachingCredentialsProvider first");
        }
        return sCloud;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * The file that holds an object of a bucket; it exists once the object was put.
     */
    public File object(String bucket, String key) {
        File bucketDir = new File(mBucketsDir, bucket);
        if (!bucketDir.isDirectory()) {
            throw new IllegalArgumentException("NoSuchBucket: " + bucket);
        }
        File file = new File(bucketDir, key);
        try {
            if (!file.getCanonicalPath().startsWith(bucketDir.getCanonicalPath() + File.separator)) {
                throw new IllegalArgumentException("Bad key: " + key);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad key: " + key, e);
        }
        return file;
    }

    /**
     * Copies of the table's items whose hash key attribute holds the value.
     */
    public synchronized List<JsonObject> query(String table, String hashKey, String value) {
        if (!FILES_TABLE.equals(table)) {
            throw new IllegalArgumentException("ResourceNotFound: table " + table);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : mFiles) {
            if (value.equals(str(item.getAsJsonObject(), hashKey))) {
                items.add(item.getAsJsonObject().deepCopy());
            }
        }
        return items;
    }

    /**
     * Runs a function with a JSON payload and gives its JSON answer (null for none); a failure of
     * the function is a LambdaFunctionException.
     */
    public synchronized String invoke(String function, String qualifier, String json) {
        if (!QUALIFIER.equals(qualifier) && !qualifier.isEmpty()) {
            throw new IllegalArgumentException("ResourceNotFound: " + function + ":" + qualifier);
        }
        JsonElement payload = json == null ? null : JsonParser.parseString(json);
        JsonObject in = payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : new JsonObject();
        JsonObject out;
        switch (function) {
            case "create-user":
                out = createUser(in);
                break;
            case "verify-user":
                out = verifyUser(in);
                break;
            case "login-user":
                out = loginUser(in);
                break;
            case "lost-password":
                out = lostPassword(in);
                break;
            case "refresh-aws-creds":
                out = refreshCredentials(in);
                break;
            case "gen-assets":
                out = generateAssets(in);
                break;
            case "clip-video":
                out = clipVideo(in);
                break;
            case "delete-video":
                out = deleteVideo(in);
                break;
            default:
                throw new IllegalArgumentException("ResourceNotFound: function " + function);
        }
        return out == null ? null : out.toString();
    }

    // region users

    private JsonObject createUser(JsonObject in) {
        String email = email(in);
        String password = str(in, "password");
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) {
            throw new LambdaFunctionException("An e-mail and a password are required");
        }
        if (mUsers.has(email)) {
            throw new LambdaFunctionException("A user with this e-mail exists");
        }
        JsonObject user = new JsonObject();
        String salt = UUID.randomUUID().toString();
        user.addProperty("salt", salt);
        user.addProperty("password-hash", hash(salt + password));
        user.addProperty("identity", "us-east-1:" + UUID.randomUUID());
        user.addProperty("app-id", str(in, "app-id"));
        user.addProperty("verify-token", UUID.randomUUID().toString());
        user.addProperty("verified", false);
        mUsers.add(email, user);
        save(mUsersFile, mUsers);

        JsonObject out = new JsonObject();
        out.addProperty("created", true);
        out.addProperty("verify-token", str(user, "verify-token"));
        out.addProperty("email", email);
        return out;
    }

    private JsonObject verifyUser(JsonObject in) {
        String email = email(in);
        JsonObject user = user(email);
        String token = in.has("verify") ? str(in, "verify") : str(in, "verify-token");
        if (!token.equals(str(user, "verify-token"))) {
            throw new LambdaFunctionException("Wrong verification token");
        }
        user.addProperty("verified", true);
        save(mUsersFile, mUsers);

        JsonObject out = new JsonObject();
        out.addProperty("verified", true);
        out.addProperty("email", email);
        return out;
    }

    private JsonObject loginUser(JsonObject in) {
        JsonObject user = user(email(in));
        if (!hash(str(user, "salt") + str(in, "password")).equals(str(user, "password-hash"))) {
            throw new LambdaFunctionException("Wrong password");
        }
        user.addProperty("refresh-token", UUID.randomUUID().toString());
        user.addProperty("refresh-token-expiry", System.currentTimeMillis() + REFRESH_LIFETIME_MS);
        return newSession(user);
    }

    private JsonObject lostPassword(JsonObject in) {
        JsonObject user = user(email(in));
        user.addProperty("password-reset-sent", System.currentTimeMillis());
        save(mUsersFile, mUsers);

        JsonObject out = new JsonObject();
        out.addProperty("sent", true);
        return out;
    }

    private JsonObject refreshCredentials(JsonObject in) {
        String identity = str(in, "user");
        for (String email : mUsers.keySet()) {
            JsonObject user = mUsers.getAsJsonObject(email);
            if (identity.equals(str(user, "identity")) && str(in, "refresh-token").equals(str(user, "refresh-token"))) {
                if (user.get("refresh-token-expiry").getAsLong() < System.currentTimeMillis()) {
                    throw new LambdaFunctionException("The refresh token has expired");
                }
                return newSession(user);
            }
        }
        throw new LambdaFunctionException("Unknown user or refresh token");
    }

    private JsonObject newSession(JsonObject user) {
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        user.addProperty("cognito-token", UUID.randomUUID().toString());
        user.addProperty("cognito-token-expiry", expiry);
        save(mUsersFile, mUsers);

        JsonObject out = new JsonObject();
        out.addProperty("refresh-token", str(user, "refresh-token"));
        out.addProperty("refresh-token-expiry", user.get("refresh-token-expiry").getAsLong());
        out.addProperty("user", str(user, "identity"));
        out.addProperty("cognito-token", str(user, "cognito-token"));
        out.addProperty("cognito-token-expiry", expiry);
        out.addProperty("cloudfront-url", baseUrl() + "/*?Expires=" + expiry / 1000);
        return out;
    }

    private JsonObject user(String email) {
        if (!mUsers.has(email)) {
            throw new LambdaFunctionException("No user with this e-mail");
        }
        return mUsers.getAsJsonObject(email);
    }

    private static String email(JsonObject in) {
        return str(in, "email").trim().toLowerCase(Locale.US);
    }

    // endregion

    // region files

    /**
     * Records an uploaded object `<user>/<filename>` of the bucket as a row of `files` (id: the
     * file name without extension); the object must be there and match the md5 given.
     */
    private JsonObject generateAssets(JsonObject in) {
        String user = required(in, "user");
        String fileName = required(in, "filename");
        String key = user + "/" + fileName;
        File file = object(BUCKET, key);
        if (!file.isFile()) {
            throw new LambdaFunctionException("No uploaded file " + key);
        }
        String md5 = StandInMedia.md5(file);
        if (!str(in, "md5").isEmpty() && !str(in, "md5").equalsIgnoreCase(md5)) {
            throw new LambdaFunctionException("The uploaded file does not match its md5");
        }
        JsonObject media = StandInMedia.describe(file);
        String id = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        JsonObject row = row(user, id);
        long now = System.currentTimeMillis();
        if (row == null) {
            row = new JsonObject();
            row.addProperty("user", user);
            row.addProperty("id", id);
            row.addProperty("created", now);
            mFiles.add(row);
        }
        row.addProperty("bucket", BUCKET);
        row.addProperty("key", key);
        row.addProperty("updated", now);
        row.addProperty("checksum", md5);
        row.addProperty("file-modified", file.lastModified());
        row.addProperty("original-filename", str(in, "original-filename"));
        row.addProperty("parent", str(in, "parent"));
        row.addProperty("clip?", in.has("clip?") && in.get("clip?").getAsBoolean());
        row.addProperty("movie?", in.has("movie?") && in.get("movie?").getAsBoolean());
        for (String name : media.keySet()) {
            row.add(name, media.get(name));
        }
        save(mFilesFile, mFiles);

        JsonArray assets = new JsonArray();
        assets.add(key);
        if (object(BUCKET, key + KEYFRAME_SUFFIX).isFile()) {
            assets.add(key + KEYFRAME_SUFFIX);
        }
        JsonObject response = new JsonObject();
        response.addProperty("id", id);
        response.addProperty("key", key);
        JsonObject out = new JsonObject();
        out.add("cognito-response", response);
        out.add("assets", assets);
        return out;
    }

    /**
     * Cuts [start, start + duration) ms of the user's file (sync-sample aligned, turned by
     * `rotate` degrees) into a new clip row and object; the clip's keyframe is its parent's.
     */
    private JsonObject clipVideo(JsonObject in) {
        String user = required(in, "user");
        String fileName = required(in, "file");
        JsonObject parent = rowByKey(user + "/" + fileName);
        if (parent == null) {
            throw new LambdaFunctionException("No file " + fileName);
        }
        double start = in.has("start") ? in.get("start").getAsDouble() : 0;
        double duration = in.has("duration") ? in.get("duration").getAsDouble() : 0;
        if (start < 0 || duration <= 0) {
            throw new LambdaFunctionException("Bad clip span");
        }
        String id = UUID.randomUUID().toString();
        String key = user + "/" + id + ".mp4";
        File source = object(BUCKET, str(parent, "key"));
        File target = object(BUCKET, key);
        JsonObject media;
        try {
            StandInMedia.cut(source, target, start / 1000, (start + duration) / 1000,
                    in.has("rotate") ? in.get("rotate").getAsInt() : 0);
            media = StandInMedia.describe(target);
            File keyframe = object(BUCKET, str(parent, "key") + KEYFRAME_SUFFIX);
            if (keyframe.isFile()) {
                Files.copy(keyframe.toPath(), object(BUCKET, key + KEYFRAME_SUFFIX).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            object(BUCKET, key + KEYFRAME_SUFFIX).delete();
            throw new LambdaFunctionException("Cannot cut " + fileName + ": " + e.getMessage());
        }
        long now = System.currentTimeMillis();
        JsonObject row = new JsonObject();
        row.addProperty("user", user);
        row.addProperty("id", id);
        row.addProperty("bucket", BUCKET);
        row.addProperty("key", key);
        row.addProperty("created", now);
        row.addProperty("updated", now);
        row.addProperty("checksum", StandInMedia.md5(target));
        row.addProperty("file-modified", now);
        row.addProperty("parent", str(parent, "id"));
        row.addProperty("clip?", true);
        row.addProperty("movie?", false);
        for (String name : media.keySet()) {
            row.add(name, media.get(name));
        }
        if (parent.has("360?")) {
            row.add("360?", parent.get("360?"));
        }
        mFiles.add(row);
        save(mFilesFile, mFiles);
        return null;
    }

    /**
     * Removes the user's row of that file and its objects.
     */
    private JsonObject deleteVideo(JsonObject in) {
        String user = required(in, "user");
        String fileName = required(in, "file");
        JsonObject row = rowByKey(user + "/" + fileName);
        if (row == null) {
            throw new LambdaFunctionException("No file " + fileName);
        }
        object(BUCKET, str(row, "key")).delete();
        object(BUCKET, str(row, "key") + KEYFRAME_SUFFIX).delete();
        mFiles.remove(row);
        save(mFilesFile, mFiles);
        return null;
    }

    private JsonObject row(String user, String id) {
        for (JsonElement item : mFiles) {
            JsonObject row = item.getAsJsonObject();
            if (user.equals(str(row, "user")) && id.equals(str(row, "id"))) {
                return row;
            }
        }
        return null;
    }

    private JsonObject rowByKey(String key) {
        for (JsonElement item : mFiles) {
            if (key.equals(str(item.getAsJsonObject(), "key"))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    // endregion

    // region HTTP (the CloudFront side)

    /**
     * Binds the port used last time in this folder when it is free, else an ephemeral one. The
     * server's threads are daemons, so they never keep a run alive.
     */
    private void startServer() {
        final File portFile = new File(mDir, "port");
        final Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                int port = 0;
                try {
                    port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim());
                } catch (IOException | NumberFormatException e) {
                    // No earlier port: take an ephemeral one.
                }
                try {
                    try {
                        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    } catch (IOException e) {
                        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    }
                    mServer.createContext("/", new HttpHandler() {
                        @Override
                        public void handle(HttpExchange exchange) throws IOException {
                            serve(exchange);
                        }
                    });
                    mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                        Thread thread = new Thread(runnable, "stand-in-cloudfront");
                        thread.setDaemon(true);
                        return thread;
                    }));
                    mServer.start();
                    Files.write(portFile.toPath(), String.valueOf(mServer.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot serve the stand-in cloud", e);
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mServer == null) {
            throw new IllegalStateException("The stand-in cloud's server did not start");
        }
    }

    /**
     * GET or HEAD /<key>?Expires=<epoch s>: the object of the bucket, until the URL expires.
     */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            long expires = -1;
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("Expires=")) {
                    expires = Long.parseLong(param.substring("Expires=".length()));
                }
            }
            File file = object(BUCKET, exchange.getRequestURI().getPath().substring(1));
            int status = !"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod()) ? 405
                    : expires * 1000 < System.currentTimeMillis() ? 403
                    : !file.isFile() ? 404 : 200;
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            String name = file.getName().toLowerCase(Locale.US);
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IllegalArgumentException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    // endregion

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String required(JsonObject in, String name) {
        String value = str(in, name);
        if (value.isEmpty() || value.contains("..")) {
            throw new LambdaFunctionException("Missing or bad " + name);
        }
        return value;
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement load(File file, JsonElement empty) {
        if (!file.isFile()) {
            return empty;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static void save(File file, JsonElement content) {
        try {
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            Files.write(part.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
