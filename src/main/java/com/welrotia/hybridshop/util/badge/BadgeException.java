/*
 * Checked exception thrown by updateBadgeCount, holding a message and an optional cause.
 */
package com.welrotia.hybridshop.util.badge;

public class BadgeException extends Exception {

    public BadgeException(String str) {
        super(str);
    }

    public BadgeException(String str, Exception error) {
        super(str, error);
    }

}
