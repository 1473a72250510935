/*
 * Application subclass whose onCreate only calls super, annotated with InitTime listing LogTask.
 */
package com.example.app;

import android.app.Application;

import tv.athena.init.annotation.InitTime;

public class App extends Application {
    @InitTime(task = {LogTask.class})
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
