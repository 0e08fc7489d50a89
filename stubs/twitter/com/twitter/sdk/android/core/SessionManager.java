/*
 * Stand-in for Twitter's Android SDK (see TwitterCore): the session that the user signed in with.
 */
package com.twitter.sdk.android.core;

/**
 * A class here, where the SDK's is an interface.
 */
public class SessionManager {

    TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }
}
