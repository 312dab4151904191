/*
 * Base application that stores itself in the static instance on create and registers a lifecycle
 * handler; subclasses report debug mode, build type and id.
 */
package com.zenvelix.common;

import android.app.Application;

public abstract class ZenvelixApplication extends Application {
    public static ZenvelixApplication instance;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ZenvelixLifecycleHandler());
    }

    public abstract boolean isDebug();
    public abstract String getBuildType();
    public abstract String getApplicationId();
}
