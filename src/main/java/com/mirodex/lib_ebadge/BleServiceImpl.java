/*
 * Runs the badge side of a BLE link as a bound Android service. Each public method posts its work
 * to the handler mH, so commands, connection changes, transfers and polls run one after another on
 * one thread. A command is written as [code, payload] to the command characteristic. The badge's
 * notification reply is matched back to a Command in onReply and turned into Response and
 * ReportGetData broadcasts. ConnectionCallback reports link progress and drives the reconnect
 * loop: reConnect, nextReconnect, connectDevice, onReleased, then nextReconnect again. Image and
 * preload transfers announce a length, then stream the data in pieces, each piece sent from the
 * write acknowledgement of the one before.
 */
package com.mirodex.lib_ebadge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.mirodex.inc_ebadge.IntentsDefined.Action;
import com.mirodex.inc_ebadge.IntentsDefined.DiscoveredDevice;
import com.mirodex.inc_ebadge.IntentsDefined.ErrorCode;
import com.mirodex.inc_ebadge.IntentsDefined.ExtraName;
import com.mirodex.inc_ebadge.IntentsDefined.ScanState;
import com.mirodex.inc_ebadge.IntentsDefined.Status;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The badge service that BLEManager binds. Every call is carried out on the main thread, and every
 * answer goes out as an IntentsDefined broadcast.
 */
public class BleServiceImpl extends BleService {
    private static final String TAG = "BleServiceImpl";

    /**
     * sendImage refuses any bitmap that is not exactly this width and height with
     * Image_Size_unmatch, so a 480x280 bitmap is rejected, not rotated.
     */
    public static final int IMAGE_WIDTH = 280;
    public static final int IMAGE_HEIGHT = 480;

    /**
     * The badge protocol. A command is written to char_command as [code, payload...], and the badge
     * answers it by a notification on char_command, [code, result, data...]. Numbers are 4-byte
     * big-endian seconds or lengths, text is UTF-8, flags are one byte (1 or 0). SendImage and
     * SendPreload announce a length, and the data follows on char_sent_image.
     */
    public enum Command {
        /**
         * Each constant pairs the wire code with the Action named in broadcasts and the ErrorCode
         * answered on a successful or failed reply; onReply finds the constant by the reply's
         * first byte.
         */
        SetTime(0x01, Action.SetDeviceTime, ErrorCode.Set_time_success, ErrorCode.Set_Device_Time_fail),
        GetTime(0x02, Action.GetTime, ErrorCode.Get_time_success, ErrorCode.Send_Get_Time_fail),
        Refresh(0x03, Action.SetRefresh, ErrorCode.Refresh_success, ErrorCode.Send_Refresh_fail),
        SetExpiredTime(0x04, Action.SetExpiredTime, ErrorCode.Set_expired_time_success, ErrorCode.Set_Expired_Time_fail),
        // data: the shown page is the check-in page (1/0), a check-out page is held (1/0)
        GetStatus(0x05, Action.GetStatus, ErrorCode.Get_status_success, ErrorCode.Get_Status_fail),
        SetAccount(0x06, Action.SetAccount, ErrorCode.Set_account_success, ErrorCode.Set_Account_fail),
        GetAccount(0x07, Action.GetAccount, ErrorCode.Get_account_success, ErrorCode.Get_Account_fail),
        SetLinkKey(0x08, Action.SetLinkKey, ErrorCode.Set_link_key_success, ErrorCode.Set_Link_Key_fail),
        GetLinkKey(0x09, Action.GetLinkKey, ErrorCode.Get_Link_key_success, ErrorCode.Get_Link_Key_fail),
        // payload: check-out page (1/0), check-out time, length
        SendImage(0x0A, Action.ChangeImage, ErrorCode.Send_success, ErrorCode.Send_Image_fail),
        // payload: length
        SendPreload(0x0B, Action.SendPreloadImage, ErrorCode.Send_preload_success, ErrorCode.Send_preload_fail);

