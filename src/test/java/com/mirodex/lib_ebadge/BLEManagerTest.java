/*
 * Drives a BLEManager bound to BleServiceImpl through each library call under Robolectric and
 * checks the broadcasts the service sends back. setUp builds the Android side with
 * AppHost.android(), registers a receiver that turns each Response, ReportStatus, ReportGetData
 * and ReportScanDevice intent into a short string in heard via describe, then starts the manager.
 * Tests issue calls and advance looper time with host.pump or await, which pumps until an expected
 * string appears. Assertions compare heard, or fields of the BadgeStandIn that took the writes.
 * Most tests first call connect(), which clears heard so later assertions see only the call under
 * test.
 */
package com.mirodex.lib_ebadge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.cyrinia.reptrax.AppHost;
import com.cyrinia.reptrax.BadgeStandIn;
import com.mirodex.inc_ebadge.IntentsDefined.Action;
import com.mirodex.inc_ebadge.IntentsDefined.DiscoveredDevice;
import com.mirodex.inc_ebadge.IntentsDefined.ErrorCode;
import com.mirodex.inc_ebadge.IntentsDefined.ExtraName;
import com.mirodex.inc_ebadge.IntentsDefined.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Every library call through BLEManager, bound to BleServiceImpl, against the badge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {
    /**
     * MAC is the first address in AppHost's default badge list, so it is in range when no badges
     * property is set; ABSENT is well formed but not in that list, so a link to it ends only
     * through BadgeRadio's 30 000 ms connect timeout.
     */
    static final String MAC = "C0:4B:24:00:00:01";
    static final String ABSENT = "C0:4B:24:00:00:09";
    AppHost host;
    BadgeStandIn badge;
    /**
     * JUnit builds a new test object for every test, so each test gets its own BLEManager and an
     * empty heard list.
     */
    BLEManager ble = new BLEManager();
    /**
     * Filled by the receiver as the main looper runs during host.pump, in the order the service
     * broadcast.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // android() sets up the adapter, permissions, badges in range and the bound BleServiceImpl
        // without starting MainActivity, so no web layer is involved; under the default list
        // badges.get(0) is the one at MAC.
        host = new AppHost().android();
        badge = host.badges.get(0);
        IntentFilter filter = new IntentFilter();
        // These four actions are the only ones describe can render; any other action would make
        // Action.valueOf throw.
        for (Action a : new Action[] {Action.Response, Action.ReportStatus, Action.ReportGetData, Action.ReportScanDevice}) {
            filter.addAction(a.toString());
        }
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(describe(intent));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // start binds to the service, and the 20 ms pump lets the bind complete on the main looper
        // before a test makes its first call.
        ble.start(host.app);
        host.pump(20);
    }

    @SuppressWarnings("unchecked")
    static String describe(Intent i) {
        // Given the filter in setUp, the default branch is reached only for ReportScanDevice,
        // whose extra is cast to a HashSet of DiscoveredDevice.
        switch (Action.valueOf(i.getAction())) {
            case Response:
                Object cmd = i.getSerializableExtra(ExtraName.CmdAction.toString());
                // A missing ErrorCode extra reads as -1 and an unknown code prints as null;
                // without a CmdAction extra there is no slash part, as in "Response
                // Retry_command_not_set".
                return "Response " + ErrorCode.getErrorCode(i.getIntExtra(ExtraName.ErrorCode.toString(), -1))
                        + (cmd == null ? "" : "/" + cmd);
            case ReportStatus:
                return "Status " + Status.getStatus(i.getIntExtra(ExtraName.Status.toString(), -1));
            case ReportGetData:
                return "Data " + i.getStringExtra(ExtraName.GetCmdAction.toString()) + "="
                        + i.getStringExtra(ExtraName.GetData.toString());
            default:
                // The TreeSet sorts entries so the string does not depend on HashSet order, e.g.
                // GOBADGE-0001@C0:4B:24:00:00:01/Connected comes before GOBADGE-0002.
                Set<String> seen = new TreeSet<>();
                for (DiscoveredDevice d : (HashSet<DiscoveredDevice>) i.getSerializableExtra(ExtraName.GetScanDevice.toString())) {
                    seen.add(d.deviceName + "@" + d.deviceMac + "/" + d.deviceStatus);
                }
                return "Scan " + seen;
        }
    }

    private void await(String event) {
        // Pumps in 20 ms steps for up to 60 000 ms of looper time, enough for BadgeRadio's 30 000
        // ms timeout; an older matching entry also satisfies it, so callers clear heard where an
        // event may repeat.
        for (int t = 0; t < 60_000 && !heard.contains(event); t += 20) host.pump(20);
        assertTrue(event + " in " + heard, heard.contains(event));
    }

    private void connect() {
        ble.setMac(MAC);
        ble.connect();
        await("Status Connected");
        // Clearing after Connected leaves heard holding only the broadcasts of the call under
        // test.
        heard.clear();
    }

    private static Bitmap page(int width, int height) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // Draws a black diagonal on white; y is x % height so a wide page stays in bounds, e.g.
        // 480×280 puts x = 300 at y = 20.
        for (int x = 0; x < width; x++) page.setPixel(x, x % height, Color.BLACK);
        return page;
    }

    @Test
    public void scanReportsEveryBadgeSeenAndStops() {
        // Bonding badge 1 makes the scan report it as Paired, while badge 0 is Connected after
        // connect() and badge 2 only Available.
        shadowOf(host.adapter).setBondedDevices(Collections.singleton(host.adapter.getRemoteDevice(host.badges.get(1).address)));
        connect();
        ble.scan();
        host.pump(300);
        // Only the latest report is checked, as more than one may arrive within the 300 ms.
        assertEquals("Scan [GOBADGE-0001@C0:4B:24:00:00:01/Connected, GOBADGE-0002@C0:4B:24:00:00:02/Paired, "
                + "GOBADGE-01@C0:4B:24:00:00:03/Available]", heard.get(heard.size() - 1));
        ble.stopScan();
        host.pump(20);
        // heard is cleared only after stopScan has had 20 ms to act, so the following second of
        // silence shows no report comes after the stop.
        heard.clear();
        host.pump(1000);
        assertEquals(List.of(), heard);
    }

    @Test
    public void connectReportsConnectedAndTheStatusNamesIt() {
        ble.setMac(MAC);
        ble.connect();
        await("Status Connected");
        host.pump(2000); // services are discovered and set up once: ready once
        assertEquals(List.of("Status Connecting", "Status Connected"), heard);
        // getConnectionStatus gives the status name as text, the same name the broadcast carried.
        assertEquals("Connected", ble.getConnectionStatus());
    }

    @Test
    public void connectFailsForABadgeOutOfRangeOrNoBadge() {
        ble.setMac(ABSENT);
        ble.connect();
        await("Response Connect_failed/Connect");
        // A string that is not a MAC fails at once with Device_not_found, unlike ABSENT, which is
        // tried and times out as Connect_failed.
        ble.setMac("not a mac");
        ble.connect();
        await("Response Device_not_found/Connect");
    }

    @Test
    public void disconnectEndsTheLink() {
        connect();
        ble.disconnect();
        await("Status Disconnected");
        assertEquals("Disconnected", ble.getConnectionStatus());
        // Once disconnected, a command gets a No_Connection response tagged with its own action,
        // here GetTime.
        ble.getTime();
        await("Response No_Connection/GetTime");
    }

    @Test
    public void reConnectAndReTry() {
        // With no earlier command, reTry has nothing to repeat and its response carries no
        // CmdAction.
        ble.reTry();
        await("Response Retry_command_not_set");
        connect();
        ble.disconnect();
        await("Status Disconnected");
        heard.clear();
        // From Disconnected, reconnecting yields the reconnect statuses wrapped around the plain
        // connect statuses, in the order asserted below.
        ble.reConnect(2);
        await("Status Connected");
        assertEquals(List.of("Status Reconnecting", "Status Connecting", "Status Reconnected", "Status Connected"), heard);
        heard.clear();
        ble.refresh();
        await("Response Refresh_success/SetRefresh");
        // reTry repeats the last command, SetRefresh; heard was not cleared after the first
        // refresh, so both responses are listed.
        ble.reTry();
        host.pump(200);
        assertEquals(List.of("Response Refresh_success/SetRefresh", "Response Refresh_success/SetRefresh"), heard);
    }

    @Test
    public void reConnectGivesUpAfterItsTriesAndCanBeCancelled() {
        ble.setMac(ABSENT);
        ble.reConnect(1);
        await("Response Reconnect_device_fail/ReConnect");
        heard.clear();
        ble.reConnect(3);
        // Cancelling after 100 ms, well before the first 30 s timeout, gives Cancel_reconnect and
        // a ReconnectStop status.
        host.pump(100);
        ble.cancelReconnecting();
        await("Response Cancel_reconnect/ReConnect");
        assertTrue(heard.toString(), heard.contains("Status ReconnectStop"));
    }

    @Test
    public void sendImageGivesTheBadgeThePackedPlanes() {
        connect();
        Bitmap page = page(280, 480);
        ble.sendImage(page, false, 0);
        await("Response Send_success/ChangeImage");
        // checkInPage holds what the badge received for a page sent with false; it must equal
        // BleImg21bpp's own packing of that bitmap.
        assertArrayEquals(new BleImg21bpp().img2Singlebpp(page), badge.checkInPage);
        // The same size turned, 480×280, is refused with Image_Size_unmatch.
        ble.sendImage(page(480, 280), false, 0);
        await("Response Image_Size_unmatch/ChangeImage");
    }

    @Test
    public void sendPreload() {
        connect();
        byte[] sentences = "Welcome|Gate 12".getBytes(StandardCharsets.UTF_8);
        ble.sendPreload(sentences);
        await("Response Send_preload_success/SendPreloadImage");
        assertArrayEquals(sentences, badge.preload);
    }

    @Test
    public void setDeviceTimeThenGetTime() {
        connect();
        ble.setDeviceTime(1_700_000_000L);
        await("Response Set_time_success/SetDeviceTime");
        ble.getTime();
        await("Data GetTime=1700000000");
    }

    @Test
    public void expiredTimeBlanksThePageOnRefresh() {
        connect();
        badge.shownPage = badge.checkInPage = new byte[] {1};
        // The expiry of 1002 is two seconds after the device time of 1000; pumping 3000 ms passes
        // it before the refresh.
        ble.setDeviceTime(1000);
        ble.setExpiredTIme(1002);
        await("Response Set_expired_time_success/SetExpiredTime");
        assertEquals(1002, badge.expiry);
        host.pump(3000);
        ble.refresh();
        await("Response Refresh_success/SetRefresh");
        assertNull(badge.shownPage);
    }

    @Test
    public void getStatusAfterACheckInAndACheckOutPage() {
        connect();
        ble.sendImage(page(280, 480), false, 0);
        await("Response Send_success/ChangeImage");
        ble.getStatus();
        // After a page sent with false the status reads 10; after one sent with true it reads 01.
        await("Data GetStatus=10");
        heard.clear();
        ble.sendImage(page(280, 480), true, 0);
        await("Response Send_success/ChangeImage");
        ble.getStatus();
        await("Data GetStatus=01");
        assertTrue(heard.contains("Response Get_status_success/GetStatus"));
    }

    @Test
    public void setAccountThenGetAccount() {
        connect();
        ble.setAccount("ACCT-4711");
        await("Response Set_account_success/SetAccount");
        ble.getAccount();
        await("Data GetAccount=ACCT-4711");
    }

    @Test
    public void setRemoveLinkKeyThenGetIt() {
        connect();
        ble.setRemoveLinkKey(true);
        await("Response Set_link_key_success/SetLinkKey");
        ble.getRemoveLinkKeyStatus();
        await("Data GetLinkKey=1");
    }

    @Test
    public void getBatteryAndFirmwareVersion() {
        connect();
        // The level is set on the badge directly, and GetBattery reports it as the text 42.
        badge.batteryLevel = 42;
        ble.getBattery();
        await("Data GetBattery=42");
        ble.getFirmwareVersion();
        await("Data CheckFWVersion=2.4.1");
    }

    @Test
    public void pollUntilTimeUpRefusesASecondAndCancels() {
        connect();
        // The first poll asks for three reads 1000 ms apart; a second poll made 100 ms later is
        // refused once with Polling_is_running, and the first ends with Polling_is_timeup after
        // exactly three GetStatus=00 reports.
        ble.poll(3, 1000);
        host.pump(100);
        ble.poll(1, 1000);
        await("Response Polling_is_timeup/GetStatus");
        host.pump(100);
        assertEquals(1, Collections.frequency(heard, "Response Polling_is_running/GetStatus"));
        assertEquals(3, Collections.frequency(heard, "Data GetStatus=00"));
        heard.clear();
        ble.poll(5, 1000);
        host.pump(1500);
        // Of five reads asked for, one arrives in the 1500 ms before cancelling and none in the
        // 5000 ms after, which also brings Polling_Is_Stop.
        ble.cancelPolling();
        host.pump(5000);
        assertEquals(1, Collections.frequency(heard, "Data GetStatus=00"));
        assertTrue(heard.contains("Response Polling_Is_Stop/GetStatus"));
    }

    @Test
    public void stopEndsTheServiceAndItsLink() {
        connect();
        ble.stop();
        // isStoppedBySelf shows stop() reached stopSelf on the bound service.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        host.service.onDestroy(); // as Android does once the service is stopped and unbound
        await("Status Disconnected");
    }

    @Test
    public void upgradeStartsFromTheChosenBadge() {
        Uri image = Uri.parse("file:///sdcard/badge-firmware.zip");
        // With no MAC set, upgrade gives null; once set, the returned object's deviceAddress
        // field, read by reflection, is that MAC.
        assertNull(ble.upgrade(image));
        ble.setMac(MAC);
        assertEquals(MAC, ReflectionHelpers.getField(ble.upgrade(image), "deviceAddress"));
    }
}
