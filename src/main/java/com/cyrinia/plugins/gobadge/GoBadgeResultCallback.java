/*
 * Reports one operation's outcome: success with a status string, or error with a message.
 */
package com.cyrinia.plugins.gobadge;

public interface GoBadgeResultCallback {
    public void success(String result);
    public void error(String error);
}