        /**
         * The second reply byte; onReply treats any value other than RESULT_OK as a failure, not
         * only RESULT_FAIL.
         */
        public static final byte RESULT_OK = 0;
        public static final byte RESULT_FAIL = 1;

        public final byte code;
        final Action action;
        final ErrorCode success;
        final ErrorCode fail;

        Command(int code, Action action, ErrorCode success, ErrorCode fail) {
            this.code = (byte) code;
            this.action = action;
            this.success = success;
            this.fail = fail;
        }

        /**
         * Linear search over values(); an unknown code gives null, which onReply logs and drops
         * without answering.
         */
        public static Command get(byte code) {
            for (Command c : values()) {
                if (c.code == code) return c;
            }
            return null;
        }
    }

    private final IBinder mBinder = new ServiceBinder();
    /**
     * The one UUID set used both to look up characteristics for writes and reads and to recognise
     * incoming notifications.
     */
    private final BleDevUUIDs.BleUUIDsByService mUUIDs = BleDevUUIDs.IataEbadgeUUIDs;
    private QuickHandler mH;
    BluetoothDevice mDevice;
    /**
     * Null while no connection exists; a non-null value stops setConnect from opening a second
     * one, and onReleased clears it only if it is still the same object.
     */
    private BleConnection mConn;
    /**
     * Last status passed to report, starting at Disconnected; getReportStatus reads it without
     * posting.
     */
    private Status mStatus = Status.Disconnected;
    /**
     * Keyed by MAC, so a badge seen again replaces its entry and each broadcast lists one entry
     * per address; cleared at the start of every scan.
     */
    private final Map<String, DiscoveredDevice> mScanned = new HashMap<>();
    private BluetoothLeScanner mScanner;
    /**
     * While true, onDisconnected does not report Disconnected and onReleased starts the next
     * attempt instead of leaving the link down.
     */
    private boolean mReconnecting;
    private int mReconnectLeft;
    /**
     * The last call retry() repeats; stored by setConnect, disconnectGatt, sendImage,
     * setDeviceTime, setRefresh, getBattery and getFWVersion, and by no other command.
     */
    private Runnable mRetry;
    /**
     * Above zero means a poll is running, and poll() then refuses to start another.
     */
    private int mPollLeft;
    private Runnable mPoll;
    private Command mTransferCommand;
    /**
     * Data still being streamed; null means no transfer is running, and onDataWrote then ignores
     * acknowledgements. mTransferred counts bytes already handed to the connection.
     */
    private byte[] mTransfer;
    private int mTransferred;

