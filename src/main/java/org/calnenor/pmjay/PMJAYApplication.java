package org.calnenor.pmjay;

import android.app.Application;

/** The app; it keeps its context for the helpers that are called without one. */
public class PMJAYApplication extends Application {
    private static PMJAYApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static PMJAYApplication getInstance() {
        return instance;
    }
}
