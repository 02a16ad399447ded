// A stand-in for the QuickBlox SDK's QBProvider: the names of the sign-in providers a QuickBlox
// session can be created with.
package com.quickblox.auth.model;

public final class QBProvider {
    public static final String FIREBASE_PHONE = "firebase_phone";
    public static final String TWITTER_DIGITS = "twitter_digits";

    private QBProvider() {
    }
}
