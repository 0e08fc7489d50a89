/*
 * Stand-in for Twitter's Android SDK (see TwitterCore): a signed-in user's session.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;

    /**
     * Takes no user id or name, unlike the SDK's TwitterSession.
     */
    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
