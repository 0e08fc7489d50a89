package com.netease.ai.authentictool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mockwebserver3.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.KeyServer;

/**
 * The app key check, from the app's call to what the engine receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticToolTest {

    private static final String ENGINE = "AREngine";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refusedKeyReachesTheEngineAsFailure100002() throws Exception {
        try (KeyServer server = new KeyServer()) {
            AuthenticTool.getInstance().initConfig(app, "key-1", "secret-1");
            AppKeyCheck.awaitTask();
            // A refusal gives exactly one engine call, and the task's log line ends with the
            // server's refusal text after a colon.
            assertEquals(Arrays.asList("onAuthenFailed(100002)"), AppKeyCheck.log(ENGINE));
            String refusal = AppKeyCheck.log("Authentic Result").get(0);
            assertTrue(refusal, refusal.endsWith(":" + KeyServer.REFUSED));
        }
    }

    @Test
    public void requestCarriesTheKeyAndTheDeviceFields() throws Exception {
        try (KeyServer server = new KeyServer()) {
            // t must fall between the time taken before the call and the time of the check, so it
            // is stamped while the request is made.
            long before = System.currentTimeMillis();
            AuthenticTool.getInstance().initConfig(app, "key-1", "secret-1");
            AppKeyCheck.awaitTask();
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("1.3.1", request.getUrl().queryParameter("v"));
            long t = Long.parseLong(request.getUrl().queryParameter("t"));
            assertTrue(t >= before && t <= System.currentTimeMillis());

            JSONObject json = new JSONObject(request.getBody().utf8());
            JSONObject reqbase = json.getJSONObject("reqbase");
            assertEquals(Build.MODEL, reqbase.getString("model"));
            // The device id is sent as an empty string, not left out.
            assertEquals("", reqbase.getString("imei"));
            assertEquals("1001", reqbase.getString("bizid"));
            assertEquals("1.0", reqbase.getString("protocolno"));
            assertEquals("android", reqbase.getString("osid"));
            assertEquals("key-1", json.getJSONObject("reqparam").getString("appKey"));
            assertEquals("secret-1", json.getJSONObject("reqparam").getString("appSecret"));
        }
    }

    @Test
    public void emptyKeySendsNothingAndFails() throws Exception {
        try (KeyServer server = new KeyServer()) {
            AuthenticTool.getInstance().initConfig(app, "", "secret-1");
            AppKeyCheck.awaitTask();
            assertEquals(Arrays.asList("onAuthenFailed(100002)"), AppKeyCheck.log(ENGINE));
            // No request reaches the server: an empty key is turned away before any network call.
            assertNull(server.takeRequest());
        }
    }

    @Test
    public void unreachableServerGives100001Then100002() {
        // No KeyServer is open, so the post fails, and the engine then gets two calls: 100001
        // first and 100002 second.
        AuthenticTool.getInstance().initConfig(app, "key-1", "secret-1");
        AppKeyCheck.awaitTask();
        assertEquals(Arrays.asList("onAuthenFailed(100001)", "onAuthenFailed(100002)"), AppKeyCheck.log(ENGINE));
    }

    @Test
    public void onlyTheString000000IsSuccess() {
        final List<String> calls = new ArrayList<String>();
        SdkLoginTask task = new SdkLoginTask(app, new SdkLoginTask.ResultListener() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onFailure(int errorcode) {
                calls.add("failure " + errorcode);
            }
        });
        // Only the string code 000000 counts; the same reply with a numeric 0 fails.
        task.handleResponse("{\"respbase\":{\"code\":\"000000\"},"
                + "\"respparam\":{\"secret\":\"s\",\"token\":\"t\",\"groupId\":3}}");
        task.handleResponse("{\"respbase\":{\"code\":0},"
                + "\"respparam\":{\"secret\":\"s\",\"token\":\"t\",\"groupId\":3}}");
        task.handleResponse("not json");
        task.handleResponse("");
        // Four replies give three entries, so the empty body produces neither a success nor a
        // failure.
        assertEquals(Arrays.asList("success", "failure 100002", "failure 100002"), calls);
    }
}
