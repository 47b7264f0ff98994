/*
 * Drives StartupActivity under Robolectric and checks what the page can ask of HekaPlugin. Before
 * each test, the Cordova web view is taken out of the activity's content view and the plugin is
 * looked up through it. A callback is also installed that keeps the last PluginResult in `result`.
 * Tests call execute with JSON-array argument strings, then check `result` or the activities that
 * were started. The measuring tests build each screen with next() from the intent its parent
 * started for a result. handBack() then hands each finished child's result to its parent,
 * innermost child first.
 */
package com.calvotro.bp.tracker.aha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.util.HashMap;
import java.util.Map;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher and each action the page calls on HekaPlugin, through StartupActivity's own web view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private ActivityController<StartupActivity> controller;
    private StartupActivity activity;
    private CordovaWebView webView;
    private HekaPlugin plugin;
    private PluginResult result;
    private CallbackContext callback;
    /**
     * Maps each child that next() built to the intent that started it. handBack removes the entry,
     * so each child is handed back once.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();
    /**
     * Kept in a field because startMeasurementFlow sets it and the tests later hand results back
     * to it.
     */
    private BPInstructionsActivity instructions;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is the engine's view, and the CordovaWebView behind
        // it is the one that holds the plugins.
        webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
        plugin = (HekaPlugin) webView.getPluginManager().getPlugin("HekaPlugin");
        // Every result the plugin sends overwrites `result`, so assertions see only the most
        // recent one.
        callback = new CallbackContext("page", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
    }

    @After
    public void stop() {
        // Runs the activity through the rest of its lifecycle so that nothing carries over into
        // the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void launcherLoadsStartPageWithPlugin() {
        // The WebView shadow records the last URL handed to it, which here is the page the
        // launcher loaded at setup.
        String url = shadowOf((WebView) webView.getView()).getLastLoadedUrl();
        System.out.println("StartupActivity loaded " + url + ", plugin HekaPlugin: " + plugin.getClass().getName());
        assertEquals("file:///android_asset/www/index.html", url);
    }

    @Test
    public void startBpSetupOpensPairing() throws Exception {
        assertTrue(plugin.execute("startBpSetup", "[]", callback));
        assertEquals(PairActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remembersUserNameOnly() throws Exception {
        // With no arguments the action is refused. With a single name it stores only that name, so
        // the password reads back as an empty string.
        assertFalse(plugin.execute("rememberCredentials", "[]", callback));
        assertTrue(plugin.execute("rememberCredentials", "[\"ann\"]", callback));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(plugin.execute("getRememberedCredentials", "[]", callback));
        JSONObject credentials = new JSONObject(result.getMessage());
        assertEquals("ann", credentials.getString("userName"));
        assertEquals("", credentials.getString("password"));
    }

    @Test
    public void backendBaseUrl() throws Exception {
        assertTrue(plugin.execute("getBackendBaseUrl", "[]", callback));
        assertEquals("https://portal.example", result.getStrMessage());
    }

    @Test
    public void logoutRemovesCookies() throws Exception {
        CookieManager.getInstance().setCookie("https://portal.example", "session=1");
        assertTrue(plugin.execute("logout", "[]", callback));
        // Runs the tasks queued on the main looper, so any work that logout posted there is done
        // before the cookie is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // An action name the plugin does not handle makes execute return false rather than sending
        // an error.
        assertFalse(plugin.execute("deleteEverything", "[]", callback));
    }

    @Test
    public void simulatedReadingReachesPageWhenAccepted() throws Exception {
        BPMeasureActivity measure = startMeasurementFlow();
        measure.findViewById(R.id.simulate_measurement).performClick();
        BPResultActivity reading = next(measure, BPResultActivity.class);
        reading.findViewById(R.id.accept_button).performClick();

        // Results go back one level at a time: result screen, then measuring screen, then
        // instructions, then the startup activity. handBack checks that each one is finishing by
        // the time its result is passed up.
        handBack(reading, measure);
        handBack(measure, instructions);
        handBack(instructions, activity);
        JSONObject sent = new JSONObject(result.getMessage());
        assertFalse(sent.getBoolean("manual"));
        assertEquals(reading.systolic, sent.getInt("systolic"));
        assertEquals(reading.diastolic, sent.getInt("diastolic"));
        assertEquals(reading.heartrate, sent.getInt("heartRate"));
        // Only checks that the simulated systolic value falls in the range 80 to 199.
        assertTrue(reading.systolic >= 80 && reading.systolic < 200);
    }

    @Test
    public void manualEntryEndsFlow() throws Exception {
        BPMeasureActivity measure = startMeasurementFlow();
        // Manual entry skips the result screen, so the measuring screen itself finishes and hands
        // back.
        measure.findViewById(R.id.manual).performClick();

        handBack(measure, instructions);
        handBack(instructions, activity);
        assertTrue(new JSONObject(result.getMessage()).getBoolean("manual"));
    }

    @Test
    public void backingOutSendsNothing() throws Exception {
        assertTrue(plugin.execute("startBpMeasurementFlow", "[]", callback));
        instructions = next(activity, BPInstructionsActivity.class);
        // The pending result sent when the flow starts. Once the user backs out, assertSame shows
        // that no newer result replaced it.
        PluginResult waiting = result;
        instructions.onBackPressed();
        handBack(instructions, activity);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), waiting.getStatus());
        assertSame(waiting, result);
    }

    @Test
    public void readingReachesPageAfterHostIsRecreated() throws Exception {
        assertTrue(plugin.execute("startBpMeasurementFlow", "[]", callback));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request intent is captured before recreation, so the result can be delivered to the
        // new instance as if the old one had asked for it.
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("systolic", 128));

        // the page, loaded again, hears the result with the resume event
        ViewGroup content = activity.findViewById(android.R.id.content);
        CordovaWebView restored = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
        // This passes the callback to CoreAndroid's message channel. The resume event then arrives
        // as a multipart message whose second part holds the reading.
        restored.getPluginManager().getPlugin("CoreAndroid").execute("messageChannel", "[]", callback);
        assertEquals(128, new JSONObject(result.getMultipartMessage(1).getMessage()).getInt("systolic"));
    }

    /** The page's call, through the instructions, to the measuring screen. */
    private BPMeasureActivity startMeasurementFlow() throws Exception {
        assertTrue(plugin.execute("startBpMeasurementFlow", "[]", callback));
        instructions = next(activity, BPInstructionsActivity.class);
        instructions.findViewById(R.id.start_measurement).performClick();
        return next(instructions, BPMeasureActivity.class);
    }

    /** The activity that parent started for request 123, running. */
    private <T extends Activity> T next(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        // Every step of the flow starts its child with request code 123.
        assertEquals(123, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Building the child from the intent that was actually started keeps its extras, just as a
        // real launch would.
        T child = Robolectric.buildActivity(type, started.intent).setup().get();
        requests.put(child, started.intent);
        return child;
    }

    /** What a finished child set as its result, handed to the parent that started it. */
    private void handBack(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // The result code and result intent come from the child's shadow and reach the parent
        // under the intent that started the child.
        shadowOf(parent).receiveResult(requests.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
