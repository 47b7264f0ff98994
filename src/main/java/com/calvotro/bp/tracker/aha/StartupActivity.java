/*
 * Launcher activity that sets the window title, initialises the Cordova web view and loads the
 * configured start page.
 */
package com.calvotro.bp.tracker.aha;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class StartupActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("AHA CCC BP Tracker");
        super.init();

        loadUrl(launchUrl);

    }
}
