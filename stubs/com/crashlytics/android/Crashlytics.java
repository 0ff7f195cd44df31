/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves: TangoApplication hands it
 * to Fabric.with and nothing else calls it. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