    public class ServiceBinder extends Binder {
        public BleServiceImpl getService() {
            return BleServiceImpl.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mH exists only after onCreate, so run() and every public call that posts need the
        // service created first.
        mH = new QuickHandler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent whose action is Scan starts a scan; a null intent or any other action
        // does nothing.
        if (intent != null && Action.Scan.toString().equals(intent.getAction())) {
            run(this::startScan);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The scan is stopped first, then queued posts such as pending poll ticks and commands are
        // dropped so none runs after the connection is released.
        stopScanning();
        mH.removeCallbacksAndMessages(null);
        if (mConn != null) mConn.release();
        super.onDestroy();
    }

    /** Calls come from any thread; BleConnection and the transfers run on this service's thread. */
    private void run(Runnable r) {
        // Posting even from the handler thread makes work run after the current task, in post
        // order; setDeviceTime relies on this to store mRetry before its command runs.
        mH.post(r);
    }

    // ---- answers ----------------------------------------------------------------------------

    private void respond(ErrorCode code, Action cmdAction) {
        Log.i(TAG, "respond " + code + " for " + cmdAction);
        Intent i = new Intent(Action.Response.toString());
        i.putExtra(ExtraName.ErrorCode.toString(), code.getValue());
        // The Action object itself goes into the extra, while reportData sends the action's
        // toString(); cmdAction is null when retry() has nothing stored.
        i.putExtra(ExtraName.CmdAction.toString(), cmdAction);
        sendBroadcast(i);
    }

    private void report(Status status) {
        Log.i(TAG, "report " + status);
        // mStatus is set before broadcasting so getReportStatus already matches what listeners are
        // told.
        mStatus = status;
        Intent i = new Intent(Action.ReportStatus.toString());
        i.putExtra(ExtraName.Status.toString(), status.getValue());
        sendBroadcast(i);
    }

    private void reportData(Action cmdAction, String data) {
        Intent i = new Intent(Action.ReportGetData.toString());
        i.putExtra(ExtraName.GetCmdAction.toString(), cmdAction.toString());
        i.putExtra(ExtraName.GetData.toString(), data);
        sendBroadcast(i);
    }

    // ---- scan -------------------------------------------------------------------------------

    private final ScanCallback mScanCallback = new ScanCallback() {
        // Prefers the advertised name in the scan record and falls back to the device name; a
        // device with neither is skipped. The state is Connected for the device of a ready link,
        // else Paired if bonded, else Available. Each result broadcasts every device seen so far
        // in this scan, not just the new one.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) name = device.getName();
            if (name == null) return;
            Set<BluetoothDevice> bonded = BleCommon.bleGetBondedDevice(BleServiceImpl.this);
            DiscoveredDevice d = new DiscoveredDevice();
            d.deviceName = name;
            d.deviceMac = device.getAddress();
            d.deviceStatus = (isReady() && device.equals(mDevice) ? ScanState.Connected
                    : bonded != null && bonded.contains(device) ? ScanState.Paired
                    : ScanState.Available).toString();
            mScanned.put(d.deviceMac, d);
            Intent i = new Intent(Action.ReportScanDevice.toString());
            i.putExtra(ExtraName.GetScanDevice.toString(), new HashSet<>(mScanned.values()));
            sendBroadcast(i);
        }
    };

