/*
 * Filled by Gson from the reply; LoginRequestTask rejects any reply in which either field is null.
 */
package com.netease.mpay.oversea.task.modules.response;

/**
 * The account that the login server gives back.
 */
public class LoginResponse {
    public String uid;
    public String token;
}
