// Stand-in for the Crashlytics crash-report service (can't be had here): a no-op kit; the user
// tags the app sets go nowhere.
package com.crashlytics.android;

public class Crashlytics {
    public static void setUserName(String name) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
