/*
 * Runs a login request off the main thread and reports the result through ResultListener.
 * doInBackground builds a JSON body from device fields and the key pair, posts it with
 * SdkRequestClient and returns the response text. onPostExecute parses that text and calls
 * onSuccess only when respbase.code equals "000000". The task must be executed with a String array
 * holding the key first and the secret second.
 */
package com.netease.ai.authentictool;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class SdkLoginTask extends AsyncTask {
  private ResultListener listener;
  private Context context;
  SdkLoginTask( Context context, ResultListener listener) {
    this.context = context;
    this.listener = listener;
  }

  public interface ResultListener {
    void onSuccess();

    void onFailure(int errorcode);
  }


  /**
   * Device fields go under reqbase and the key pair under reqparam; a JSONException is printed and
   * whatever was already added is still serialized.
   */
  private String buildRequestJson(String appKey, String appSecret) {
    JSONObject result = new JSONObject();
    JSONObject reqbase = new JSONObject();
    JSONObject reqparam = new JSONObject();
    try {
      reqbase.put("imei", "");
      reqbase.put("model", Build.MODEL);
      reqbase.put("bizid", "1001");
      reqbase.put("protocolno", "1.0");
      reqbase.put("apn", "default");
      reqbase.put("osid", "android");
      reqbase.put("versionno", "1.0.0");

      reqparam.put("appKey", appKey);
      reqparam.put("appSecret", appSecret);

      result.put("reqbase", reqbase);
      result.put("reqparam", reqparam);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result.toString();
  }

  /**
   * The timestamp is added to the query string; any exception from building or posting is reported
   * as 100001 and leaves the result null.
   */
  private String requestLogin(String key, String secret, long t) {
    String result = null;
    try {
      final String json = buildRequestJson(key, secret);
      result = SdkRequestClient.post(context,
          "https://auth.example/ar/user/sdkLogin.do?t=" + t + "&v=1.3.1",
          json, listener);
    } catch (Exception e) {
      if (listener != null) {
        listener.onFailure(100001);
      }
      e.printStackTrace();
    }
    return result;
  }


  protected String validateAndLogin(String... keySecret) {
    // Only the key is checked; an empty or null key logs an error and returns null, which
    // handleResponse turns into failure 100002.
    if(!TextUtils.isEmpty(keySecret[0])) {
      String result = requestLogin(keySecret[0], keySecret[1], System.currentTimeMillis());
      return result;
    }else{
      Log.e("Authentic Result","请输入app key验证");
    }
    return null;
  }


  protected void handleResponse(String result) {
    super.onPostExecute(result);
    if (TextUtils.isEmpty(result)) {
      if (listener != null) {
        listener.onFailure(100002);
      }
    } else {
      try {
        final JSONObject o = new JSONObject(result);
        JSONObject reqbase = o.getJSONObject("respbase");
        // Any other code reports 100002 and logs the code.
        if (reqbase.get("code").equals("000000")) {
          final JSONObject v = o.getJSONObject("respparam");
          final String appSecret = v.getString("secret");

          final String appToken = v.getString("token");
          int groupId = v.getInt("groupId");
          if (listener != null) {
            listener.onSuccess();
          }
        } else {
          if (listener != null) {
            listener.onFailure(100002);
          }
          Log.e("Authentic Result","app key验证错误:"+reqbase.get("code"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

  }

  /**
   * The cast needs execute to be given a String[], as initConfig does.
   */
  @Override
  protected Object doInBackground(Object[] params) {
    return validateAndLogin((String[]) params);
  }

  @Override
  protected void onPostExecute(Object result) {
    handleResponse((String) result);
  }
}
