/*
 * Drives the GoBadge plugin through AppHost under Robolectric, posting each method with JSON
 * options and checking the JSON replies. The badge object from host.badges records what the plugin
 * wrote to it: account, expiry, check-out time and pages, and its clock. call waits for all
 * replies. post returns an id whose replies are collected later with replies or counted with
 * repliesSoFar. pump advances time.
 */
package com.cyrinia.plugins.gobadge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.cyrinia.reptrax.AppHost;
import com.cyrinia.reptrax.BadgeStandIn;
import com.mirodex.inc_ebadge.IntentsDefined;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each GoBadge plugin call posted as the web layer posts it, answered through the badge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoBadgePluginTest {
    /**
     * MAC is the address the test badge answers at, so connecting succeeds; nothing answers at
     * ABSENT, so a connect to it fails and a scan looking for it ends only by time.
     */
    static final String MAC = "C0:4B:24:00:00:01";
    static final String ABSENT = "C0:4B:24:00:00:09";

    AppHost host = new AppHost();
    BadgeStandIn badge;

    /**
     * Must run before badge is used; badge is the first badge the host provides.
     */
    private AppHost start() {
        host.start();
        badge = host.badges.get(0);
        return host;
    }

    /**
     * For calls that answer once: asserts exactly one reply, with the whole list as the failure
     * message.
     */
    private String reply(String method, String options) {
        List<String> replies = host.call(method, options);
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    /**
     * Every part must appear as a substring; the reply is shown when one is missing.
     */
    private static void assertHas(String reply, String... parts) {
        for (String part : parts) assertTrue(reply, reply.contains(part));
    }

    private void connect() {
        assertHas(reply("connect", "{\"deviceId\":\"" + MAC + "\"}"), "\"success\":true", "{\"status\":\"Connected\"}");
    }

    /**
     * Draws white pixels on the diagonal (x, x % height) over black so the image is not uniform,
     * and returns the PNG as Base64, the form the options carry.
     */
    private static String png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) image.setRGB(x, x % height, 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void scanListsTwelveCharacterBadgesAndCompletesWhenTheChosenOneIsSeen() {
        // Replies arrive as the scan progresses, each listing all badges seen. The last has
        // connectedTo set to MAC and isComplete true. A badge named GOBADGE-01, shorter than
        // twelve characters, must not be listed.
        List<String> replies = start().call("scan", "{\"deviceId\":\"" + MAC + "\"}");
        String last = replies.get(replies.size() - 1);
        assertTrue(replies.toString(), replies.size() >= 2);
        assertHas(replies.get(0), "{\"id\":\"" + MAC + "\",\"deviceName\":\"GOBADGE-0001\",\"deviceStatus\":\"Available\"}",
                "\"deviceName\":\"GOBADGE-0002\"");
        assertHas(last, "\"connectedTo\":\"" + MAC + "\"", "\"isComplete\":true");
        assertTrue(last, !last.contains("GOBADGE-01\""));
    }

    @Test
    public void scanCompletesAfterEightSecondsAndRefusesASecondScan() {
        // post returns while the scan is still running, so the second scan is refused as ongoing;
        // waiting for the first then spans at least 7000 ms of clock, and its last reply has an
        // empty connectedTo.
        String first = start().post("scan", "{\"deviceId\":\"" + ABSENT + "\"}");
        assertHas(reply("scan", "{}"), "\"success\":false", "Already ongoing device scan.");
        long before = SystemClock.uptimeMillis();
        List<String> replies = host.replies(first);
        assertTrue(SystemClock.uptimeMillis() - before >= 7000);
        assertHas(replies.get(replies.size() - 1), "\"connectedTo\":\"\"", "\"isComplete\":true", "GOBADGE-0002");
    }

    @Test
    public void scanWaitsForThePermissionPrompt() {
        // In the prompt state, requestBluetoothEnabled grants and a scan then completes; a
        // separate host with denied permissions refuses the scan with the permission message.
        host.permissions = "prompt";
        assertHas(start().call("requestBluetoothEnabled", "{}").get(0), "{\"permissions\":\"granted\"}");
        List<String> replies = host.call("scan", "{\"deviceId\":\"" + MAC + "\"}");
        assertHas(replies.get(replies.size() - 1), "\"isComplete\":true");

        AppHost refused = new AppHost();
        refused.permissions = "denied";
        assertHas(refused.start().call("scan", "{}").get(0), "\"success\":false",
                "Permission is required to scan and connect to your GoBadge");
    }

    @Test
    public void connectStatusAndDisconnect() {
        start();
        // Status is Disconnected both before the first connect and after disconnect.
        assertHas(reply("getConnectionStatus", "{}"), "{\"status\":\"Disconnected\"}");
        connect();
        assertHas(reply("getConnectionStatus", "{}"), "{\"status\":\"Connected\"}");
        assertHas(reply("disconnect", "{}"), "\"success\":true", "{\"status\":\"Disconnected\"}");
        assertHas(reply("getConnectionStatus", "{}"), "{\"status\":\"Disconnected\"}");
    }

    @Test
    public void reconnectAfterADisconnect() {
        start();
        connect();
        reply("disconnect", "{}");
        // retryCount is given as a string, and the reply reports Connected after the earlier
        // disconnect.
        assertHas(reply("reconnect", "{\"retryCount\":\"2\"}"), "\"success\":true", "{\"status\":\"Connected\"}");
    }

    @Test
    public void aBadgeThatDoesNotAnswerIsRejectedAndReconnectTriesThreeTimes() {
        start();
        assertHas(reply("connect", "{\"deviceId\":\"" + ABSENT + "\"}"), "\"success\":false", "Failed to connect");
        // A retryCount that is not a number still ends after three attempts, failing with
        // Disconnected.
        assertHas(reply("reconnect", "{\"retryCount\":\"many\"}"), "\"success\":false", "Disconnected");
        // the failed connect, then three tries
        assertEquals(4, shadowOf(host.adapter.getRemoteDevice(ABSENT)).getBluetoothGatts().size());
    }

    @Test
    public void anUnknownResponseFailsEachPendingCallOnce() {
        // The connect to ABSENT is posted and pumped for one second so it is still pending. A
        // Response carrying Read_failed and no CmdAction then fails it with the unknown-error
        // text. Pumping 40 s lets the connect's own failure arrive, which must not give a second
        // reply.
        String id = start().post("connect", "{\"deviceId\":\"" + ABSENT + "\"}");
        host.pump(1000);
        host.app.sendBroadcast(new Intent(IntentsDefined.Action.Response.toString())
                .putExtra(IntentsDefined.ExtraName.ErrorCode.toString(), IntentsDefined.ErrorCode.Read_failed.getValue()));
        assertHas(host.replies(id).get(0), "\"success\":false", "Unknown Error.  Connection closed");
        host.pump(40_000); // the connect fails later too: the call is not answered again
        assertEquals(1, host.repliesSoFar(id));
    }

    @Test
    public void getTimeReadsTheBadgeClock() {
        // Without a link the call fails with No connection. The expected time is badge.clock()
        // seconds in the default zone, with each "/" escaped as "\/" as it appears in the JSON
        // reply.
        assertHas(start().call("getTime", "{}").get(0), "\"success\":false", "No connection");
        connect();
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(badge.clock() * 1000));
        assertHas(reply("getTime", "{}"), "{\"deviceTime\":\"" + time.replace("/", "\\/") + "\"}");
    }

    @Test
    public void setAccountIdThenGetAccountId() {
        start();
        connect();
        // The account is empty at first, and a missing accountId is refused.
        assertHas(reply("getAccountId", "{}"), "{\"accountId\":\"\"}");
        assertHas(reply("setAccountId", "{}"), "\"success\":false", "Missing required parameter 'accountId'.");
        assertHas(reply("setAccountId", "{\"accountId\":\"ACCT-4711\"}"), "\"success\":true");
        assertEquals("ACCT-4711", badge.account);
        assertHas(reply("getAccountId", "{}"), "{\"accountId\":\"ACCT-4711\"}");
    }

    @Test
    public void setExpiredTimeReadsThreeDateForms() throws Exception {
        start();
        connect();
        // The +01:00 form and the Z form one second later give values one second apart. The
        // zone-less form is read in the default time zone, hence the comparison with a
        // SimpleDateFormat parse. Text that is not a date fails.
        assertHas(reply("setExpiredTime", "{\"expireAt\":\"2030-01-31T18:00:00+01:00\"}"), "\"success\":true");
        assertEquals(1896109200L, badge.expiry);
        assertHas(reply("setExpiredTime", "{\"expireAt\":\"2030-01-31T17:00:01Z\"}"), "\"success\":true");
        assertEquals(1896109201L, badge.expiry);
        assertHas(reply("setExpiredTime", "{\"expireAt\":\"2030/01/31 17:00:02\"}"), "\"success\":true");
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2030/01/31 17:00:02").getTime() / 1000, badge.expiry);
        assertHas(reply("setExpiredTime", "{}"), "\"success\":false", "Missing required parameter 'expireAt'.");
        assertHas(reply("setExpiredTime", "{\"expireAt\":\"next Tuesday\"}"), "\"success\":false");
    }

    @Test
    public void checkInAndCheckOutPages() throws Exception {
        start();
        connect();
        // A check-in image becomes both the stored check-in page and the shown page. A 480x280
        // image is refused. A check-out image without checkoutTime fails and leaves the same
        // check-in page object in place.
        assertHas(reply("setCheckedInImage", "{\"checkInImage\":\"" + png(280, 480) + "\"}"), "\"success\":true");
        assertNotNull(badge.checkInPage);
        assertArrayEquals(badge.checkInPage, badge.shownPage);
        assertHas(reply("setCheckOutImage", "{\"checkoutImage\":\"" + png(280, 480)
                + "\",\"checkoutTime\":\"2030-01-31T17:00:00Z\"}"), "\"success\":true");
        assertEquals(1896109200L, badge.checkOutTime);
        assertNotNull(badge.checkOutPage);
        assertHas(reply("setCheckedInImage", "{\"checkInImage\":\"" + png(480, 280) + "\"}"), "\"success\":false",
                "Image size unmatch, please check image resolution is (280x480)");
        assertHas(reply("setCheckOutImage", "{}"), "\"success\":false", "Missing required parameter 'checkoutImage'.");
        byte[] checkIn = badge.checkInPage;
        assertHas(reply("setCheckOutImage", "{\"checkoutImage\":\"" + png(280, 480) + "\"}"), "\"success\":false",
                "Missing required parameter 'checkoutTime'.");
        assertSame(checkIn, badge.checkInPage);
    }
}
