/*
 * Creates one AppConfig and one Analytics when the process starts, before any activity runs, and
 * hands out those same two instances through its getters.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import helpers.Analytics;
import helpers.AppConfig;

public class WebAppApplication extends Application {

    private AppConfig appConfig;
    private Analytics analytics;

    @Override
    public void onCreate() {

        super.onCreate();
        appConfig = new AppConfig(this);
        analytics = new Analytics(this);

    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

}
