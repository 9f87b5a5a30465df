package org.calnenor.pmjay.kiazala;

import android.app.Activity;
import android.app.AlertDialog;

import org.calnenor.pmjay.activity.utility.SharedPreferenceData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** What the investigator's screens share: the hand-offs between them, the user and the API tokens. */
public class Utility {
    /** The stored login that GetAccessToken sends for the tokens. */
    public static final String LOGIN_ID = "loginId", PASSWORD = "password";
    /** Set by the caller before the case list opens. */
    public static List<SuspiciousCase> suspiciousCases;
    /** Set before CaseFormActivity opens; it keeps the answers. */
    public static CaseForm caseForm;
    /** Set by the app's login. */
    public static UserDetail userDetail;
    static String accessToken = "", userToken = "";

    public static void showAlert(String message, Activity activity) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static UserDetail getUserDetail() {
        return userDetail;
    }

    public static boolean isTestUser() {
        return userDetail != null && userDetail.isTestUser();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getUserToken() {
        return userToken;
    }

    /** Forgets the tokens and the stored login. */
    public static void clearAuth(Activity activity) {
        accessToken = "";
        userToken = "";
        SharedPreferenceData.getInstance(activity).remove(LOGIN_ID, PASSWORD);
    }

    /** The time stamp that the logs carry. */
    public static String getCurrentTime() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** POSTs JSON with the API tokens, off the main thread; the reply's body is put in reply. */
    static int post(String url, String json, StringBuilder reply) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("user-token", userToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                reply.append(body.toString("UTF-8"));
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }
}
