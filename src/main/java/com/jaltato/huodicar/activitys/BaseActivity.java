/*
 * Common base for the app's activities. It pins the font scale to 1 so that the system text size
 * setting does not resize the layouts, and it gives subclasses the application object once
 * super.onCreate has run.
 */
package com.jaltato.huodicar.activitys;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltato.huodicar.PhoneApplication;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity{
    private static List<Activity> activityStack = new ArrayList<>();
    /**
     * Set in onCreate, so subclasses may use it, for example app.session, only after calling
     * super.onCreate.
     */
    protected PhoneApplication app;

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {//非默认值
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
    public static void resetState(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        app = (PhoneApplication) getApplication();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
