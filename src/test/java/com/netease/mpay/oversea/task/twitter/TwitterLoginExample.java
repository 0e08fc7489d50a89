/*
 * Calls TwitterLoginTask.login() three times under Robolectric and prints each result rather than
 * asserting it: with a signed-in Twitter session while the login server listens, with that session
 * after the server is closed, and with the session cleared. TwitterCore keeps one shared instance,
 * so each initialize call sets the key and session that every later login() sees.
 */
package com.netease.mpay.oversea.task.twitter;

import android.app.Activity;

import com.netease.mpay.oversea.common.model.LoginConfig;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.handlers.LoginHandler;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.LoginServer;

/**
 * Does the SDK caller's and Twitter sign-in's part: logs in with a signed-in session against the
 * login server stand-in, then with no session, then with the login server down.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Callback(3) and the game id end up in the login request as its type and data fields, as
        // the test class checks.
        TwitterLoginTask task = new TwitterLoginTask(activity, new LoginHandler.Callback(3), new LoginConfig("demo-game"));
        TwitterAuthConfig app = new TwitterAuthConfig("demo-consumer-key", "demo-consumer-secret");

        TwitterCore.initialize(app, new TwitterSession(new TwitterAuthToken("783214-demo-access-token", "demo-token-secret")));
        // Closing the server when this block ends is what leaves the second call with nothing to
        // connect to.
        try (LoginServer server = new LoginServer()) {
            print("login() with a Twitter session", task.login());
            // takeRequest returns null after five seconds if no request arrived, and that null
            // would throw here.
            System.out.println("    the login server got: " + server.takeRequest().getBody().utf8());
        }
        print("login() with the login server down", task.login());

        TwitterCore.initialize(app, null);
        print("login() with no Twitter session", task.login());
    }

    private static void print(String call, DataStructure.StInfo<LoginResponse> info) {
        System.out.println(call);
        if (info.isSuccess) {
            System.out.println("    success: uid " + info.data.uid + ", token " + info.data.token);
        } else {
            System.out.println("    failed: code " + info.code + ", " + info.error.reason);
        }
    }
}
