package com.mideno.gear.ipcamviewer;

import android.app.Activity;

public class MainActivity extends Activity {
    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        super.onPause();
    }
}
