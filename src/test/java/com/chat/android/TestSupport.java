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
    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    /** A fresh Malaysian-style number (country code 60) that no other test uses. */
    public static String newNumber() {
        return String.valueOf(100000000 + RANDOM.nextInt(899999999));
    }

    /** Form POST to the stub server; returns the reply body as JSON. */
    public static JSONObject post(String url, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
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
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Signs a user up on the server (Login + VerifyMsisdn) and returns its server _id. */
    public static String register(String msisdn) throws Exception {
        String code = post("https://chat.example/api/Login", "msisdn", msisdn).getString("code");
        return post("https://chat.example/api/VerifyMsisdn", "msisdn", msisdn, "code", code).getString("_id");
    }

    /** The admin's approval (stub-only endpoint). */
    public static void approve(String msisdn) throws Exception {
        post("https://chat.example/admin/approve", "msisdn", msisdn);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