    /**
     * With no adapter or no LE scanner, answers Ble_state_off. Otherwise any running scan is
     * stopped first, so the shared callback is not registered twice, and the last scan's results
     * are dropped.
     */
    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            respond(ErrorCode.Ble_state_off, Action.Scan);
            return;
        }
        stopScanning();
        mScanned.clear();
        mScanner = scanner;
        mScanner.startScan(mScanCallback);
    }

    private void stopScanning() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    /**
     * Public form posts to the handler; stopScanning itself runs directly and is used from the
     * handler thread and onDestroy.
     */
    public void stopScan() {
        run(this::stopScanning);
    }

    // ---- link -------------------------------------------------------------------------------

    public void setMac(String mac) {
        // An invalid address sets mDevice to null rather than keeping the previous device, so a
        // later connect answers Device_not_found.
        run(() -> mDevice = BluetoothAdapter.checkBluetoothAddress(mac)
                ? BleCommon.makEbadgeDevByMac(this, mac) : null);
    }

    public String getReportStatus() {
        return mStatus.toString();
    }

    private boolean isReady() {
        return mConn != null && mConn.getState() == BleConnection.STATE.ready;
    }

    /**
     * setMac is posted before the connect task, so the new device is in place when it runs; a null
     * mac reuses the current device. If a connection exists but is not ready, nothing happens
     * here: its callbacks report the outcome.
     */
    public void setConnect(String mac) {
        if (mac != null) setMac(mac);
        run(() -> {
            mRetry = () -> setConnect(mac);
            if (mDevice == null) {
                respond(ErrorCode.Device_not_found, Action.Connect);
            } else if (isReady()) {
                report(Status.Connected);
            } else if (mConn == null) {
                connectDevice();
            }
        });
    }

    private void connectDevice() {
        // The connection is stored before initial and connect so its callbacks find it current. If
        // either step returns false, it is dropped and Connect_failed is answered, after
        // Connecting was already reported.
        mConn = new BleConnection();
        report(Status.Connecting);
        if (!mConn.initial(new ConnectionCallback(mConn), this, mDevice) || !mConn.connect()) {
            mConn = null;
            respond(ErrorCode.Connect_failed, Action.Connect);
        }
    }

    /**
     * Clears mReconnecting first so onDisconnected reports Disconnected and onReleased starts no
     * new attempt; with no connection, Disconnected is reported at once.
     */
    public void disconnectGatt() {
        run(() -> {
            mRetry = this::disconnectGatt;
            mReconnecting = false;
            if (mConn == null) {
                report(Status.Disconnected);
            } else {
                report(Status.Disconnecting);
                mConn.disconnect(0);
            }
        });
    }

    /**
     * retryCount is the number of new connection attempts. A ready link answers Reconnected and
     * Connected with no attempt, and no connection with retryCount 0 fails at once.
     */
    public void reConnect(int retryCount) {
        run(() -> {
            mReconnecting = true;
            mReconnectLeft = retryCount;
            report(Status.Reconnecting);
            if (isReady()) {
                reconnected();
            } else if (mConn == null) {
                nextReconnect();
            }
            // else the running attempt ends in onReadyToWork or onReleased
        });
    }

    /**
     * Example: reConnect(3) with every attempt failing counts 3, 2, 1, 0 over three connectDevice
     * calls, and the fourth entry reports Disconnected and answers Reconnect_device_fail.
     */
    private void nextReconnect() {
        if (mReconnectLeft <= 0 || mDevice == null) {
            mReconnecting = false;
            report(Status.Disconnected);
            respond(ErrorCode.Reconnect_device_fail, Action.ReConnect);
            return;
        }
        mReconnectLeft--;
        connectDevice();
    }

    /**
     * Reports two statuses in this order, so mStatus ends as Connected.
     */
    private void reconnected() {
        mReconnecting = false;
        report(Status.Reconnected);
        report(Status.Connected);
    }

    /**
     * Only a connection that is not yet ready is dropped; a ready link stays. Cancel_reconnect is
     * answered whether or not a reconnect was running.
     */
    public void cancelReconnecting() {
        run(() -> {
            if (mReconnecting) {
                mReconnecting = false;
                report(Status.ReconnectStop);
                if (mConn != null && !isReady()) mConn.disconnect(1);
            }
            respond(ErrorCode.Cancel_reconnect, Action.ReConnect);
        });
    }

    /**
     * The stored calls post their own work, so it runs after this task; with nothing stored, the
     * answer carries a null action.
     */
    public void retry() {
        run(() -> {
            if (mRetry == null) {
                respond(ErrorCode.Retry_command_not_set, null);
            } else {
                mRetry.run();
            }
        });
    }

    /**
     * One per BleConnection; keeping conn lets onReleased tell a stale connection from the current
     * one. Each check flag is reset when that check's UUID list is requested, so it reflects only
     * the latest check.
     */
    private class ConnectionCallback implements BleConnection.Callback {
        private final BleConnection conn;
        private boolean missingService;
        private boolean notificationFailed;

        ConnectionCallback(BleConnection conn) {
            this.conn = conn;
        }

        @Override
        public List<UUID> serviceCheck_getUUIDs() {
            // The main, battery and device-info services are all checked; any one not found makes
            // serviceCheck_getResult false.
            missingService = false;
            List<UUID> uuids = new ArrayList<>(BleDevUUIDs.IataEBADGE_getMainServiceUuid());
            uuids.addAll(BleDevUUIDs.IataEBADGE_getBatteryServiceUuid());
            uuids.add(mUUIDs.device_info_service);
            return uuids;
        }

        @Override
        public void onServiceCheck_found(UUID uuid, boolean isFound) {
            if (!isFound) missingService = true;
        }

        @Override
        public boolean serviceCheck_getResult() {
            return !missingService;
        }

        @Override
        public List<UUID> characteristicNotification_getMainUUIDs(UUID uuid) {
            notificationFailed = false;
            return BleDevUUIDs.IataEBADGE_getMainCharNotifyEnabledUUIDs(uuid);
        }

        @Override
        public List<UUID> characteristicNotification_getBatteryUUIDs(UUID uuid) {
            return BleDevUUIDs.IataEBADGE_getBatteryCharNotifyEnabledUUIDs(uuid);
        }

        @Override
        public void onCharacteristicNotification_enabled(UUID serviceId, UUID charId, boolean success) {
            // the badge answers commands on the main service: those notifications are required
            if (!success && mUUIDs.service.equals(serviceId)) notificationFailed = true;
        }

        @Override
        public boolean characteristicNotification_getResult() {
            return !notificationFailed;
        }

        @Override
        public boolean checkBondIsRequired() {
            return false;
        }

        @Override
        public void onConnectFail() {
            respond(ErrorCode.Connect_failed, Action.Connect);
        }

        @Override
        public void onConnected(boolean success) {
            // During a reconnect, a failed connect is not answered; the loop goes on from
            // onReleased.
            if (!success && !mReconnecting) respond(ErrorCode.Connect_failed, Action.Connect);
        }

        @Override
        public void onReadyToWork() {
            if (mReconnecting) {
                reconnected();
            } else {
                report(Status.Connected);
            }
        }

        @Override
        public void onDisconnected() {
            // Drops a pending transfer so a late write acknowledgement cannot continue it on a new
            // link; during a reconnect the status stays Reconnecting.
            mTransfer = null;
            if (!mReconnecting) report(Status.Disconnected);
        }

        @Override
        public void onReleased() {
            // The identity check keeps a late release of an old connection from clearing a newer
            // one; during a reconnect each release starts the next attempt.
            if (mConn == conn) mConn = null;
            if (mReconnecting) nextReconnect();
        }

        @Override
        public void reportBondedState(int error) {
            respond(ErrorCode.Device_bonding_has_been_cleared, Action.Connect);
        }

        @Override
        public void onDataReceived(UUID charId, byte[] data) {
            // Command-characteristic notifications are badge replies; battery-level notifications
            // are handled as a successful battery read, and any other characteristic is ignored.
            if (mUUIDs.char_command.equals(charId)) {
                onReply(data);
            } else if (mUUIDs.char_battery_level.equals(charId)) {
                onDataRead(charId, data, true);
            }
        }

        @Override
        public void onDataRead(UUID charId, byte[] data, boolean success) {
            // Any characteristic other than battery level is treated as the firmware-version read.
            // Battery is the first byte read unsigned, so 0x64 gives "100"; the firmware text is
            // decoded as UTF-8.
            boolean battery = mUUIDs.char_battery_level.equals(charId);
            Action action = battery ? Action.GetBattery : Action.CheckFWVersion;
            if (!success) {
                respond(ErrorCode.Read_failed, action);
            } else {
                reportData(action, battery ? String.valueOf(data[0] & 0xFF)
                        : new String(data, StandardCharsets.UTF_8));
            }
        }

        @Override
        public void onDataWrote(UUID charId, boolean success) {
            // Every acknowledgement counts, whatever the characteristic: the command write's own
            // acknowledgement sends the first piece. Example: data of 2*MAX_SIZE+1 bytes goes out
            // as MAX_SIZE, MAX_SIZE, then 1 byte, and the next acknowledgement clears mTransfer. A
            // failed write aborts with the command's fail code.
            if (mTransfer == null) return;
            if (!success) {
                mTransfer = null;
                respond(mTransferCommand.fail, mTransferCommand.action);
            } else if (mTransferred < mTransfer.length) {
                int n = Math.min(BleConnection.MAX_SIZE, mTransfer.length - mTransferred);
                BleConnection.CharData piece = BleConnection.CharData.createInstance(
                        Arrays.copyOfRange(mTransfer, mTransferred, mTransferred + n));
                mTransferred += n;
                conn.sendData(conn.getCharacteristic(mUUIDs.service, mUUIDs.char_sent_image), piece);
            } else {
                mTransfer = null; // all sent: the badge answers when it has taken it
            }
        }

        /**
         * These steps only log; success and failure of the link reach the app through the other
         * callbacks.
         */
        @Override public void onDiscoverServicesFailed() { Log.i(TAG, "onDiscoverServicesFailed"); }
        @Override public void onServicesDiscoveredFailed() { Log.i(TAG, "onServicesDiscoveredFailed"); }
        @Override public void onServicesDiscovered() { Log.i(TAG, "onServicesDiscovered"); }
        @Override public void onServiceCheck_done(boolean success) { Log.i(TAG, "onServiceCheck_done " + success); }
        @Override public void onCharacteristicNotification_done(boolean success) { Log.i(TAG, "onCharacteristicNotification_done " + success); }
        @Override public void onForceToClose(int arg1) { Log.i(TAG, "onForceToClose " + arg1); }
    }

    // ---- commands ---------------------------------------------------------------------------

    private void onReply(byte[] data) {
        // A reply shorter than two bytes or with an unknown code is logged and dropped, so no
        // answer is broadcast for it. On success the success code is answered first, then data for
        // the get commands.
        Command c = data.length < 2 ? null : Command.get(data[0]);
        if (c == null) {
            Log.e(TAG, "unknown reply " + Arrays.toString(data));
            return;
        }
        if (data[1] != Command.RESULT_OK) {
            respond(c.fail, c.action);
            return;
        }
        respond(c.success, c.action);
        byte[] value = Arrays.copyOfRange(data, 2, data.length);
        if (c == Command.GetTime) {
            // The first four data bytes, big-endian and masked to unsigned, so 0xFFFFFFFF gives
            // "4294967295", not -1.
            reportData(c.action, String.valueOf(ByteBuffer.wrap(value).getInt() & 0xFFFFFFFFL));
        } else if (c == Command.GetAccount) {
            reportData(c.action, new String(value, StandardCharsets.UTF_8));
        } else if (c == Command.GetStatus || c == Command.GetLinkKey) {
            // Each byte is appended as its decimal value, so data [1, 0] becomes "10".
            StringBuilder flags = new StringBuilder();
            for (byte b : value) flags.append(b);
            reportData(c.action, flags.toString());
        }
    }

    /** Writes [code, payload] to char_command; with no link answers No_Connection. */
    private boolean command(Command c, byte[] payload) {
        if (!isReady()) {
            respond(ErrorCode.No_Connection, c.action);
            return false;
        }
        // Example: setRemoveLinkKey(true) writes [0x08, 0x01]. The method returns true only when
        // the write was handed to the connection, and transfer needs that before it starts
        // streaming.
        byte[] value = ByteBuffer.allocate(1 + payload.length).put(c.code).put(payload).array();
        if (!mConn.sendData(mConn.getCharacteristic(mUUIDs.service, mUUIDs.char_command), value)) {
            respond(c.fail, c.action);
            return false;
        }
        return true;
    }

    private void send(Command c, byte[] payload) {
        run(() -> command(c, payload));
    }

    private static byte[] seconds(long seconds) {
        // Narrowing to int keeps the low 32 bits, written big-endian, which matches the unsigned
        // reading GetTime uses.
        return ByteBuffer.allocate(4).putInt((int) seconds).array();
    }

    /** Announces data of a transfer, then writes it to char_sent_image piece by piece. */
    private void transfer(Command c, byte[] header, byte[] data) {
        // The payload is the header, then the data length as 4 bytes; SendImage's 5-byte header
        // gives a 9-byte payload and a 10-byte write. Streaming state is set only if that write
        // was accepted.
        byte[] payload = ByteBuffer.allocate(header.length + 4).put(header).putInt(data.length).array();
        if (command(c, payload)) {
            mTransferCommand = c;
            mTransfer = data;
            mTransferred = 0;
        }
    }

    public void sendImage(Bitmap image, boolean returnImage, long cmd_action) {
        run(() -> {
            mRetry = () -> sendImage(image, returnImage, cmd_action);
            // Missing connections are answered No_Connection inside command, after this size
            // check.
            if (image == null || image.getWidth() != IMAGE_WIDTH || image.getHeight() != IMAGE_HEIGHT) {
                respond(ErrorCode.Image_Size_unmatch, Action.ChangeImage);
                return;
            }
            // The return-image flag, then cmd_action as 4 big-endian bytes (the check-out time in
            // the protocol description).
            byte[] header = ByteBuffer.allocate(5).put((byte) (returnImage ? 1 : 0))
                    .putInt((int) cmd_action).array();
            transfer(Command.SendImage, header, new BleImg21bpp().img2Singlebpp(image));
        });
    }

    public void sendPreload(byte[] sentences) {
        // No header, so the announce payload is just the 4-byte length.
        run(() -> transfer(Command.SendPreload, new byte[0], sentences));
    }

    public void setDeviceTime(long timestamp) {
        // Two posts that run in order: the retry is stored, then the command is sent.
        run(() -> mRetry = () -> setDeviceTime(timestamp));
        send(Command.SetTime, seconds(timestamp));
    }

    public void getTime() {
        send(Command.GetTime, new byte[0]);
    }

    public void setRefresh() {
        run(() -> mRetry = this::setRefresh);
        send(Command.Refresh, new byte[0]);
    }

    public void setExpiredTIme(long expiredTime) {
        // Not stored for retry, so retry() afterwards repeats an earlier stored call.
        send(Command.SetExpiredTime, seconds(expiredTime));
    }

    public void getStatus() {
        send(Command.GetStatus, new byte[0]);
    }

    public void setAccount(String account) {
        // UTF-8 bytes with no length prefix or terminator; the write's length bounds the text.
        send(Command.SetAccount, account.getBytes(StandardCharsets.UTF_8));
    }

    public void getAccount() {
        send(Command.GetAccount, new byte[0]);
    }

    public void setRemoveLinkKey(boolean removeLinkKey) {
        send(Command.SetLinkKey, new byte[] {(byte) (removeLinkKey ? 1 : 0)});
    }

    public void getRemoveLinkKey() {
        send(Command.GetLinkKey, new byte[0]);
    }

    /**
     * Only a refused start is answered here; the value or a read failure comes later through
     * onDataRead.
     */
    private void read(Action action, UUID service, UUID characteristic) {
        run(() -> {
            if (!isReady()) {
                respond(ErrorCode.No_Connection, action);
            } else if (!mConn.readData(mConn.getCharacteristic(service, characteristic))) {
                respond(ErrorCode.Read_failed, action);
            }
        });
    }

    public void getBattery() {
        run(() -> mRetry = this::getBattery);
        read(Action.GetBattery, mUUIDs.battery_service, mUUIDs.char_battery_level);
    }

    public void getFWVersion() {
        run(() -> mRetry = this::getFWVersion);
        read(Action.CheckFWVersion, mUUIDs.device_info_service, mUUIDs.char_firmware_revicsion);
    }

    // ---- polling ----------------------------------------------------------------------------

    public void poll(int pollCount, long interval) {
        // The first GetStatus is sent one interval after the call, not at once, and each tick
        // sends before counting down. Example: poll(3, 1000) sends at 1 s, 2 s and 3 s, then
        // answers Polling_is_timeup. A pollCount of 0 or 1 still sends one request. A tick whose
        // command fails still counts.
        run(() -> {
            if (mPollLeft > 0) {
                respond(ErrorCode.Polling_is_running, Action.GetStatus);
                return;
            }
            mPollLeft = pollCount;
            mPoll = new Runnable() {
                @Override
                public void run() {
                    command(Command.GetStatus, new byte[0]);
                    if (--mPollLeft > 0) {
                        mH.postDelayed(this, interval);
                    } else {
                        respond(ErrorCode.Polling_is_timeup, Action.GetStatus);
                    }
                }
            };
            mH.postDelayed(mPoll, interval);
        });
    }

    public void cancelPolling() {
        // Removes the pending tick and answers Polling_Is_Stop even when no poll was running.
        run(() -> {
            mH.removeCallbacks(mPoll);
            mPollLeft = 0;
            respond(ErrorCode.Polling_Is_Stop, Action.GetStatus);
        });
    }
}
