package com.netease.ai.authentictool;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standins.KeyServer;

/**
 * Does the app's part: checks an app key against the refusing key server stand-in, then an empty
 * key, then a key with no server at all, and prints what the stand-in engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppKeyExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Closing the server at the end of this block is what makes the third call meet no key
        // server.
        try (KeyServer server = new KeyServer()) {
            AuthenticTool.getInstance().initConfig(app, "demo-app-key", "demo-app-secret");
            print("initConfig(\"demo-app-key\", \"demo-app-secret\")");
            AuthenticTool.getInstance().initConfig(app, "", "demo-app-secret");
            print("initConfig(\"\", \"demo-app-secret\")");
        }
        AuthenticTool.getInstance().initConfig(app, "demo-app-key", "demo-app-secret");
        print("initConfig(\"demo-app-key\", \"demo-app-secret\") with no key server");
    }

    private static void print(String call) {
        AppKeyCheck.awaitTask();
        System.out.println(call);
        for (String line : AppKeyCheck.log("AREngine")) {
            System.out.println("    engine received: " + line);
        }
        for (String line : AppKeyCheck.log("Authentic Result")) {
            System.out.println("    task logged: " + line);
        }
        ShadowLog.clear();
    }
}
