/*
 * Sends one JSON body by HTTP POST and reads the whole reply into a UTF-8 string, all on the
 * calling thread. Any status other than 200, including other 2xx codes, becomes an IOException, so
 * callers handle network and status failures the same way.
 */
package com.netease.ai.authentictool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the login JSON to the key server. Failures are thrown to the caller, which reports them.
 */
class SdkRequestClient {

  /**
   * Used for both the connect and the read timeout, so a silent server can hold the caller about
   * ten seconds in each phase.
   */
  private static final int TIMEOUT_MS = 10000;

  /**
   * Returns the response body of a POST of json to url; throws on a network failure or an HTTP
   * error status.
   */
  static String post(Context context, String url, String json, SdkLoginTask.ResultListener listener)
      throws IOException {
    // The finally block disconnects on every path, including the thrown status error, so no
    // connection outlives the call.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      OutputStream out = connection.getOutputStream();
      out.write(json.getBytes("UTF-8"));
      out.close();

      // getResponseCode sends the request if it has not gone out yet and blocks until the status
      // line arrives.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + status + " from " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // Reads in 4096-byte chunks until read returns -1 at end of stream; the whole body is kept
      // in memory.
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        body.write(buffer, 0, n);
      }
      in.close();
      return body.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }
}
