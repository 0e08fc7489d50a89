/*
 * Checks TwitterLoginTask.login() under Robolectric in three cases: a signed-in session reaching
 * the login server, no session, and a session with no server listening. setUp gives every test a
 * fresh task and resets the static TwitterCore to the same key and session, so a test that clears
 * the session cannot leak into the next. The success case reads back the request the server
 * recorded to check the OAuth Echo payload, then checks the account that came back.
 */
package com.netease.mpay.oversea.task.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.mpay.oversea.common.model.LoginConfig;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.LoginRequestTask;
import com.netease.mpay.oversea.task.handlers.LoginHandler;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.LoginServer;

/**
 * The Twitter login, from the signed-in session to the account that the login server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTaskTest {

    private Activity activity;
    private TwitterLoginTask task;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        task = new TwitterLoginTask(activity, new LoginHandler.Callback(3), new LoginConfig("game-1"));
        // Needed before each test because noSessionFailsWithCode100AndTheConnectError sets the
        // shared session to null.
        TwitterCore.initialize(new TwitterAuthConfig("consumer-key", "consumer-secret"),
                new TwitterSession(new TwitterAuthToken("1234567-token", "token-secret")));
    }

    @Test
    public void sessionLogsInWithItsOAuthEchoHeaders() throws Exception {
        try (LoginServer server = new LoginServer()) {
            DataStructure.StInfo<LoginResponse> info = task.login();

            // The token field is itself a JSON string holding the two Echo headers, so it is
            // parsed a second time below.
            JsonObject request = JsonParser.parseString(server.takeRequest().getBody().utf8()).getAsJsonObject();
            assertEquals("REFRESH", request.get("requestType").getAsString());
            assertEquals(3, request.get("type").getAsInt());
            assertEquals("game-1", request.get("data").getAsString());
            JsonObject headers = JsonParser.parseString(request.get("token").getAsString()).getAsJsonObject();
            assertEquals("https://api.twitter.com/1.1/account/verify_credentials.json",
                    headers.get("X-Auth-Service-Provider").getAsString());
            String authorization = headers.get("X-Verify-Credentials-Authorization").getAsString();
            // The token is matched exactly but the signature only for presence, since its nonce
            // and timestamp differ on every run.
            assertTrue(authorization, authorization.startsWith("OAuth "));
            assertTrue(authorization, authorization.contains("oauth_signature=\""));
            assertTrue(authorization, authorization.contains("oauth_token=\"1234567-token\""));

            assertTrue(info.isSuccess);
            // The server takes the oauth_token up to its first hyphen, so 1234567-token gives
            // twitter-1234567.
            assertEquals("twitter-1234567", info.data.uid);
            // The server sends a fresh random UUID each time, so only non-emptiness can be
            // checked.
            assertFalse(info.data.token.isEmpty());
        }
    }

    @Test
    public void noSessionFailsWithCode100AndTheConnectError() {
        TwitterCore.initialize(new TwitterAuthConfig("consumer-key", "consumer-secret"), null);
        DataStructure.StInfo<LoginResponse> info = task.login();
        assertFalse(info.isSuccess);
        assertEquals(100, info.code);
        assertEquals("Could not connect to Twitter. Please try again.", info.error.reason);
    }

    @Test
    public void loginServerDownIsANetworkError() {
        // setUp's session is still active but no server is opened, so the request has nowhere to
        // go.
        DataStructure.StInfo<LoginResponse> info = task.login();
        assertFalse(info.isSuccess);
        assertEquals(LoginRequestTask.ERR_NETWORK, info.code);
        assertEquals("Network error. Please check your connection and try again.", info.error.reason);
    }
}
