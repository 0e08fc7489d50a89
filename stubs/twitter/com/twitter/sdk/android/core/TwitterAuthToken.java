/*
 * Stand-in for Twitter's Android SDK (see TwitterCore): a user's OAuth 1.0a access token.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    final String token;
    final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
