// Stand-in for Facebook SDK 3.x's SessionState.
package com.facebook;

/**
 * Fewer states than SDK 3.x, with no plain CLOSED.
 */
public enum SessionState {
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED
}
