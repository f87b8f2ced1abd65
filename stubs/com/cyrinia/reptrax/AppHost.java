// Host for the app under Robolectric (not part of the app): Android's missing part and the web layer.
package com.cyrinia.reptrax;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.mirodex.lib_ebadge.BleServiceImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android starts it, does the part of Android that Robolectric
 * leaves out, and plays the web layer: reads plugin calls from a file, one JSON object a line, posts
 * each through Capacitor's message path and prints every reply. Settings (system properties):
 * calls=FILE, bluetooth=off, permissions=denied (refused at the prompt too) or prompt (granted at
 * the prompt), dialog=cancel, badges=NAME@MAC,... (badges in range).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String DEFAULT_BADGES =
            "GOBADGE-0001@C0:4B:24:00:00:01,GOBADGE-0002@C0:4B:24:00:00:02,GOBADGE-01@C0:4B:24:00:00:03";
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    static final long TICK_MS = 20;
    static final long REPLY_TIMEOUT_MS = 120_000;

    public Application app;
    public BluetoothAdapter adapter;
    public BleServiceImpl service;
    public MainActivity activity;
    public ActivityController<MainActivity> controller;
    public List<BadgeStandIn> badges = new ArrayList<>();
    public boolean bluetoothOn = !"off".equals(System.getProperty("bluetooth"));
    public String permissions = System.getProperty("permissions", "granted");
    public String badgesInRange = System.getProperty("badges", DEFAULT_BADGES);
    public boolean dialogOk = !"cancel".equals(System.getProperty("dialog"));
    private boolean grantAtPrompt;
    private MessageHandler web;
    private int callbackId;
    private int startId;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            JSONObject options = call.optJSONObject("options");
            System.out.println("> " + call.getString("methodName"));
            for (String reply : call(call.getString("methodName"), options == null ? "{}" : options.toString())) {
                System.out.println(reply);
            }
        }
    }

    /** Android's part, then MainActivity as the launcher starts it. */
    public AppHost start() {
        android();
        WebLayer.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        pump(TICK_MS);
        return this;
    }

    /** What Android does for the app and Robolectric leaves out, and the badges in range. */
    public AppHost android() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (permissions.equals("granted")) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(app).denyPermissions(PERMISSIONS);
        }
        grantAtPrompt = permissions.equals("prompt");
        for (String badge : badgesInRange.split(",")) {
            badges.add(new BadgeStandIn(badge.split("@")[0], badge.split("@")[1]));
        }
        BadgeStandIn.install(adapter, badges);

        // Android binds the app's own service and hands it the intents started for it
        service = Robolectric.buildService(BleServiceImpl.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleServiceImpl.class), service.onBind(null));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return this;
    }

    /**
     * Posts a plugin call as native-bridge.js does and returns Capacitor's replies to it: the one
     * reply, or a scan's interim replies up to its last.
     */
    public List<String> call(String method, String options) {
        return replies(post(method, options));
    }

    /** Posts a plugin call and returns its callback id. */
    public String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        web.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"GoBadge\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** Waits for the replies to the call with this id, up to its last. */
    public List<String> replies(String id) {
        List<String> replies = new ArrayList<>();
        int seen = 0;
        for (long waited = 0; waited < REPLY_TIMEOUT_MS; waited += TICK_MS) {
            pump(TICK_MS);
            for (; seen < WebLayer.SCRIPTS.size(); seen++) {
                String script = WebLayer.SCRIPTS.get(seen);
                if (!script.contains("\"callbackId\":\"" + id + "\"")) continue;
                replies.add(script);
                // only a scan is kept alive: its interim lists come before the one with isComplete
                boolean interim = script.contains("\"methodName\":\"scan\"") && script.contains("\"success\":true")
                        && !script.contains("\"isComplete\":true");
                if (!interim) return replies;
            }
        }
        replies.add("(no reply to call " + id + " in " + REPLY_TIMEOUT_MS / 1000 + " s)");
        return replies;
    }

    /** How many replies the call with this id has had so far. */
    public long repliesSoFar(String id) {
        return WebLayer.SCRIPTS.stream().filter(s -> s.contains("\"callbackId\":\"" + id + "\"")).count();
    }

    /** Lets the app run for a while: the main looper, started services, prompts and dialogs. */
    public void pump(long ms) {
        for (long t = 0; t < ms; t += TICK_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service.onStartCommand(i, 0, ++startId);
            }
            if (activity != null && shadowOf(activity).peekNextStartedActivityForResult() != null) answerPrompt();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Answers a permission prompt or the enable-Bluetooth dialog as the setting says, as Android delivers it. */
    private void answerPrompt() {
        // a person answers once the prompt shows: after the plugin's request has returned
        CountDownLatch requested = new CountDownLatch(1);
        activity.getBridge().execute(requested::countDown);
        try {
            requested.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
            String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, grantAtPrompt ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantAtPrompt) shadowOf(app).grantPermissions(names);
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(prompt.intent.getAction())) {
            if (dialogOk) shadowOf(adapter).setEnabled(true);
            shadowOf(activity).receiveResult(prompt.intent, dialogOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }
}
