/*
 * Groups the login callback type, whose only state is the integer type given to its constructor.
 */
package com.netease.mpay.oversea.task.handlers;

public class LoginHandler {

    /**
     * Receives a login's outcome; type names the way of login that it was.
     */
    public static class Callback {
        public int type;

        public Callback(int type) {
            this.type = type;
        }
    }
}
