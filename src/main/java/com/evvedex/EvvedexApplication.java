/*
 * Runs once at process start, before any activity or service is created, so NetworkChecker has a
 * context before anything asks it.
 */
package com.evvedex;

import android.app.Application;

/**
 * The app's start: hands its context to the parts that need one without a component of their own.
 */
public class EvvedexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
