package com.gardemex;

import android.app.Application;

/**
 * The application object. getInstance gives code without a Context (the locations manager)
 * access to the assets.
 */
public class GardeMexApplication extends Application {

    private static GardeMexApplication instance;

    public static GardeMexApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
