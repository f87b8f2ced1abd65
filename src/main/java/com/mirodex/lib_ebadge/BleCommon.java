/*
 * Static Bluetooth and file helpers. Each public adapter helper resolves the BluetoothManager and
 * its adapter from a context, throws IllegalArgumentException for a null context, and returns
 * false (null for bonded devices) when the manager or adapter is missing. getFilePath turns
 * document, content and file URIs into a filesystem path, giving null when it cannot. byteToHex
 * and getDefaultAppFolder are independent formatting and path helpers.
 */
package com.mirodex.lib_ebadge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.Set;

public class BleCommon {
    private static final String TAG = BleCommon.class.getSimpleName();

    /**
     * The adapter is fetched only to confirm it exists; the final answer comes from the BLE system
     * feature flag.
     */
    public static boolean bleHardwareAvailable(Context c) {
        BluetoothManager bm;
        BluetoothAdapter ba;

        if(c == null) {
            throw new IllegalArgumentException("invalid argument : context.");
        }
        if((bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            return false;
        }

        if((ba = bm.getAdapter()) == null) {
            return false;
        }

        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns the adapter's own result from enable(), so false can also mean the platform refused
     * the request.
     */
    public static boolean enableBluetooth(Context c) {
        BluetoothManager bm;
        BluetoothAdapter ba;

        if(c == null) {
            throw new IllegalArgumentException("invalid argument : context.");
        }
        if((bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            return false;
        }

        if((ba = bm.getAdapter()) == null) {
            return false;
        }

        return ba.enable();
    }

    public static boolean disableBluetooth(Context c) {
        BluetoothManager bm;
        BluetoothAdapter ba;

        if(c == null) {
            throw new IllegalArgumentException("invalid argument : context.");
        }
        if((bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            return false;
        }

        if((ba = bm.getAdapter()) == null) {
            return false;
        }

        return ba.disable();
    }

    /**
     * True only when a manager, an adapter and the BLE feature all exist and the radio is on.
     */
    public static boolean bleIsEnabled(Context c) {
        BluetoothManager bm;
        BluetoothAdapter ba;

        if(c == null) {
            throw new IllegalArgumentException("invalid argument : context.");
        }
        if((bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            return false;
        }

        if((ba = bm.getAdapter()) == null) {
            return false;
        }

        if(!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        return ba.isEnabled();
    }

    public static Set<BluetoothDevice> bleGetBondedDevice(Context c) {
        BluetoothManager bm;
        BluetoothAdapter ba;

        if(c == null) {
            throw new IllegalArgumentException("invalid argument : context.");
        }
        if((bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            return null;
        }

        if((ba = bm.getAdapter()) == null) {
            return null;
        }

        // Returns null while Bluetooth is off; the radio is left as it is.
        if(!ba.isEnabled()) {
            Log.d(TAG, "BleGetBondedTagDevice() - failed due to bluetooth not enable !");
            return null;
        }

        return ba.getBondedDevices();
    }

    /**
     * Package-private and unchecked: unlike the public helpers, a null context, manager or adapter
     * is not guarded here.
     */
    static BluetoothDevice makEbadgeDevByMac(Context c, String mac) {
        BluetoothManager bm;
        BluetoothAdapter ba;

        bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
        return ba.getRemoteDevice(mac);
    }

    /**
     * Document URIs are first rewritten to a content URI or answered directly. Content URIs are
     * then queried for their DATA column, file URIs return their path, and every other case
     * returns null.
     */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs are resolved to a content or file URI first
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Document ids take the form volume:relative, e.g. primary:Download/a.zip gives
                // the external storage root plus /Download/a.zip. The volume part is ignored.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf throws NumberFormatException for a non-numeric id. That is outside
                // the try below, so it reaches the caller.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The prefix selects the media collection. An unknown type keeps the document URI
                // but still adds the _id selection.
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {android.provider.MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            // Any failure in the query, including a null cursor, is caught and falls through to
            // return null.
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String byteToHex(byte b) {
        String ret = "";
        String hex = "0123456789ABCDEF";
        // Masking with 0x0f undoes sign extension. For (byte)0xA5, b>>4 is -6, and masking leaves
        // 10, which gives A; b&0x0f is 5, so the result is A5.
        ret += hex.charAt((b>>4)&0x0f);
        ret += hex.charAt(b&0x0f);
        return ret;
    }

    /**
     * Returns the app-specific external files directory. A null context is logged and answered
     * with null.
     */
    public static String getDefaultAppFolder(Context context) {
        // -- checks
        if(context == null) {
            Log.e(TAG, "getDefaultAppFolder() - error parameter !");
            return null;
        }

        // -- return full path
        return context.getExternalFilesDir(null).getPath();
    }
}
