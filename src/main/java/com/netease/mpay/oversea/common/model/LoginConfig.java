/*
 * Carries one string, data, which the caller sets and may read or replace directly.
 */
package com.netease.mpay.oversea.common.model;

/**
 * The game's login settings. data goes with every login request.
 */
public class LoginConfig {
    public String data;

    public LoginConfig(String data) {
        this.data = data;
    }
}
