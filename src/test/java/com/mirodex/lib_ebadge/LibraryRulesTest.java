/*
 * Checks the helpers that BLEManager's jobs rest on, each on its own under Robolectric:
 * BleImg21bpp's two-plane packing of a bitmap, IntentsDefined's code lookups and service-intent
 * builder, the Parcel round trip of EbadgeTag, and BleCommon's Bluetooth, file-path and hex
 * helpers. The tests share no state. The Bluetooth test sets the default adapter and the package
 * manager's BLE feature through Robolectric shadows. The file-path test registers its own Media
 * provider.
 */
package com.mirodex.lib_ebadge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import com.mirodex.inc_ebadge.IntentsDefined;
import com.mirodex.inc_ebadge.IntentsDefined.Action;
import com.mirodex.inc_ebadge.IntentsDefined.EbadgeTag;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the library's jobs rest on: page packing, the intents' lookups, BleCommon's helpers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void img2SinglebppPacksFourGrayLevelsAndPadsRowsWithOnes() {
        // Ten pixels a row pack into two bytes per plane with six padding bits, so two rows give
        // four bytes per plane and eight in all.
        Bitmap b = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        // Read off the planes asserted below, gray 255 gives bits 1,1, 160 gives 0,1, 100 gives
        // 1,0 and 0 gives 0,0, one bit per pixel in each plane.
        int[] grays = {255, 160, 100, 0, 255, 255, 255, 255, 255, 0};
        for (int x = 0; x < 10; x++) {
            b.setPixel(x, 0, Color.rgb(grays[x], grays[x], grays[x]));
            b.setPixel(x, 1, Color.BLACK);
        }
        BleImg21bpp img = new BleImg21bpp();
        byte[] packed = img.img2Singlebpp(b);
        // first plane: 1,0,1,0,1,1,1,1 | 1,0 + six padding ones; row two all black
        assertArrayEquals(new byte[] {(byte) 0xAF, (byte) 0xBF, 0x00, 0x3F}, img.getBlackArray());
        // second plane: 1,1,0,0,1,1,1,1 | 1,0 + padding
        assertArrayEquals(new byte[] {(byte) 0xCF, (byte) 0xBF, 0x00, 0x3F}, img.getWhiteArray());
        // The packed result is the first plane then the second; e.g. the first plane's second byte
        // is pixels 255 and 0 as bits 1,0 plus six ones, 10111111 = 0xBF, and the black row gives
        // 0x00 then 00111111 = 0x3F.
        assertEquals(8, packed.length);
        assertEquals("AFBF003FCFBF003F", BleImg21bpp.byteArrayToHexString(packed));
    }

    @Test
    public void intentsDefinedLookupsAndTheServiceIntent() {
        // Unknown values give null rather than throwing: 15 has no Status, while 70 is
        // Reconnected.
        assertNull(IntentsDefined.Status.getStatus(15));
        assertEquals(IntentsDefined.Status.Reconnected, IntentsDefined.Status.getStatus(70));
        assertNull(IntentsDefined.ErrorCode.getErrorCode(12345));
        // Every ErrorCode maps back to itself by its value, so the loop also fails if two codes
        // share a value.
        for (IntentsDefined.ErrorCode code : IntentsDefined.ErrorCode.values()) {
            assertEquals(code, IntentsDefined.ErrorCode.getErrorCode(code.getValue()));
        }
        // Response is not an action sent to the service, so the builder gives null with or without
        // a device; Scan is accepted and its MAC goes under the Device extra.
        assertNull(IntentsDefined.makeToServiceIntent(new Intent(), Action.Response));
        assertNull(IntentsDefined.makeToServiceIntent(new Intent(), Action.Response, "AA:BB"));
        Intent scan = IntentsDefined.makeToServiceIntent(new Intent(), Action.Scan, "AA:BB");
        assertEquals("Scan", scan.getAction());
        assertEquals("AA:BB", scan.getStringExtra(IntentsDefined.ExtraName.Device.toString()));
    }

    @Test
    public void ebadgeTagSurvivesAParcel() {
        Parcel out = Parcel.obtain();
        // Fields go in the order EbadgeTag's CREATOR reads them: a long, two strings, a long.
        out.writeLong(1);
        out.writeString("C0:4B:24:00:00:01");
        out.writeString("guid-1");
        out.writeLong(8000);
        // Rewinding to position 0 is needed before reading back what was written.
        out.setDataPosition(0);
        EbadgeTag tag = EbadgeTag.CREATOR.createFromParcel(out);
        Parcel again = Parcel.obtain();
        tag.writeToParcel(again, 0);
        // Byte-equal parcels show writeToParcel writes the same fields in the same order.
        assertArrayEquals(out.marshall(), again.marshall());
        Intent i = IntentsDefined.makeToServiceIntent(new Intent(), Action.Connect, tag);
        assertEquals(tag, i.getParcelableExtra(IntentsDefined.ExtraName.TagData.toString()));
    }

    @Test
    public void bleCommonAdapterStatesAndBondedDevices() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Robolectric reports no BLE feature until the shadow package manager declares it.
        assertFalse(BleCommon.bleHardwareAvailable(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(BleCommon.bleHardwareAvailable(app));
        // The default adapter starts disabled here; enableBluetooth turns it on and returns true.
        assertFalse(BleCommon.bleIsEnabled(app));
        assertTrue(BleCommon.enableBluetooth(app));
        assertTrue(BleCommon.bleIsEnabled(app));
        assertTrue(BleCommon.disableBluetooth(app));
        BluetoothDevice badge = adapter.getRemoteDevice("C0:4B:24:00:00:01");
        shadowOf(adapter).setBondedDevices(Collections.singleton(badge));
        // with Bluetooth off there are none to give, and the radio is left off
        assertNull(BleCommon.bleGetBondedDevice(app));
        assertFalse(adapter.isEnabled());
        // With the adapter on, the bonded set given above comes back, and makEbadgeDevByMac gives
        // the device for that address.
        shadowOf(adapter).setEnabled(true);
        assertEquals(Collections.singleton(badge), BleCommon.bleGetBondedDevice(app));
        assertEquals(badge, BleCommon.makEbadgeDevByMac(app, "C0:4B:24:00:00:01"));
    }

    /** A media store that knows one file. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row in the DATA column, whatever the URI, projection or
         * selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {"/storage/emulated/0/DCIM/page.png"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void getFilePathForFileAndContentUris() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("/sdcard/badge.zip", BleCommon.getFilePath(app, Uri.parse("file:///sdcard/badge.zip")));
        // A content URI whose authority has no registered provider gives null.
        assertNull(BleCommon.getFilePath(app, Uri.parse("content://nobody/files/1")));
        // Registers Media under the authority media.test, so the next content URI is resolved
        // through its query.
        Robolectric.setupContentProvider(Media.class, "media.test");
        assertEquals("/storage/emulated/0/DCIM/page.png",
                BleCommon.getFilePath(app, Uri.parse("content://media.test/images/7")));
        assertNull(BleCommon.getFilePath(app, Uri.parse("http://example.org/page.png")));
    }

    @Test
    public void byteToHexGivesTwoUppercaseDigits() {
        // Negative bytes are not sign-extended: 0xF3 and -1 give two digits, and 10 is padded to
        // 0A.
        assertEquals("F3", BleCommon.byteToHex((byte) 0xF3));
        assertEquals("FF", BleCommon.byteToHex((byte) -1));
        assertEquals("0A", BleCommon.byteToHex((byte) 10));
    }
}
