/*
 * Stand-in for Twitter's Android SDK, which no registry reached here serves: only what the login
 * SDK calls. initialize() is the one way in for what the real SDK gets from the app (the consumer
 * key and secret) and from the user's sign-in (the active session).
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();

    private TwitterAuthConfig authConfig;
    private final SessionManager sessionManager = new SessionManager();

    /**
     * Never null here, even before initialize, while the SDK's throws IllegalStateException until
     * Twitter is initialized.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    /**
     * Sets the app's consumer key and secret, and the signed-in session (null when signed out).
     */
    public static void initialize(TwitterAuthConfig authConfig, TwitterSession activeSession) {
        instance.authConfig = authConfig;
        instance.sessionManager.activeSession = activeSession;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
