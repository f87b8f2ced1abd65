/*
 * Wraps a Bluetooth LE badge manager behind callback-style methods, so a host can scan for,
 * connect to and drive a single badge. Each command method stores its callback in savedCalls under
 * the action's name and issues the request to bluetoothManager; the answer arrives later as a
 * broadcast. EbadgeBroadcastReceiver turns each broadcast into an integer message code posted to
 * EbadgeHandler, which finds the waiting callback, removes it and answers it. Scans use a separate
 * currentScan slot, the reported device set and an eight-second timer. The host must forward
 * lifecycle calls so the receiver is registered between start and stop and the manager is released
 * on destroy.
 */
package com.cyrinia.plugins.gobadge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyrinia.plugins.gobadge.Badge.BadgeInfoObject;
import com.mirodex.inc_ebadge.IntentsDefined;
import com.mirodex.inc_ebadge.IntentsDefined.Action;
import com.mirodex.inc_ebadge.IntentsDefined.DiscoveredDevice;
import com.mirodex.inc_ebadge.IntentsDefined.ErrorCode;
import com.mirodex.inc_ebadge.IntentsDefined.ExtraName;
import com.mirodex.lib_ebadge.BLEManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoBadge {

    /**
     * Internal message codes passed from the receiver to EbadgeHandler through obtainMessage; the
     * handler matches them by value in one if/else chain, so every code must stay distinct from
     * all others in this class, including MSG_check_connection_state further down.
     */
    static final int MSG_bleScanDevice = 0;
    static final int MSG_blePaired = 1;
    static final int MSG_bleScanning = 2;
    static final int MSG_bleConnecting = 3;
    static final int MSG_bleConnected = 4;
    static final int MSG_bleDisconnecting = 5;
    static final int MSG_bleDisconnected = 6;
    static final int MSG_bleReconnecting = 7;
    static final int MSG_bleReconnected = 8;
    static final int MSG_bleReconnectStop = 9;
    static final int MSG_connect_failed = 12;
    static final int MSG_bleGetData = 13;
    static final int MSG_reconnect_device_fail = 17;
    static final int MSG_cancel_reconnect = 18;
    static final int MSG_ble_state_on = 20;
    static final int MSG_ble_state_off = 21;
    static final int MSG_send_image_success = 28;
    static final int MSG_send_accound_id_success = 29;
    static final int MSG_refresh_success = 30;
    static final int MSG_set_account_success = 31;
    static final int MSG_get_account_success = 32;
    static final int MSG_set_link_key_success = 33;
    static final int MSG_get_link_key_success = 34;
    static final int MSG_set_time_success = 35;
    static final int MSG_set_mtu_size_success = 36;
    static final int MSG_get_time_success = 37;
    static final int MSG_get_status_success = 38;
    static final int MSG_set_expired_time_success = 39;
    static final int MSG_set_account_fail = 56;
    static final int MSG_get_account_fail = 57;
    static final int MSG_battery_is_charging = 71;
    static final int MSG_battery_is_critical_low = 72;

    /**
     * Codes for error and status reports; they share the same value space as the codes above and
     * are compared in the same handler chain, so a new code must not reuse any existing number.
     */
    static final int MSG_device_not_found = 15;
    static final int MSG_unknow_error = 11;
    static final int MSG_bleNoConnection = 16;
    static final int MSG_retry_command_not_set = 19;
    static final int MSG_device_power_off = 70;
    static final int MSG_polling_is_running = 74;
    static final int MSG_polling_is_timeup = 75;
    static final int MSG_polling_is_stop = 76;
    static final int MSG_bonding_has_been_cleared = 40;
    static final int MSG_image_size_unmatch = 49;
    static final int MSG_send_image_fail = 50;
    static final int MSG_send_refresh_fail = 51;
    static final int MSG_send_get_time_fail = 52;
    static final int MSG_send_expired_time_fail = 53;
    static final int MSG_get_status_fail = 54;
    static final int MSG_set_link_key_fail = 58;
    static final int MSG_get_link_key_fail = 60;
    static final int MSG_set_device_time_fail = 59;
    static final int MSG_set_preload_fail = 61;

    private static final String TAG = "GoBadge";
    /**
     * Filled once by load() and read only by getDevice; it is null when the platform reports no
     * Bluetooth adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced as a whole object by every ReportScanDevice broadcast rather than merged. It starts
     * empty, so getNearbyDeviceList returns an empty list until the first scan report arrives.
     */
    private HashSet<DiscoveredDevice> mBLEDeviceSet = new HashSet<>();
    /**
     * Set only through setMac. While it is null or empty, setGen2Mac skips the manager,
     * handleOnResume posts no connection check, getDeviceByMac matches nothing and
     * _getConnectionStatus reports "Disconnected".
     */
    private String deviceMac;
    private Context context;
    static final int MSG_check_connection_state = 80;
    /**
     * One pending callback per action name. A second call for the same action before the first is
     * answered replaces the stored callback, and the earlier one receives no answer. Entries are
     * removed as they are answered, or all at once by MSG_unknow_error.
     */
    private Map<String, GoBadgeResultCallback> savedCalls = new HashMap<>();
    /**
     * The single scan in progress. A non-null value blocks new scans, and it is set back to null
     * either when the stored MAC is seen in a scan report or when the eight-second timer fires,
     * whichever comes first.
     */
    private GoBadgeScanResultCallback currentScan = null;

    /**
     * Created lazily by startBleManager and set back to null only in handleOnDestroy. Several
     * command methods (getTime, getAccountId, setAccountId, setExpiredTime, sendImage) call it
     * directly, so one of the starting methods must have run first.
     */
    private BLEManager bluetoothManager;

    /**
     * Handler() without a Looper argument binds to the Looper of the thread that runs this
     * initializer, so GoBadge must be constructed on a thread that has one, normally the main
     * thread. All callback answers are then delivered on that thread.
     */
    EbadgeHandler mH = new EbadgeHandler();
    EbadgeBroadcastReceiver mBR = new EbadgeBroadcastReceiver();

    /**
     * Holds the last raw integer from a ReportStatus broadcast. It starts at unknown (-10), so
     * _getConnectionStatus reports "Disconnected" until a report equal to bleConnected (30)
     * arrives.
     */
    private int connectStatus = connectionStatus.unknown.getId();
    private static final int BLE_BOUND_SERVICE_CONNECTED = 1;
    private static final int BLE_BOUND_SERVICE_CONNECTED_FROM_RESUME = 800;
    /**
     * Request codes passed with the permission and enable-Bluetooth requests, so the host activity
     * can recognise which result in its result callbacks comes from this class.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    private static final int BLUETOOTH_ENABLE_REQUEST_CODE = 300;

    /**
     * The ids mirror the integer statuses carried by ReportStatus broadcasts. onReceive compares
     * the raw extra against getId(), so changing an id here stops that status from being
     * recognised.
     */
    private enum connectionStatus
    {
        unknown(-10),
        blePaired(0),
        bleScanning(10),
        bleConnecting(20),
        bleConnected(30),
        bleDisconnecting(40),
        bleDisconnected(50),
        bleReconnecting(60),
        bleReconnected(70),
        bleReconnectStop(80);

        private int id;
        connectionStatus(int id) {
            this.id = id;
        }
        int getId() {
            return this.id;
        }
    }

    /**
     * Build object from context, so we can access resources and such.
     * @param context
     */
    public GoBadge(Context context) {

        // Only the context and the adapter are captured here. No BLE manager is created and the
        // receiver is not registered until handleOnStart, handleOnResume, scan, connect or
        // reconnect runs.
        Log.d(TAG, "Constructor GoBadge Class triggered");
        this.context = context;

        this.load();
    }

    /**
     * Stuff to do when app moving to OnStart
     */
    public void handleOnStart() {
        // Initialize BLE manager service if required
        startBleManager();

        // BroadcastReceiver register
        mBR.register(context);
    }

    /**
     * Stuff to do when app moving to OnResume
     */
    public void handleOnResume() {
        Log.d(TAG, "handleOnResume");
        // Initialize BLE manager service if required
        startBleManager();

        // Pushes the stored MAC into the manager again on every resume, because the manager may
        // have been recreated since the last setMac. Nothing is sent when the manager is null or
        // no MAC is stored.
        setGen2Mac(this.deviceMac);

        // The check message is posted only when a device has been chosen. The handler only logs it
        // after the 1000 ms delay.
        if (this.deviceMac != null && !this.deviceMac.equals("")) {
            // Trigger message to check connection after 1 second
            mH.sendMessageDelayed(mH.obtainMessage(MSG_check_connection_state), 1000);
        }

        // BroadcastReceiver register
        mBR.register(context);
    }

    /**
     * Stuff to do when app moving to OnPause
     */
    public void handleOnPause() {


    }

    /**
     * Stuff to do when app moving to OnStop
     */
    public void handleOnStop() {
        // Stops broadcast delivery while the app is stopped. Results that arrive during that time
        // are not seen, so their stored callbacks stay in savedCalls until a later message for the
        // same action.
        Log.d(TAG, "handleOnStop");
        // BroadcastReceiver unRegister
        mBR.unRegister(context);
    }

    /**
     * Stuff to do when app moving to OnDestroy
     */
    public void handleOnDestroy() {
        Log.d(TAG, "onDestroy: ");
        // The device is disconnected before the manager is stopped, so the disconnect request is
        // issued while the manager is still running.
        if (bluetoothManager != null) {
            // We no longer need to be connected to the device, so kill things off
            bluetoothManager.disconnect();
            bluetoothManager.stop();
        }
        // Clearing the field lets the next startBleManager build a fresh manager. unRegister is
        // guarded by a flag, so it is harmless when handleOnStop has already unregistered the
        // receiver.
        bluetoothManager = null;
        mBR.unRegister(context);

    }

    /**
     * Actual setup on plugin
     */
    private void load() {
        // Define bluetooth things
        Log.d(TAG, "Load triggered");
        // getDefaultAdapter returns null on hardware without Bluetooth; getDevice uses this field
        // without a null check.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Trigger BLE device scan ...
     * Search for all devices, stop scanning once the device with the MAC we are using is found
     *
     * @param device
     * @param callback
     */
    public void scan(String device, GoBadgeScanResultCallback callback) {

        // The device argument is only logged. Matching uses the deviceMac field, so setMac must be
        // called before scan for a scan to end early on a match.
        Log.i(TAG, "test scan: " + device);
        // Only one scan may run at a time. The second caller gets an error, and the first caller's
        // callback is left in place.
        if (currentScan != null) {
            callback.error("Already ongoing device scan.");
            return;
        }
        currentScan = callback;

        startBleManager();

        // Results are not returned here. Each ReportScanDevice broadcast leads to
        // MSG_bleScanDevice, which calls success on currentScan with the badges found so far, so a
        // caller can receive several success calls before complete.
        bluetoothManager.scan();

        // Stop scan current scan after 8 seconds
        new Handler().postDelayed(new Runnable() {
            // Runs 8 * 1000 = 8000 ms after scan() on the Looper of the calling thread; the scan
            // is stopped whether or not a match was found.
            public void run() {
                // handleOnDestroy may have dropped the manager in the meantime.
                if (bluetoothManager != null) {
                    bluetoothManager.stopScan();
                }
                if (currentScan != null) {
                    // Make temporary copy, then set currentScan to null
                    // last response from scan can be delayed and after it goes we don't want to do stuff
                    GoBadgeScanResultCallback temp = currentScan;
                    currentScan = null;
                    // A null list with an empty MAC signals that the scan timed out, unlike the
                    // match path in MSG_bleScanDevice, which passes the device list and deviceMac.
                    temp.complete(null, "");
                }
            }
        }, 8 * 1000);
    }

    /**
     * Try to connect to the device with the stored MAC
     * @param device - only checked for null
     * @param callback - result callback
     */
    public void connect(String device, GoBadgeResultCallback callback) {

        // Save our callBack
        savedCalls.put(Action.Connect.toString(), callback);

        // Initialize BLE manager service if required
        startBleManager();

        // If a device is given, set the stored mac address in BLE manager
        if (device != null) {
            // Only whether device is null matters here. The MAC handed to the manager is the one
            // stored by setMac, and when device is null the manager keeps whatever MAC it had
            // before.
            Log.d(TAG, "Connect - but no mac set, so setting");
            this.setGen2Mac(this.deviceMac);
        }

        // The outcome is reported through the Connect entry in savedCalls: success on
        // MSG_bleConnected, and error on MSG_connect_failed.
        connectBluetoothManagerService();
    }

    /**
     * Try to reconnect device
     * @param retry - How many times to retry connection before failure
     * @param callback - result callback
     */
    public void reconnect(int retry, GoBadgeResultCallback callback) {

        // Save our callBack
        savedCalls.put("Reconnect", callback);

        // Initialize BLE manager service if required
        startBleManager();

        // If the manager exists, retry is passed on unchanged. The stored callback is answered on
        // MSG_bleConnected or MSG_bleReconnected (success) and on MSG_reconnect_device_fail or
        // MSG_cancel_reconnect (error).
        if (bluetoothManager != null) {

            bluetoothManager.reConnect(retry);
        }
    }

    /**
     * Get current connection status of BLE
     * @return - Human readable text of connection status
     */
    public String getConnectionStatus() {

        // Returns immediately from cached state and does not query the badge unless the last
        // report said connected.
        return _getConnectionStatus();
    }

    /**
     * Try to disconnect device
     * @param callback - result callback
     */
    public void disconnect(GoBadgeResultCallback callback) {

        // Save our callBack
        savedCalls.put("Disconnect", callback);

        // The callback is answered on MSG_bleDisconnected, after the manager is told to refresh.
        // If the manager is null, no disconnect is issued and the callback stays pending.
        disconnectBluetoothManagerService();
    }

    /**
     * Get date and time from device
     * @param callback - result callback
     */
    public void getTime(GoBadgeResultCallback callback) {
        // Save our callBack
        savedCalls.put(IntentsDefined.Action.GetTime.toString(), callback);
        // Data is returned via a broadcast
        bluetoothManager.getTime();
        // Only the request has been sent at this point. The badge's answer comes back through
        // ReportGetData, and the handler's GetTime branch converts the seconds value and calls
        // success on the stored callback.
        Log.d(TAG, "getTime called");
    }

    /**
     * Get accountId from device
     * @param callback - result callback
     */
    public void getAccountId(GoBadgeResultCallback callback) {
        // Save our callBack
        savedCalls.put(IntentsDefined.Action.GetAccount.toString(), callback);
        // Data is returned via a broadcast
        bluetoothManager.getAccount();
    }

    /**
     * Set account Id
     * @param account - text string for account
     * @param callback - result callback
     */
    public void setAccountId(String account, GoBadgeResultCallback callback) {
        // Save our callBack
        savedCalls.put(IntentsDefined.Action.SetAccount.toString(), callback);
        // Result is returned via a broadcast
        bluetoothManager.setAccount(account);
    }

    /**
     * Set expired time to blank page
     * @param expiredTime - java Date object for when badge should revert to blank splash page
     * @param callback - result callback
     */
    public void setExpiredTime(Date expiredTime, GoBadgeResultCallback callback) {

        // Save our callBack
        savedCalls.put(IntentsDefined.Action.SetExpiredTime.toString(), callback);
        // Result is returned via a broadcast
        bluetoothManager.setExpiredTIme(expiredTime.getTime() / 1000);

        // Milliseconds are turned into whole seconds by integer division, e.g. 90,500 ms becomes
        // 90. The comparison below only logs when the expiry time is already in the past; no
        // refresh is sent from here.
        if (new Date().after(expiredTime)) {
            Log.d(TAG, "Should have sent Refresh but not ...");
        }
    }

    /**
     * Send image to device
     * @param imageData - byte array with a Bitmap image in it
     * @param expiredTime - java Date object for check out time, null for check in page
     * @param callback - result callback
     */
    public void sendImage(byte[] imageData, Date expiredTime, GoBadgeResultCallback callback) {

        // Turn bytes into a bitmap

        Bitmap img = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        // Save our callBack
        savedCalls.put(IntentsDefined.Action.ChangeImage.toString(), callback);

        // Check if this is checkout image
        if (expiredTime == null) {
            // decodeByteArray returns null when the bytes are not a decodable image, and that null
            // is passed on to the manager. The callback is stored before the thread starts, so a
            // fast result broadcast still finds it.
            Log.d(TAG, "send checkin page");
            // Send Image
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The transfer runs on its own thread so the calling thread is not held up.
                    // The result arrives later as MSG_send_image_success, MSG_send_image_fail or
                    // MSG_image_size_unmatch.
                    bluetoothManager.sendImage( img, false, 0);
                    Log.d(TAG, "send checkin page...... done");
                }
            }).start();
        } else {
            // With an expiry time the image is sent as a checkout page, with the time converted to
            // whole seconds by dividing the milliseconds by 1000.
            Log.d(TAG, "sendCheckoutPage: checkOutTime: " + expiredTime.toString());

            // Send Image
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The lambda reads expiredTime and img from the enclosing method; both are
                    // effectively final, which the anonymous class requires.
                    bluetoothManager.sendImage( img, true, expiredTime.getTime() / 1000);
                }
            }).start();

        }
    }

    /**
     * Check to see if bluetooth has been enabled on device
     * @param activity - Activity so we can trigger bluetooth access if necessary
     * @return boolean - bluetooth enabled or not
     */
    public boolean requestBluetoothEnabled(Activity activity) {

        // Make sure bluetooth is on
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The enable request only opens the system dialog. Its result is delivered to the activity
        // under BLUETOOTH_ENABLE_REQUEST_CODE, not returned here.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent bluetoothEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // The value below is read straight after the dialog is launched, so a user who then
            // accepts will still get false from this call.
            ActivityCompat.startActivityForResult(activity,  bluetoothEnableIntent, BLUETOOTH_ENABLE_REQUEST_CODE, null);
        }

        // Return if bluetooth is enabled or not
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * The same name-length filter as the scan handler: only devices with 12-character names are
     * listed, with each device's name, MAC and status taken from the last scan report.
     */
    public ArrayList<BadgeInfoObject> getNearbyDeviceList() {
        ArrayList<BadgeInfoObject> devices = new ArrayList<>();
        for (DiscoveredDevice d : mBLEDeviceSet) {
            if (d.deviceName.length() == 12) {
                devices.add(new BadgeInfoObject(d.deviceName, d.deviceMac, d.deviceStatus));
            }
        }
        return devices;
    }

    /**
     * Looks up a bonded device whose reported name equals the given string. If several bonded
     * devices share that name, the last one iterated wins; if none match, null is returned.
     */
    private BluetoothDevice getDevice(Activity activity, String mac) {
        // Make sure we have all permissions required before proceeding
        if( ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
            // The permission request is asynchronous, so this lookup continues at once without
            // waiting for the user's answer.
            requestPermissions(activity);
        }

        // Find device that we set up
        BluetoothDevice device = null;
        // Only devices the platform already has bonded are searched, not the scan results in
        // mBLEDeviceSet.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice deviceIterator: pairedDevices) {
            if( deviceIterator.getName() != null && deviceIterator.getName().equals(mac)) {
                device = deviceIterator;
            }
        }
        // The result depends on the bonded list's iteration order when names repeat, since later
        // matches overwrite earlier ones.
        return device;
    }

    /**
     * The parameter shadows the field of the same name, but the MAC compared against is the
     * deviceMac field. The result is a flat list of name and MAC pairs: one match gives two
     * entries, two matches give four, and no match gives an empty list, never null.
     */
    public List<String> getDeviceByMac(HashSet<DiscoveredDevice> mBLEDeviceSet) {
        List<String> returnValue = new ArrayList<>();
        for (DiscoveredDevice d: mBLEDeviceSet) {
            // If deviceMac is null, equals(null) is false for every device and the list stays
            // empty.
            if (d.deviceMac.equals(deviceMac)) {
                returnValue.add(d.deviceName);
                returnValue.add(d.deviceMac);
            }
        }
        return returnValue;
    }

    /**
     * Same flat name/MAC pair layout as getDeviceByMac, selected by an exact, case-sensitive
     * status string of "Paired".
     */
    public List<String> getPairedDeviceMac(HashSet<DiscoveredDevice> mBLEDeviceSet) {
        List<String> returnValue = new ArrayList<>();
        for (DiscoveredDevice d: mBLEDeviceSet) {
            if (d.deviceStatus.equals("Paired")) {
                returnValue.add(d.deviceName);
                returnValue.add(d.deviceMac);
            }
        }
        return returnValue;
    }

    /**
     * Same flat layout, selected by the status "Connected". The scan handler uses a non-empty
     * result here to start a reconnect.
     */
    public List<String> getConnectedDeviceMac(HashSet<DiscoveredDevice> mBLEDeviceSet) {
        List<String> returnValue = new ArrayList<>();
        for (DiscoveredDevice d: mBLEDeviceSet) {
            if (d.deviceStatus.equals("Connected")) {
                returnValue.add(d.deviceName);
                returnValue.add(d.deviceMac);
            }
        }
        return returnValue;
    }

    // Request permissions required to access bluetooth devices
    private void requestPermissions(Activity activity) {
        // All five permissions are requested together; the grant result reaches the activity's
        // permission callback under PERMISSION_REQUEST_CODE.
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
        };
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Set BLE MAC address of device we want to connect to
     * @param address - BLE mac address in string format
     */
    public void setMac(String address) {
        // Only stores the address. It reaches the manager later, through handleOnResume or
        // connect, by way of setGen2Mac.
        this.deviceMac = address;
    }

    /**
     * Disconnect from the BLE service
     */
    private void disconnectBluetoothManagerService() {

        // The disconnect result arrives as a ReportStatus broadcast that becomes
        // MSG_bleDisconnected.
        if (bluetoothManager != null) {
            bluetoothManager.disconnect();
        }
    }

    /**
     * Initialize the BLE manager service
     */
    private void startBleManager() {

        // Idempotent: an existing manager is kept even after it was stopped by an error branch in
        // the handler. Only handleOnDestroy clears the field so that a new one is built.
        if (bluetoothManager == null) {
            bluetoothManager = new BLEManager();
            // The application context is used so that the manager is not tied to the lifetime of
            // an activity context.
            bluetoothManager.start(context.getApplicationContext());
        }
    }

    /**
     * Trigger connection (need to do startBleManager first)
     */
    private void connectBluetoothManagerService() {

        // Does nothing when the manager is null, and then the Connect callback stored by connect
        // stays pending.
        if (bluetoothManager != null) {

            bluetoothManager.connect();
        }
    }

    /**
     * Set MAC address to connect to (BLE MAC for device)
     * @param mac - MAC address for device
     */
    private void setGen2Mac(String mac) {
        // Both an empty MAC and a missing manager fall through to the log line. Nothing is thrown,
        // and the manager keeps any earlier MAC.
        if (bluetoothManager != null && mac != null && !mac.equals("")) {
            Log.d(TAG, "Setting MAC to use: " + mac);
            bluetoothManager.setMac(mac);
        } else {
            Log.d(TAG, "Can't connect to device, Please select device");
        }
    }

    /**
     * Returns current connection status of Bluetooth connection
     * Disconnected
     *   Or the status reported back by library when connected
     */
    private String _getConnectionStatus() {
        // Three conditions must all hold before the library is asked: a MAC is stored, a manager
        // exists, and the last ReportStatus equalled bleConnected (30). Any other combination
        // returns "Disconnected".
        String returnValue = "Disconnected";
        if (deviceMac != null && bluetoothManager != null) {
            if (connectStatus == connectionStatus.bleConnected.getId()) {
                // Get actual connect status
                returnValue = bluetoothManager.getConnectionStatus();
            }
        }
        return returnValue;
    }


    /**
     * Runs every callback on the Looper thread captured when GoBadge was built. Each branch that
     * answers a stored callback also removes it, so each request is answered at most once.
     */
    class EbadgeHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            // Handles one scan report. It builds the list of badges, sends it to the scan caller,
            // ends the scan when the chosen MAC appears, and starts a reconnect when any reported
            // device is already connected.
            if (message.what == MSG_bleScanDevice) {

                ArrayList<BadgeInfoObject> devices = new ArrayList<BadgeInfoObject>();
                // Computed before the loop from the same set snapshot; it is used at the end of
                // this branch to decide on reConnect(3).
                List<String> bleDevice = getConnectedDeviceMac(mBLEDeviceSet);
                for (DiscoveredDevice d : mBLEDeviceSet)
                    if (d.deviceName.length() == 12 ) {
                        Log.i(TAG, "State : "+ d.deviceStatus
                                + "\nName: "+ d.deviceName
                                + "\nMac: "+ d.deviceMac);

                        // Add to list we will return
                        devices.add(new BadgeInfoObject(d.deviceName, d.deviceMac, d.deviceStatus));
                    } else if (d.deviceName.length() == 10) {
                        Log.w(TAG, "Found Gen1 Device - State : "+ d.deviceStatus
                                + "\nName: "+ d.deviceName
                                + "\nMac: "+ d.deviceMac);
                    } else {
                        Log.w(TAG, "Found UNKNOWN device... State : "+ d.deviceStatus
                                + "\nName: "+ d.deviceName
                                + "\nMac: "+ d.deviceMac);
                    }

                // success is sent for every report while a scan is pending, so the caller sees the
                // list grow before complete arrives.
                if(currentScan != null) {
                    // Return scan result
                    currentScan.success(devices);
                }
                // If we find the set badge, stop looking
                if (getDeviceByMac(mBLEDeviceSet) != null && getDeviceByMac(mBLEDeviceSet).size() > 0) {
                    // getDeviceByMac never returns null, so in practice only the size test
                    // matters. A match stops the scan, and complete is sent with the device list
                    // and the stored MAC.
                    Log.e(TAG, "GoBadge - stopping scan mac address found " + deviceMac);
                    bluetoothManager.stopScan();
                    // Check if a scan is still waiting for its result
                    if(currentScan != null) {

                        // Make temporary copy, then set currentScan to null
                        // last response from scan can be delayed and after it goes we don't want to do stuff
                        GoBadgeScanResultCallback temp = currentScan;
                        currentScan = null;

                        // Return scan information - including the device we found
                        temp.complete(devices, deviceMac);
                    }
                }

                // Three retries are requested whenever any reported device has the status
                // "Connected", even when no scan is pending.
                if( bleDevice!=null && bleDevice.size() > 0) {
                    bluetoothManager.reConnect(3);
                }
            } else if (message.what == MSG_bleGetData) {
                // The payload is built in onReceive as "<action>:<data>", so index 0 is the action
                // name and index 1 the data, "" when the badge reports an empty value. Only the text
                // up to a second colon reaches index 1.
                String[] msgString = message.obj.toString().split(":", -1);
                String cmdAction = msgString[0];
                String getData = msgString[1];

                Log.e(TAG, "MSG_bleGetData: cmdAction = " + cmdAction);
                Log.e(TAG, "MSG_bleGetData: bleData = " + getData);

                // A read result is delivered only when a callback for the same action is waiting;
                // otherwise it is only logged.
                if (cmdAction.equals(Action.GetAccount.toString())) {
                    String msg = String.format("Get Account Id is "+ msgString[1]);
                    Log.d(TAG, msg);

                    GoBadgeResultCallback savedCall = savedCalls.get(Action.GetAccount.toString());
                    if (savedCall != null) {
                        // Remove call from list
                        savedCalls.remove(Action.GetAccount.toString());

                        // Send account ID back to caller
                        savedCall.success(msgString[1]);
                    }
                } else if (cmdAction.equals(Action.CheckFWVersion.toString())) {
                    String msg = String.format("Firmware version is "+ msgString[1]);
                } else if (cmdAction.equals(Action.GetBattery.toString())) {
                    // Battery data follows the same pattern, keyed by GetBattery, although no
                    // public method in this class stores a callback under that key.
                    String msg = String.format("BatteryLevel is "+ msgString[1]);
                    GoBadgeResultCallback savedCall = savedCalls.get(Action.GetBattery.toString());
                    if (savedCall != null) {
                        // Remove call from list
                        savedCalls.remove(Action.GetBattery.toString());
                        // Return Battery state back to caller
                        savedCall.success(msgString[1]);
                    }


                } else if (cmdAction.equals(Action.GetLinkKey.toString())) {
                    String msg = String.format("Remove Link key is "+ msgString[1]);

                } else if (cmdAction.equals(Action.GetTime.toString())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    // The data must be decimal seconds. For example "60" becomes 60 * 1000 = 60000
                    // ms after the epoch, formatted with yyyy/MM/dd HH:mm:ss in the default time
                    // zone. An empty or non-numeric value makes Long.valueOf throw a
                    // NumberFormatException here.
                    Date resultdate = new Date(Long.valueOf(msgString[1]) * 1000);
                    String msg = String.format("Get Time is "+ sdf.format(resultdate));
                    Log.d(TAG, msg);
                    GoBadgeResultCallback savedCall = savedCalls.get(Action.GetTime.toString());
                    if (savedCall != null) {
                        // Remove call from list
                        savedCalls.remove(Action.GetTime.toString());

                        // Format time, send back to caller
                        savedCall.success(sdf.format(resultdate));
                    }
                } else if (cmdAction.equals(Action.SetDeviceTime.toString())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date resultdate = new Date(Long.valueOf(msgString[1]) * 1000);
                    String msg = String.format("Set Device Time is "+ sdf.format(resultdate));

                } else if (cmdAction.equals(Action.GetStatus.toString())) {          // Current status is checkin or checkout
                    String state = msgString[1];
                    switch (state) {
                        case  "11":
                            String.format("Status is checkin, check out image existed");
                            break;
                        case  "10":
                            String.format("Status is checkin, check out image not exist");
                            break;
                        case  "01":
                            String.format("Status is checkout, check out image existed");
                            break;
                        case  "00":
                            String.format("Status is checkout, check out image not exist");
                            break;
                    }
                }
            } else if (message.what == MSG_send_image_success) {
                // Send_success with ChangeImage leads here, and the caller receives an empty
                // string on success.
                GoBadgeResultCallback savedCall = savedCalls.get(Action.ChangeImage.toString());
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove(Action.ChangeImage.toString());
                    savedCall.success("");
                }
            } else if (message.what == MSG_send_accound_id_success) {

            } else if (message.what == MSG_refresh_success) {
                Log.i(TAG, "MSG_refresh_success");

            } else if (message.what == MSG_set_account_success) {
                Log.i(TAG, "MSG_set_account_success");
                // Answers setAccountId with "OK". The earlier Send_success for SetAccount produces
                // a different code, which is only logged.
                GoBadgeResultCallback savedCall = savedCalls.get(Action.SetAccount.toString());
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove(Action.SetAccount.toString());
                    savedCall.success("OK");
                }

            } else if (message.what == MSG_get_account_success) {
                Log.i(TAG, "MSG_get_account_success");

            } else if (message.what == MSG_set_link_key_success) {
                Log.i(TAG, "MSG_set_link_key_success");

            } else if (message.what == MSG_get_link_key_success) {
                Log.i(TAG, "MSG_get_link_key_success");

            } else if (message.what == MSG_set_time_success) {
                Log.i(TAG, "MSG_set_time_success");

            } else if (message.what == MSG_set_mtu_size_success) {
                Log.i(TAG, "MSG_set_mtu_size_success");

            } else if (message.what == MSG_get_time_success) {
                Log.i(TAG, "MSG_get_time_success");

            } else if (message.what == MSG_get_status_success) {
                Log.i(TAG, "MSG_get_status_success");

            } else if( message.what == MSG_set_expired_time_success ) {
                Log.i(TAG, "MSG_set_expired_time_success");
                // A successful expiry setting is followed by a refresh request before the caller
                // hears "OK". A refresh failure comes back separately as MSG_send_refresh_fail and
                // is only logged.
                GoBadgeResultCallback savedCall = savedCalls.get(Action.SetExpiredTime.toString());
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove(Action.SetExpiredTime.toString());

                    // Trigger a refresh as well
                    bluetoothManager.refresh();

                    savedCall.success("OK");
                }
            } else if (message.what == MSG_bleScanning) {
                Log.i(TAG, "MSG_bleScanning");

            } else if (message.what == MSG_bleConnecting) {
                Log.i(TAG, "MSG_bleConnecting");

            } else if (message.what == MSG_bleConnected) {
                Log.i(TAG, "MSG_bleConnected to " + deviceMac);

                // Try to return connected callback
                GoBadgeResultCallback savedCallConnect = savedCalls.get(Action.Connect.toString());
                if (savedCallConnect != null) {
                    // Remove call from list
                    savedCalls.remove(Action.Connect.toString());

                    savedCallConnect.success("Connected");
                }

                // Try to return reconnect callback
                savedCallConnect = savedCalls.get("Reconnect");
                if (savedCallConnect != null) {
                    // Remove call from list
                    savedCalls.remove("Reconnect");

                    savedCallConnect.success("Connected");
                }
            } else if (message.what == MSG_bleReconnecting) {
                Log.i(TAG, "MSG_bleReconnecting");

            } else if (message.what == MSG_bleReconnected) {
                // A reconnect may end with a reconnected report instead of a connected one; either
                // answers the Reconnect entry.
                GoBadgeResultCallback savedCallReconnect = savedCalls.get("Reconnect");
                if (savedCallReconnect != null) {
                    // Remove call from list
                    savedCalls.remove("Reconnect");

                    savedCallReconnect.success("Connected");
                }
                Log.i(TAG, "MSG_bleReconnected");
            } else if (message.what == MSG_bleDisconnecting) {
                Log.i(TAG, "MSG_bleDisconnecting");

            } else if (message.what == MSG_bleDisconnected) {
                Log.i(TAG, "MSG_bleDisconnected");

                // If disconnect has been called, then clear resources from bluetooth service
                GoBadgeResultCallback savedCall = savedCalls.get("Disconnect");
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove("Disconnect");

                    bluetoothManager.refresh();

                    savedCall.success("Disconnected");
                }

                // If connect has been called, report the failure

                GoBadgeResultCallback savedCallConnect = savedCalls.get("Connect");
                if (savedCallConnect != null) {
                    // Remove call from list
                    savedCalls.remove("Connect");

                    savedCallConnect.error("Disconnected");
                }
            } else if (message.what == MSG_bleReconnectStop) {
                Log.i(TAG, "MSG_bleReconnectStop");

            } else if (message.what == MSG_connect_failed) {
                // The manager is stopped but the field still holds the instance, so a later
                // startBleManager keeps this stopped manager instead of building a new one.
                bluetoothManager.stop();
                Log.i(TAG, "MSG_connect_failed");

                // Try to return connect failed callback
                GoBadgeResultCallback savedCallConnect = savedCalls.get(Action.Connect.toString());
                if (savedCallConnect != null) {
                    // Remove call from list
                    savedCalls.remove(Action.Connect.toString());

                    savedCallConnect.error("Failed to connect");
                }
            } else if (message.what == MSG_reconnect_device_fail) {
                // A failed reconnect and a cancelled reconnect both answer the pending reconnect
                // with the same "Disconnected" error.
                GoBadgeResultCallback savedCallReconnect = savedCalls.get("Reconnect");
                if (savedCallReconnect != null) {
                    // Remove call from list
                    savedCalls.remove("Reconnect");

                    savedCallReconnect.error("Disconnected");
                }
                Log.i(TAG, "MSG_reconnect_device_fail");

            } else if (message.what == MSG_cancel_reconnect) {
                GoBadgeResultCallback savedCallReconnect = savedCalls.get("Reconnect");
                if (savedCallReconnect != null) {
                    // Remove call from list
                    savedCalls.remove("Reconnect");

                    savedCallReconnect.error("Disconnected");
                }
                Log.i(TAG, "MSG_cancel_reconnect");

            } else if (message.what == MSG_retry_command_not_set) {

                Log.i(TAG, "MSG_retry_command_not_set");

            } else if (message.what == MSG_ble_state_off) {

                Log.i(TAG, "MSG_ble_state_off");

            } else if (message.what == MSG_ble_state_on) {

                Log.i(TAG, "MSG_ble_state_on");

            } else if (message.what == MSG_device_not_found) {
                bluetoothManager.stop();
                Log.i(TAG, "MSG_device_not_found");
                // The call that asked for it (message.obj is its Action) is answered.
                GoBadgeResultCallback savedCall = savedCalls.remove(String.valueOf(message.obj));
                if (savedCall != null) {
                    savedCall.error("Device not found");
                }

            } else if (message.what == MSG_bleNoConnection) {
                // The command action arrives in message.obj. If the broadcast carried none,
                // String.valueOf gives "null", and no callback is removed unless one is stored
                // under that key.
                bluetoothManager.stop();
                Log.i(TAG, "MSG_bleNoConnection");
                GoBadgeResultCallback savedCall = savedCalls.remove(String.valueOf(message.obj));
                if (savedCall != null) {
                    savedCall.error("No connection");
                }

            } else if (message.what == MSG_unknow_error) {
                // If there is an error, release bluetooth service
                bluetoothManager.stop();

                // Every pending callback gets this error, whatever its action, and is then dropped.
                for (Map.Entry<String, GoBadgeResultCallback> entry : savedCalls.entrySet())
                {
                    entry.getValue().error("Unknown Error.  Connection closed");
                }
                // The map is cleared after the loop, not inside it; callbacks must not add to or
                // remove from savedCalls during this loop, or the iteration fails.
                savedCalls.clear();
                Log.i(TAG, "MSG_unknow_error");

            } else if (message.what == MSG_bonding_has_been_cleared) {
                Log.i(TAG, "MSG_report_bondedStatus");

            } else if (message.what == MSG_blePaired) {
                Log.i(TAG, "MSG_blePaired");

            } else if (message.what == MSG_send_image_fail) {
                Log.i(TAG, "MSG_send_image_fail");
                GoBadgeResultCallback savedCall = savedCalls.get(Action.ChangeImage.toString());
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove(Action.ChangeImage.toString());

                    savedCall.error("Failed to send image");
                }
            } else if (message.what == MSG_image_size_unmatch) {
                // The message text names the expected resolution, and the caller receives it as
                // the error text.
                String msg = String.format("Image size unmatch, please check image resolution is (%s)", "280x480");
                Log.i(TAG, "MSG_image_size_unmatch");
                GoBadgeResultCallback savedCall = savedCalls.get(Action.ChangeImage.toString());
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove(Action.ChangeImage.toString());

                    savedCall.error(msg);
                }
            } else if( message.what == MSG_send_refresh_fail) {
                Log.i(TAG, "MSG_send_refresh_fail");

            } else if( message.what == MSG_send_get_time_fail) {
                Log.i(TAG, "MSG_send_get_time_fail");

            } else if(message.what == MSG_send_expired_time_fail) {
                Log.i(TAG, "MSG_send_expired_time_fail");
                GoBadgeResultCallback savedCall = savedCalls.get(Action.SetExpiredTime.toString());
                if (savedCall != null) {
                    // Remove call from list
                    savedCalls.remove(Action.SetExpiredTime.toString());

                    savedCall.error("FAIL");
                }
            } else if( message.what == MSG_get_status_fail) {
                Log.i(TAG, "MSG_get_status_fail");

            } else if(message.what == MSG_set_account_fail) {
                Log.i(TAG, "MSG_set_account_fail");
                GoBadgeResultCallback savedCall = savedCalls.get(Action.SetAccount.toString());
                if (savedCall != null) {
                    // Here the error is sent before the entry is removed, unlike most branches, so
                    // a callback that re-issues setAccountId from inside error has its new entry
                    // removed right away.
                    savedCall.error("Failed to set account");
                    savedCalls.remove(Action.SetAccount.toString());
                }
            } else if(message.what == MSG_get_account_fail) {
                Log.i(TAG, "MSG_get_account_fail");
                GoBadgeResultCallback savedCall = savedCalls.get(Action.GetAccount.toString());
                if (savedCall != null) {
                    savedCall.error("Failed to set account");
                    savedCalls.remove(Action.GetAccount.toString());
                }
            } else if( message.what == MSG_set_link_key_fail) {
                Log.i(TAG, "MSG_set_link_key_fail");

            } else if( message.what == MSG_set_device_time_fail) {
                Log.i(TAG, "MSG_set_device_time_fail");

            } else if( message.what == MSG_get_link_key_fail) {
                Log.i(TAG, "MSG_get_link_key_fail");

            } else if( message.what == MSG_set_preload_fail) {
                Log.i(TAG, "MSG_set_preload_fail");

            } else if( message.what == MSG_device_power_off) {
                Log.i(TAG, "MSG_device_power_off");

            } else if (message.what == MSG_battery_is_charging) {
                Log.i(TAG, "MSG_battery_is_charging");

            } else if( message.what == MSG_battery_is_critical_low) {
                Log.i(TAG, "MSG_battery_is_critical_low");

            } else if( message.what == MSG_polling_is_running) {
                Log.i(TAG, "MSG_polling_is_running");

            } else if( message.what == MSG_polling_is_timeup) {
                Log.i(TAG, "MSG_polling_is_timeup");

            } else if( message.what == MSG_polling_is_stop) {
                Log.i(TAG, "MSG_polling_is_stop");

            } else if( message.what == MSG_check_connection_state) {
                Log.i(TAG, "MSG_check_connection_state");
            }
        }
    }

    /**
     * Feeds the handler. It reads each broadcast's extras on the receiving thread, stores scan and
     * status state in fields, and posts an integer code with a delay of zero.
     */
    class EbadgeBroadcastReceiver extends BroadcastReceiver {

        /**
         * Tracks registration so that register and unRegister can be called from several lifecycle
         * methods; unregistering a receiver that is not registered would throw an
         * IllegalArgumentException.
         */
        boolean mIsRegistered = false;

        void register(Context context) {

            // Registered once: a second registration would deliver every broadcast twice.
            if (mIsRegistered) {
                return;
            }
            // Four actions are listened for: command responses, connection status, data reads and
            // scan reports.
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(Action.Response.toString());
            intentfilter.addAction(Action.ReportStatus.toString());
            intentfilter.addAction(Action.ReportGetData.toString());		// Data received from device
            intentfilter.addAction(Action.ReportScanDevice.toString());

            // From API 33 the export flag is passed directly to the platform; older versions go
            // through ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mBR, intentfilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before TIRAMISU ContextCompat keeps it private with the app's own signature
                // permission (see the manifest).
                ContextCompat.registerReceiver(context, mBR, intentfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            mIsRegistered = true;
            Log.i(TAG, "EbadgeBroadcastReceiver - registered !");
        }

        void unRegister(Context context) {

            // Only unregister when currently registered
            if (mIsRegistered) {
                // Uses the outer mBR, the same instance that register added, so the platform can
                // match it.
                context.unregisterReceiver(mBR);
                mIsRegistered = false;
                Log.i(TAG, "EbadgeBroadcastReceiver - unregistered !");

            } else {
                Log.w(TAG, "EbadgeBroadcastReceiver - was already unregistered - skipping");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action = "+ action );


            // intent.getAction() is compared with equals on the action itself, so a broadcast
            // without an action would fail here; the filter only admits the four named actions.
            if(action.equals(Action.Response.toString()))
            {
                // A missing extra gives -1, which goes through ErrorCode.getErrorCode like any
                // other index.
                int errorCodeIndex = intent.getIntExtra(ExtraName.ErrorCode.toString(), -1);
                // cmdAction is read for Send_success, Device_not_found and No_Connection.
                Action cmdAction = (Action) intent.getSerializableExtra(ExtraName.CmdAction.toString());
                ErrorCode result = ErrorCode.getErrorCode(errorCodeIndex);

                Log.i(TAG, "onReceived : Response[" + result +"]");

                // Send_success produces a message only for ChangeImage and SetAccount; any other
                // command's send success is dropped here.
                if(result == ErrorCode.Send_success) {

                    if ( cmdAction == Action.ChangeImage ) {
                        mH.sendMessageDelayed(mH.obtainMessage(MSG_send_image_success), 0);
                    } else if ( cmdAction == Action.SetAccount ) {
                        mH.sendMessageDelayed(mH.obtainMessage( MSG_send_accound_id_success), 0);
                    }

                } else if(result == ErrorCode.Connect_failed) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_connect_failed), 0);

                } else if(result == ErrorCode.Reconnect_device_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_reconnect_device_fail), 0);

                } else if(result == ErrorCode.Cancel_reconnect) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_cancel_reconnect), 0);

                } else if(result == ErrorCode.Retry_command_not_set) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_retry_command_not_set), 0);

                } else if( result == ErrorCode.Polling_is_running ) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_polling_is_running), 0);

                } else if( result == ErrorCode.Polling_is_timeup) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_polling_is_timeup), 0);

                } else if( result == ErrorCode.Polling_Is_Stop) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_polling_is_stop), 0);

                } else if(result == ErrorCode.Ble_state_on) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_ble_state_on), 0);

                } else if(result == ErrorCode.Ble_state_off) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_ble_state_off), 0);

                } else if(result == ErrorCode.Refresh_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_refresh_success), 0);

                } else if(result == ErrorCode.Set_account_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_set_account_success), 0);

                } else if(result == ErrorCode.Get_account_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_get_account_success), 0);

                } else if(result == ErrorCode.Set_link_key_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_set_link_key_success), 0);

                } else if(result == ErrorCode.Get_Link_key_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_get_link_key_success), 0);

                } else if(result == ErrorCode.Set_time_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_set_time_success), 0);

                } else if(result == ErrorCode.Set_MTU_Size_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_set_mtu_size_success), 0);

                } else if( result == ErrorCode.Set_expired_time_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_set_expired_time_success), 0);

                } else if(result == ErrorCode.Get_time_success) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_get_time_success), 0);

                } else if(result == ErrorCode.Get_status_success) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_get_status_success), 0);

                } else if(result == ErrorCode.Device_not_found) {
                    // The failed command's action travels in message.obj, so the handler can
                    // answer exactly that pending call.
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_device_not_found, cmdAction), 0);

                } else if(result == ErrorCode.No_Connection) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_bleNoConnection, cmdAction), 0);

                } else if(result == ErrorCode.Device_bonding_has_been_cleared) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_bonding_has_been_cleared), 0);

                } else if(result == ErrorCode.Service_Release_success) {

                } else if ( result == ErrorCode.Image_Size_unmatch ) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_image_size_unmatch), 0);

                } else if( result == ErrorCode.Send_Image_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_send_image_fail ), 0);

                } else if( result == ErrorCode.Send_Refresh_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_send_refresh_fail), 0);

                } else if( result == ErrorCode.Send_Get_Time_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_send_get_time_fail), 0);

                } else if(result == ErrorCode.Set_Expired_Time_fail ) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_send_expired_time_fail), 0);

                } else if(result == ErrorCode.Get_Status_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_get_status_fail), 0);

                } else if(result == ErrorCode.Set_Account_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_set_account_fail), 0);

                } else if(result == ErrorCode.Get_Account_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_get_account_fail), 0);

                } else if(result == ErrorCode.Set_Link_Key_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_set_link_key_fail ), 0);

                } else if(result == ErrorCode.Get_Link_Key_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_get_link_key_fail), 0);

                } else if(result == ErrorCode.Set_Device_Time_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_set_device_time_fail), 0);

                } else if(result == ErrorCode.Send_preload_fail) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_set_preload_fail), 0);

                } else if(result == ErrorCode.Device_Power_off ) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_device_power_off), 0);

                } else if(result == ErrorCode.Battery_is_Charging) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_battery_is_charging), 0);

                } else if( result == ErrorCode.Battery_is_Critical_Low) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_battery_is_critical_low), 0);

                } else {
                    // Every response not matched above, including Service_Release_success only
                    // because it has its own empty branch, becomes MSG_unknow_error, which fails
                    // and clears every pending callback.
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_unknow_error), 0);
                }
            }
            else if(action.equals(Action.ReportStatus.toString()))
            {
                // The field is overwritten before checking, so an unknown status, or -1 when the
                // extra is missing, still replaces the previous value and makes
                // _getConnectionStatus report "Disconnected".
                connectStatus = intent.getIntExtra(ExtraName.Status.toString(), -1);

                Log.i(TAG, "onReceived : ReportStatus = " + connectStatus + "");

                // Statuses are matched by the enum ids; unknown (-10) has no branch, so it updates
                // the field without posting a message.
                if(connectStatus == connectionStatus.blePaired.getId()){
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_blePaired), 0);

                } else if(connectStatus == connectionStatus.bleScanning.getId()){
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_bleScanning), 0);

                } else if(connectStatus == connectionStatus.bleConnecting.getId()){
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_bleConnecting), 0);

                } else if(connectStatus == connectionStatus.bleConnected.getId()) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_bleConnected), 0);

                } else if(connectStatus == connectionStatus.bleDisconnecting.getId()) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_bleDisconnecting), 0);

                } else if(connectStatus == connectionStatus.bleDisconnected.getId()) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_bleDisconnected), 0);

                } else if(connectStatus == connectionStatus.bleReconnecting.getId()) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_bleReconnecting), 0);

                } else if(connectStatus == connectionStatus.bleReconnected.getId()) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_bleReconnected), 0);

                } else if(connectStatus == connectionStatus.bleReconnectStop.getId()) {
                    mH.sendMessageDelayed(mH.obtainMessage( MSG_bleReconnectStop), 0);

                }
            }
            else if(action.equals(Action.ReportScanDevice.toString()))
            {
                Log.i(TAG, "onReceived : ReportGetData ");

                // The reported set replaces the field entirely; devices missing from this report
                // disappear from getNearbyDeviceList.
                mBLEDeviceSet = (HashSet<DiscoveredDevice>) intent.getSerializableExtra(ExtraName.GetScanDevice.toString());
                Log.i(TAG, "onReceived : ReportGetData scanData = "+ mBLEDeviceSet);

                // An empty report posts nothing, so the scan caller receives no success for it,
                // and only the timer can end the scan.
                if (mBLEDeviceSet.size() > 0) {
                    mH.sendMessageDelayed(mH.obtainMessage(MSG_bleScanDevice), 0);
                }
            }
            else if(action.equals(Action.ReportGetData.toString()))
            {
                String getData = intent.getStringExtra(ExtraName.GetData.toString());
                String cmdAction = intent.getStringExtra(ExtraName.GetCmdAction.toString());
                // Builds the "<action>:<data>" payload that MSG_bleGetData splits. A null extra is
                // concatenated as the text "null".
                String msg = String.format(cmdAction+":"+getData);

                Log.i(TAG, "onReceived : ReportGetData getData = "+ getData);
                Log.i(TAG, "onReceived : ReportGetData cmdAction = "+ cmdAction);

                // The string goes in message.obj so that the handler thread receives both parts in
                // a single message.
                mH.sendMessageDelayed(mH.obtainMessage( MSG_bleGetData, msg), 0);
            }
        }
    }

};
