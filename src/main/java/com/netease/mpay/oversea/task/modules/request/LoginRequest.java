/*
 * Plain holder whose public fields Gson turns into the request body. The constructor copies its
 * seven arguments in order and changes none of them.
 */
package com.netease.mpay.oversea.task.modules.request;

/**
 * A login request to the login server, sent as JSON. Fields left null are left out.
 */
public class LoginRequest {

    /**
     * REFRESH is the only value, and it is serialized by name.
     */
    public enum RequestType {
        REFRESH
    }

    public int type;
    // The proof of the third-party sign-in, such as Twitter's OAuth Echo headers as JSON.
    public String token;
    public String data;
    public String uid;
    public String sessionToken;
    public RequestType requestType;
    public String deviceId;

    public LoginRequest(int type, String token, String data, String uid, String sessionToken,
                        RequestType requestType, String deviceId) {
        this.type = type;
        this.token = token;
        this.data = data;
        this.uid = uid;
        this.sessionToken = sessionToken;
        this.requestType = requestType;
        this.deviceId = deviceId;
    }
}
