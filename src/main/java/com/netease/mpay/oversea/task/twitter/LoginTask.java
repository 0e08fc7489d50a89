/*
 * Base for one way of login. Subclasses get the activity, callback and config from the
 * constructor. They implement login to return a StInfo, onError to take the code and ApiError pair
 * that a failed StInfo carries, and onCancel with no arguments.
 */
package com.netease.mpay.oversea.task.twitter;

import android.app.Activity;

import com.netease.mpay.oversea.common.model.LoginConfig;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.handlers.LoginHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

/**
 * A way of login: it signs in with its provider and logs in to the login server.
 */
public abstract class LoginTask {
    protected Activity activity;
    protected LoginHandler.Callback callback;
    protected LoginConfig config;

    public LoginTask(Activity activity, LoginHandler.Callback callback, LoginConfig config) {
        this.activity = activity;
        this.callback = callback;
        this.config = config;
    }

    public abstract DataStructure.StInfo<LoginResponse> login();

    public abstract void onError(int code, ApiError err);

    public abstract void onCancel();
}
