/*
 * Bridges the app's JavaScript to native Android code as a Cordova plugin, picking a handler by
 * action name in execute. The user name and password are kept in private shared preferences under
 * one preferences name, read back as a JSON object. The pairing screen is started without waiting
 * for a result. The measurement screen is started for a result: its callback is stored and held
 * open, and onActivityResult answers it with a JSON reading. onRestoreStateForActivityResult swaps
 * in a new callback when the host activity was recreated while the measurement screen was open.
 */
package com.calvotro.bp.tracker.aha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class HekaPlugin extends CordovaPlugin {

    boolean cordovaRestarted = false;

    /**
     * Names are matched exactly and case-sensitively. Returning false for an unknown name makes
     * Cordova report an invalid action to the JavaScript caller.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "Action executed " + action);

        if (action.equals("startBpSetup")) {
            return startBpSetup(callbackContext);
        } else if (action.equals("startBpMeasurementFlow")) {
            return startBpMeasurementFlow(callbackContext);
        } else if (action.equals("logout")) {
            return logout(callbackContext);
        } else if (action.equals("getRememberedCredentials")) {
            return getRememberedCredentials(callbackContext);
        } else if (action.equals("rememberCredentials")) {
            return rememberCredentials(callbackContext, args);
        } else if (action.equals("getBackendBaseUrl")) {
            return getBackendBaseUrl(callbackContext);
        }

        return false;
    }

    /**
     * Keys that were never stored read as empty strings, so a first run answers
     * {"userName":"","password":""}. It returns false only if building the JSON throws, and then
     * no reply is sent.
     */
    private boolean getRememberedCredentials(CallbackContext callbackContext) {
        SharedPreferences loginPrefs = cordova.getActivity().getSharedPreferences(LOGIN_PREFS, Activity.MODE_PRIVATE);

        JSONObject obj = new JSONObject();
        try {
            obj.put("userName", loginPrefs.getString("userName", ""));
            obj.put("password", loginPrefs.getString("password", ""));
            callbackContext.success(obj);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * The user name is argument 0. A missing argument throws JSONException, and a null name
     * returns false; in both cases the preferences are not changed and no reply is sent.
     */
    private boolean rememberCredentials(CallbackContext callbackContext, CordovaArgs args) {
        try {
            String userName = args.getString(0);
            if (userName == null) {
                return false;
            }

            // only the user name is remembered, the password is always cleared
            String password = "";

            SharedPreferences loginPrefs = cordova.getActivity().getSharedPreferences(LOGIN_PREFS, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = loginPrefs.edit();
            editor.putString("userName", userName);
            editor.putString("password", password);
            // commit writes synchronously, so both values are stored before success is reported.
            editor.commit();
            callbackContext.success();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Every call answers at once with the same constant string as an OK result.
     */
    private boolean getBackendBaseUrl(CallbackContext callbackContext) {
        Log.v(TAG, "Get Backend Base Url");
        PluginResult r = new PluginResult(PluginResult.Status.OK, "https://portal.example");
        callbackContext.sendPluginResult(r);
        return true;
    }

    /**
     * Uses plain startActivity, so no result comes back to this plugin and the JavaScript callback
     * gets no reply from here.
     */
    private boolean startBpSetup(CallbackContext callbackContext) {
        Log.v(TAG, "Start BP Setup");

        Context context = cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(context, PairActivity.class);
        cordova.getActivity().startActivity(intent);
        return true;
    }

    /**
     * Set by startBpMeasurementFlow, or on restore after the host was recreated, and used by
     * onActivityResult; a second flow started before the first returns replaces it.
     */
    private CallbackContext callbackContext;

    /**
     * The callback is stored before the activity starts so that onActivityResult can answer it.
     * NO_RESULT with keepCallback leaves the JavaScript callback open until that later success.
     */
    private boolean startBpMeasurementFlow(CallbackContext callbackContext) {
        Log.v(TAG, "Start BP Measurement Flow");

        Context context = cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(context, BPInstructionsActivity.class);
        intent.setFlags(0);

        this.callbackContext = callbackContext;
        cordova.setActivityResultCallback(this);

        cordova.startActivityForResult(this, intent, REQUEST_CODE);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    /**
     * Cookie removal runs on the UI thread. Passing null asks for no completion notice, and the
     * method returns true without replying.
     */
    private boolean logout(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager.getInstance().removeAllCookies(null);
            }
        });
        return true;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Log.d(TAG, "Save Instance State");
        cordovaRestarted = true;
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        Log.d(TAG, "Restore state For Activity Result");
        super.onRestoreStateForActivityResult(state, callbackContext);
        // The recreated host's result is answered through this callback.
        this.callbackContext = callbackContext;
    }

    /**
     * Answers only for this plugin's request code when data came back, so a screen closed without
     * a result intent sends no reply. Missing extras take their defaults: an intent with only
     * systolic 120 yields {"manual":false,"systolic":120,"diastolic":0,"heartRate":0}.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "Activity Result, requestCode: " + requestCode + " resultCode: " + resultCode);

        if (requestCode == REQUEST_CODE && intent != null) {
            Log.d(TAG, "Received activity result");

            JSONObject obj = new JSONObject();
            try {
                obj.put("manual", intent.getBooleanExtra("manual", false));
                obj.put("systolic", intent.getIntExtra("systolic", 0));
                obj.put("diastolic", intent.getIntExtra("diastolic", 0));
                // The extra is read as "heartrate" but sent to JavaScript as "heartRate".
                obj.put("heartRate", intent.getIntExtra("heartrate", 0));
                callbackContext.success(obj);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

    }

    public static final String TAG = "HekaPlugin";
    /**
     * Tags the measurement request so that onActivityResult can tell its result apart from others.
     */
    public static final int REQUEST_CODE = 123;
    private static final String LOGIN_PREFS = "loginPrefs";
}
