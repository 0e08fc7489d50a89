/*
 * Logs in with a Twitter session already held by the Twitter SDK. It signs OAuth Echo headers for
 * credential verification, packs them into a JSON string and sends that as a REFRESH login
 * request, returning that request's result. When no session exists or the JSON comes out empty, it
 * fails at once with code 100 and a connect-error message and does not start a new Twitter
 * sign-in. The error and cancel callbacks do nothing.
 */
package com.netease.mpay.oversea.task.twitter;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.model.LoginConfig;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.LoginRequestTask;
import com.netease.mpay.oversea.task.handlers.ActivityHandler;
import com.netease.mpay.oversea.task.handlers.LoginHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.LoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Map;

public class TwitterLoginTask extends LoginTask {

    /**
     * Holds the header JSON built by the most recent login call.
     */
    private String authHeaderJson;

    public TwitterLoginTask(Activity activity, LoginHandler.Callback callback, LoginConfig config) {
        super(activity, callback, config);
    }

    /**
     * Returns null for a null session. Otherwise each header name becomes a string property of one
     * JSON object, so two headers give an object with two entries.
     */
    private String buildAuthHeaderJson(final TwitterSession twitterSession) {
        if (twitterSession == null) {
            return null;
        }

        TwitterAuthToken authToken = twitterSession.getAuthToken();
        TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        OAuthSigning authSigning = new OAuthSigning(authConfig, authToken);
        Map<String, String> headerMap = authSigning.getOAuthEchoHeadersForVerifyCredentials();
        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            jsonObject.addProperty(entry.getKey(), entry.getValue());
        }
        return jsonObject.toString();
    }

    @Override
    public DataStructure.StInfo<LoginResponse> login() {
        ActivityHandler.prepare(activity);
        // Only an existing session is used here; this method opens no Twitter sign-in screen.
        TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (twitterSession != null) {
            // 已登录
            authHeaderJson = buildAuthHeaderJson(twitterSession);
            if (!TextUtils.isEmpty(authHeaderJson)) {
                // The result of the request task's execute call is returned as this login's
                // result.
                return new LoginRequestTask(activity, callback.type, authHeaderJson, config.data, null, null, LoginRequest.RequestType.REFRESH, null).execute();
            }
        }
        Logging.log("QA", activity.getString(R.string.netease_mpay_oversea__login_twitter_connect_err));
        // Reached both without a session and with empty header JSON; the same message is logged
        // and returned inside the ApiError.
        return new DataStructure.StInfo<LoginResponse>().fail(100, new ApiError(activity.getString(R.string.netease_mpay_oversea__login_twitter_connect_err)));

    }

    @Override
    public void onError(int code, ApiError err) {
    }

    @Override
    public void onCancel() {
    }
}
