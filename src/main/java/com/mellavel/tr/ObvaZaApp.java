/*
 * Initializes the AVOSCloud SDK once at application startup, before any activity runs, then logs
 * that push support is ready.
 */
package com.mellavel.tr;

import android.app.Application;
import android.util.Log;

import com.avos.avoscloud.AVOSCloud;

public class ObvaZaApp extends Application {

    @Override
    public void onCreate(){
        super.onCreate();

        AVOSCloud.initialize(this,"YOUR_APP_ID","YOUR_APP_KEY");
        Log.i("PushPlugin", "Push Plugin initialized");
    }
}
