/*
 * Builds a LoginRequest from the constructor's arguments, serializes it with Gson, posts it to the
 * fixed login address and parses the reply into a LoginResponse, blocking the calling thread
 * throughout. Failures come back as a failed StInfo rather than as exceptions. Any I/O problem or
 * non-200 status gives ERR_NETWORK, and an unreadable reply or one without uid or token gives
 * ERR_DATA_PARSING; each carries a message from the activity's string resources.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.LoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one login request to the login server on the calling thread.
 */
public class LoginRequestTask {

    private static final String LOGIN_URL = "https://login.mpay.example/api/users/login?v=1.0";
    private static final int TIMEOUT_MS = 10000;
    /**
     * Failure codes that execute puts into StInfo.code.
     */
    public static final int ERR_NETWORK = 101;
    public static final int ERR_DATA_PARSING = 102;

    /**
     * Used only to look up the localized error messages.
     */
    private final Activity activity;
    private final LoginRequest request;

    public LoginRequestTask(Activity activity, int type, String token, String data, String uid,
                            String sessionToken, LoginRequest.RequestType requestType, String deviceId) {
        this.activity = activity;
        this.request = new LoginRequest(type, token, data, uid, sessionToken, requestType, deviceId);
    }

    /**
     * Returns the server's LoginResponse, or a failure with ERR_NETWORK or ERR_DATA_PARSING.
     */
    public DataStructure.StInfo<LoginResponse> execute() {
        DataStructure.StInfo<LoginResponse> info = new DataStructure.StInfo<LoginResponse>();
        Gson gson = new Gson();
        String body;
        try {
            // Gson writes requestType by its enum name, so a refresh request carries the text
            // REFRESH.
            body = post(gson.toJson(request));
        } catch (IOException e) {
            return info.fail(ERR_NETWORK, new ApiError(activity.getString(R.string.netease_mpay_oversea__login_network_err_others)));
        }
        LoginResponse response = null;
        try {
            response = gson.fromJson(body, LoginResponse.class);
        } catch (JsonParseException e) {
            // reported below
        }
        // One check covers three cases: parsing threw, Gson returned null for an empty body, or
        // the reply lacked uid or token. A success therefore always carries both.
        if (response == null || response.uid == null || response.token == null) {
            return info.fail(ERR_DATA_PARSING, new ApiError(activity.getString(R.string.netease_mpay_oversea__network_err_data_parsing)));
        }
        return info.success(response);
    }

    private String post(String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Any other status, such as 201 or 500, is thrown here and so reaches execute as
            // ERR_NETWORK.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read signals the end with -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            // Runs on both the return path and the thrown paths.
            connection.disconnect();
        }
    }
}
