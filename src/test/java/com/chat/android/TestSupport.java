/*
 * Helpers for tests that talk to a test server over HTTP and socket.io. They provide a form-POST
 * client that returns JSON, sign-up and approval built on that client, and socket clients that act
 * as another user's device. They also provide a fake contacts provider, a chat-row builder and a
 * loop that polls a condition while draining the Robolectric main looper. The only shared state is
 * one Random. The socket helpers block on latches for at most 20 seconds and throw AssertionError
 * when the time runs out.
 */
package com.chat.android;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stub server's HTTP API and waiting on the main looper. */
public final class TestSupport {
    /**
     * Unseeded, so the numbers differ from run to run.
     */
    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    /** A fresh Malaysian-style number (country code 60) that no other test uses. */
    public static String newNumber() {
        // nextInt(899999999) yields 0 to 899999998, so the result is a nine-digit number from
        // 100000000 to 999999998.
        return String.valueOf(100000000 + RANDOM.nextInt(899999999));
    }

    /** Form POST to the stub server; returns the reply body as JSON. */
    public static JSONObject post(String url, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Arguments alternate key and value, and only values are URL-encoded; e.g. ("msisdn", "60
        // 1") gives "msisdn=60+1". An odd count throws ArrayIndexOutOfBoundsException on the
        // missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // At status 400 or above the error stream is read instead, so an error reply is still
        // parsed as JSON rather than surfacing as an IOException. A body that is not JSON makes
        // the JSONObject constructor throw JSONException.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1, then decodes the whole body as UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Signs a user up on the server (Login + VerifyMsisdn) and returns its server _id. */
    public static String register(String msisdn) throws Exception {
        // The login reply carries the verification code itself, which is sent back to VerifyMsisdn
        // to get the new user's _id.
        String code = post("https://chat.example/api/Login", "msisdn", msisdn).getString("code");
        return post("https://chat.example/api/VerifyMsisdn", "msisdn", msisdn, "code", code).getString("_id");
    }

    /** The admin's approval (stub-only endpoint). */
    public static void approve(String msisdn) throws Exception {
        post("https://chat.example/admin/approve", "msisdn", msisdn);
    }

    /** Sets a user's profile picture on the server the way its own device does: app/fileUpload, then uploadImage. */
    public static void uploadAvatar(String userId, byte[] image) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        options.transports = new String[]{"websocket"};
        io.socket.client.Socket socket = io.socket.client.IO.socket("https://chat.example/", options);
        JSONObject photo = new JSONObject().put("from", userId).put("type", "single").put("ImageName", userId + ".jpg").put("removePhoto", "0");
        // Both handlers are registered before connect so no reply is missed. The server's
        // app/received for the chunk triggers uploadImage with the photo fields, and the
        // uploadImage reply releases the latch.
        socket.on("app/received", args -> socket.emit("uploadImage", photo));
        socket.on("uploadImage", args -> done.countDown());
        socket.connect();
        // Sends the whole image as one chunk (bufferAt 0, FileEnd 1). The photo JSON is copied
        // through its string first, so the buffer fields do not end up in the object later emitted
        // with uploadImage.
        socket.emit("app/fileUpload", new JSONObject(photo.toString()).put("buffer", image).put("bufferAt", 0).put("uploadType", "single").put("FileEnd", 1));
        boolean uploaded = done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        // The socket is closed before a timeout is reported, so a failed upload leaves no
        // connection open.
        socket.close();
        if (!uploaded) throw new AssertionError("timed out uploading the picture of " + userId);
    }

    /** The device's phone book (the host's part; Robolectric has no contacts provider): name, number, ...; READ_CONTACTS granted. */
    public static void deviceContacts(String... nameNumber) {
        // Answers every query with the given name and number rows, whatever the URI, projection or
        // selection; inserts, updates and deletes change nothing.
        android.content.ContentProvider provider = new android.content.ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
                android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[]{
                        android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Read two at a time when queried, so an odd argument count throws only at query
                // time, not at registration.
                for (int i = 0; i < nameNumber.length; i += 2) rows.addRow(new Object[]{nameNumber[i], nameNumber[i + 1]});
                return rows;
            }
            @Override public String getType(android.net.Uri uri) { return null; }
            @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
            @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        };
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, provider);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
    }

    /** A plain socket.io client signed in as the user (create_user), like that user's own device; joined when returned. */
    public static io.socket.client.Socket userSocket(String userId) throws Exception {
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        options.transports = new String[]{"websocket"};
        io.socket.client.Socket socket = io.socket.client.IO.socket("https://chat.example/", options);
        java.util.concurrent.CountDownLatch joined = new java.util.concurrent.CountDownLatch(1);
        // Registered before connect. The server's sc_get_media_status reply, which follows
        // create_user on the same socket, is taken as proof that the user's room was joined.
        socket.once("sc_get_media_status", args -> joined.countDown());
        socket.connect();
        socket.emit("create_user", new JSONObject().put("_id", userId).put("mode", "phone").put("chat_type", "single"));
        socket.emit("sc_get_media_status", new JSONObject().put("from", userId));
        if (!joined.await(20, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("socket of " + userId + " not joined");
        return socket;
    }

    /** A chat row of the secret chat list: my chat with the other user, its last message and time (0: none). */
    public static com.chat.android.core.model.MessageItemChat chat(String me, String other, String name, String type, String text, long ts) {
        com.chat.android.core.model.MessageItemChat chat = new com.chat.android.core.model.MessageItemChat();
        chat.setMessageId(me + "-" + other + "-" + ts);
        chat.setSenderName(name);
        chat.setMessageType(type);
        chat.setTextMessage(text);
        // A ts of 0 or below leaves TS empty. The message id still contains the raw value, e.g.
        // "a-b-0".
        chat.setTS(ts > 0 ? String.valueOf(ts) : "");
        return chat;
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws Exception {
        // The 1000L makes the product long, so large second counts cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Idling runs posted main-thread work, and the 20 ms sleep gives network threads time
            // between checks. The condition is tested first, so one that already holds returns
            // without idling.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
