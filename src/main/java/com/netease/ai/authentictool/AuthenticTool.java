/*
 * Exposes one shared instance whose initConfig starts an asynchronous login with the given key
 * pair and hands the result to native code: onAuthenSuccess on success, or onAuthenFailed with the
 * listener's error code.
 */
package com.netease.ai.authentictool;

import android.content.Context;

public class AuthenticTool {

    private static final AuthenticTool instance = new AuthenticTool();
    static {
        // Runs when the class is first loaded, so the native library is in place before any native
        // method here can be called.
        System.loadLibrary("AREngine");
    }

    private AuthenticTool() {
    }

    public static AuthenticTool getInstance(){
        return instance;
    }

    private native void onAuthenSuccess();

    private native void onAuthenFailed(int errorcode);


    /**********************************************
     *********以下方法供外部调用****************
     **********************************************/
    public  void initConfig(Context context, String appKey, String appSecret) {
        new SdkLoginTask(context, new SdkLoginTask.ResultListener() {
            @Override
            public void onSuccess() {
                AuthenticTool.this.onAuthenSuccess();
            }
            @Override
            public void onFailure(int errorcode) {
                AuthenticTool.this.onAuthenFailed(errorcode);
            }
        }).execute(new String[]{appKey, appSecret});
    }
}
