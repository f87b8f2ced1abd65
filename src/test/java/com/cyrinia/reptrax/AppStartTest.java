/*
 * Starts the app through AppHost under Robolectric and checks that the GoBadge plugin is loaded
 * and that its receiver follows the activity lifecycle. The other tests cover the plugin's
 * Bluetooth calls that answer without a badge: echoing a paired badge, reporting and enabling the
 * adapter, and the permission request, granted or refused.
 */
package com.cyrinia.reptrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyrinia.plugins.gobadge.GoBadgePlugin;
import com.mirodex.inc_ebadge.IntentsDefined;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Asserts exactly one reply, with the whole list as the failure message.
     */
    private static String reply(AppHost host, String method, String options) {
        List<String> replies = host.call(method, options);
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    /**
     * Counts receivers whose filter includes the ReportStatus action, taken as GoBadge's status
     * receivers.
     */
    private static long goBadgeReceivers(AppHost host) {
        return shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(IntentsDefined.Action.ReportStatus.toString())).count();
    }

    @Test
    public void startsWithGoBadgeAndFollowsResumeAndStop() {
        AppHost host = new AppHost().start();
        assertTrue(host.activity.getBridge().getPlugin("GoBadge").getInstance() instanceof GoBadgePlugin);
        // resume: GoBadge starts BLEManager, which binds BleServiceImpl, and registers its receiver
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals(1, goBadgeReceivers(host));
        // a prompt pauses and resumes the activity: still one receiver, so each broadcast comes once
        host.controller.pause().resume();
        assertEquals(1, goBadgeReceivers(host));
        // Stopping the activity unregisters the receiver, so none is left.
        host.controller.pause().stop();
        assertEquals(0, goBadgeReceivers(host));
    }

    @Test
    public void findPairedBadgeEchoes() {
        // The id and deviceName options come back unchanged as data.
        String r = reply(new AppHost().start(), "findPairedBadge", "{\"id\":\"AA:BB\",\"deviceName\":\"Badge\"}");
        assertTrue(r, r.contains("\"success\":true,\"data\":{\"id\":\"AA:BB\",\"deviceName\":\"Badge\"}"));
    }

    @Test
    public void checkBluetoothFeatureFollowsTheAdapter() {
        AppHost host = new AppHost().start();
        // Each call reads the adapter's current state, so disabling it changes the next answer.
        assertTrue(reply(host, "checkBluetoothFeature", "{}").contains("{\"bluetoothFeatureEnabled\":true}"));
        shadowOf(host.adapter).setEnabled(false);
        assertTrue(reply(host, "checkBluetoothFeature", "{}").contains("{\"bluetoothFeatureEnabled\":false}"));
    }

    @Test
    public void enableBluetoothFeatureAnswersAtOnceOrAfterTheDialog() {
        AppHost host = new AppHost().start();
        // An enabled adapter answers true at once. A disabled one is enabled when the dialog is
        // accepted. When the dialog is refused (dialogOk false), the call still succeeds but
        // reports false.
        assertTrue(reply(host, "enableBluetoothFeature", "{}").contains("{\"bluetoothFeatureEnabled\":true}"));

        shadowOf(host.adapter).setEnabled(false);
        String ok = reply(host, "enableBluetoothFeature", "{}");
        assertTrue(ok, ok.contains("{\"bluetoothFeatureEnabled\":true}"));
        assertTrue(host.adapter.isEnabled());

        shadowOf(host.adapter).setEnabled(false);
        host.dialogOk = false;
        String cancelled = reply(host, "enableBluetoothFeature", "{}");
        assertTrue(cancelled, cancelled.contains("\"success\":true,\"data\":{\"bluetoothFeatureEnabled\":false}"));
    }

    @Test
    public void requestBluetoothEnabledAnswersTheGrant() {
        String r = reply(new AppHost().start(), "requestBluetoothEnabled", "{}");
        assertTrue(r, r.contains("{\"permissions\":\"granted\"}"));
    }

    @Test
    public void requestBluetoothEnabledRejectsWhenThePromptIsRefused() {
        AppHost host = new AppHost();
        host.permissions = "denied";
        // With permissions denied, the call fails with the sync permission message instead of a
        // grant.
        String r = reply(host.start(), "requestBluetoothEnabled", "{}");
        assertTrue(r, r.contains("\"success\":false") && r.contains("Permission is required to take sync to GoBadge"));
    }
}
