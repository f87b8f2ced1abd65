/*
 * Runs one Bluetooth LE GATT link to one device as a state machine driven by handler messages, and
 * reports each step to a Callback. initial() stores the callback, context and device and registers
 * a broadcast receiver. connect() posts MSG_CONNECT, and from there GATT callbacks and handler
 * messages move through action(): connect, an optional bond check, service discovery, a check of
 * the required services, enabling notifications one characteristic at a time, and finally ready.
 * Disconnect and release run MSG_DISCONNECT, then MSG_CHECK_DISCONNECT (which waits on the
 * receiver's ACL flags), then MSG_CLOSE and MSG_RELEASE. mState, the one-shot flags, mMapService
 * and the notification queue are shared by the handler, the GATT callback and the receiver, so
 * initial() must come before connect().
 */
package com.mirodex.lib_ebadge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Instances are single-use. Only the constructor sets idle, initial() refuses every other state,
 * and connect() needs initial, so once an object has passed initial it cannot be connected again.
 */
public class BleConnection {
    /**
     * CharData.createInstance accepts 1 to 20 bytes. sendData(byte[]) does not apply this limit.
     */
    public static final int MAX_SIZE = 20;
    private static final String TAG = "BleConnection";
    /**
     * A shared logging placeholder that stands in for a missing callback, so mcb is never null and
     * callbacks made after release reach these stubs.
     */
    private static Callback.Null mCbNull = new Callback.Null();
    /**
     * Counts descriptor write attempts for the active characteristic. The log line prints half of
     * it as the retry count.
     */
    private static final int MAX_TRY_NOTIFICATION_ENABLED = 4;
    /**
     * Its token is waited on briefly before each descriptor write, and onDescriptorWrite notifies
     * it.
     */
    SyncToken mSync;
    BluetoothGatt mGatt;
    BluetoothDevice mDev;
    Context mContext;
    /**
     * A new instance is created for each connect, so its flags describe only the current attempt.
     */
    BleConnectGattCallback mGattCb;
    ConnectHandler mH;
    /**
     * Queue of characteristics whose notifications are still to be enabled, with the item
     * currently being written.
     */
    ArrangeNotificationCharList mArrangeCharSetNotification;
    /**
     * The receiver's ACL and force flags decide how MSG_CHECK_DISCONNECT ends the link.
     */
    Receiver mBR;
    Callback mcb;
    /**
     * Stays null until MSG_CHECK_SERVICES passes, and is set back to null when a check fails.
     * getCharacteristic treats null as a link that is not ready.
     */
    Map<UUID, BluetoothGattService> mMapService;
    boolean reBonded;
    /**
     * Code compares states with compareTo, so the declaration order of STATE is part of the logic.
     */
    STATE mState;
    ERR mLastErr;
    boolean mflag_got_release_call;
    /**
     * Makes disconnect() one-shot: once set, later calls return at once.
     */
    boolean mflag_got_disconnect_call;
    /**
     * These two flags make gatt.disconnect() and gatt.close() run at most once per object, however
     * many disconnect or close messages arrive.
     */
    boolean mflag_gatt_disconnect_called;
    boolean mflag_gatt_close_called;

    public BleConnection() {
        mLastErr = null;
        mMapService = null;
        reBonded=false;
        mSync = new SyncToken();
        mH = new ConnectHandler();
        mBR = new Receiver();
        mflag_got_release_call = false;
        mflag_got_disconnect_call = false;
        mState = STATE.idle;
        mflag_gatt_disconnect_called = false;
        mflag_gatt_close_called = false;
        mArrangeCharSetNotification = new ArrangeNotificationCharList();
        mcb = mCbNull;
    }

    /**
     * Synchronized like setState, because it is called from GATT callbacks as well as from the
     * handler.
     */
    private synchronized void setLastErr(ERR err) {
        Log.i(TAG, "setLastErr = " + err);
        mLastErr = err;
    }

    /**
     * Returns false and changes nothing unless the state is idle and all three arguments are
     * non-null. The receiver is registered here, before connect(), so ACL broadcasts from the very
     * first link attempt set its flags.
     */
    public boolean initial(Callback cb, Context context, BluetoothDevice device) {
        if (STATE.idle != mState) {
            Log.e(TAG, "initial : ignored - already initial.");
            return false;
        }
        if (null == cb || null == context || null == device) {
            Log.e(TAG, "initial : error parameter.");
            return false;
        }
        setCallback(cb);
        mContext = context;
        mDev = device;
        registerRecever();
        setState(STATE.initial);
        return true;
    }

    /**
     * Posted with a 100 ms delay. MSG_RELEASE either starts a disconnect (state at or before
     * ready) or finishes the release once the state is closed. Example: release() while ready
     * posts MSG_DISCONNECT; later MSG_CLOSE calls MSG_RELEASE directly with the state closed, and
     * the object ends released.
     */
    public void release() {
        mflag_got_release_call = true;
        Log.i(TAG, "mflag_got_release_call = true");
        mH.sendMsg_release(100);
    }

    /**
     * Moves to prepare at once, but connectGatt runs later on the handler through MSG_CONNECT. A
     * missing context or device is reported through onConnectFail, while a wrong state is only
     * logged.
     */
    public boolean connect() {
        if (null == mContext || null == mDev) {
            Log.e(TAG, "connect() : null conntext or device !");
            mcb.onConnectFail();
            return false;
        }
        if (mState != STATE.initial) {
            Log.e(TAG, "connect() : ignore - wrong state=" + mState);
            return false;
        }
        setState(STATE.prepare);
        return mH.sendMsg_connect(0);
    }
    /**
     * Ignored after the first call, or once the state is past ready (disconnecting or later). An
     * arg of 1 sets the receiver's force flag, so MSG_CHECK_DISCONNECT closes without waiting for
     * an ACL disconnect broadcast.
     */
    void disconnect(int arg){
        if (mflag_got_disconnect_call||STATE.ready.compareTo(mState)<0) {
            Log.i(TAG, "disconnect : ignore due to disconnect already in progress.");
            return;
        }
        Log.i(TAG, "mflag_got_disconnect_call arg1 = "+arg);
        mflag_got_disconnect_call = true;
        if(arg == 1) {
            mBR.mflag_force_disconnected = true;
        }
        mH.sendMsg_disconnect(100, "trigger by disconnect()");
    }
    /**
     * Called before the service check has passed, it forces a disconnect and returns null. A
     * service that is not in the checked map also gives null, but without a disconnect.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID charUuid) {
        if (null == mGatt || mMapService == null) {
            Log.e(TAG, "getCharacteristic : mGatt==null || mMapService==null !");
            disconnect(1);
            return null;
        }
        BluetoothGattService svc = mMapService.get(serviceUuid);
        return svc == null ? null : svc.getCharacteristic(charUuid);
    }

    /**
     * The payload size was already bounded when the CharData was created.
     */
    public boolean sendData(BluetoothGattCharacteristic btChar, CharData data) {
        return characteristicWrite(btChar, data.data);
    }

    public boolean sendData(BluetoothGattCharacteristic btChar, byte[] data) {
        return characteristicWrite(btChar, data);
    }

    /**
     * Uses write-without-response. Completion still comes back through onCharacteristicWrite and
     * onDataWrote. A refused write queues a disconnect, which is dropped if one is already queued,
     * so repeated failures do not pile up.
     */
    private boolean characteristicWrite(BluetoothGattCharacteristic btChar, byte[] data) {
        if (null == btChar || null == data || 0 == data.length) {
            Log.e(TAG, "characteristicWrite - null data !");
            return false;
        }
        // The write type and value are set on the characteristic object before the gatt null
        // check, so they remain set even when false is returned.
        btChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        btChar.setValue(data);
        if (null == mGatt) {
            Log.e(TAG, "characteristicWrite - null gatt obj !");
            return false;
        }

        if (false == mGatt.writeCharacteristic(btChar)) {
            mH.sendMsg_disconnect(100, "trigger by characteristicWrite fail");
            Log.e(TAG, "characteristicWrite - failed !");
            return false;
        }
        return true;
    }

    /**
     * The value arrives later through onCharacteristicRead and onDataRead. A false return means
     * the read was not queued, and unlike a failed write it does not trigger a disconnect.
     */
    public boolean readData(BluetoothGattCharacteristic btChar) {
        if (null == btChar || null == mGatt) {
            Log.e(TAG, "characteristicWrite - null gatt obj !");
            return false;
        }
        if (false == mGatt.readCharacteristic(btChar))
            return false;
        return true;
    }

    /**
     * Two steps are needed for notifications to arrive: enable them locally, then write the peer's
     * client configuration descriptor. True means only that the descriptor write was queued; the
     * outcome comes through onDescriptorWrite.
     */
    private static boolean setCharNotification(
            BluetoothGatt bleGatt, BluetoothGattCharacteristic btChar, boolean enable) {
        if (false == bleGatt.setCharacteristicNotification(btChar, enable)) {
            Log.e(TAG, "setCharNotification - setCharacteristicNotification - failed !");
            return false;
        }
        BluetoothGattDescriptor descriptor =
                btChar.getDescriptor(Descriptor.CLIENT_CHAR_CONFIG);
        if (null == descriptor) {
            Log.e(TAG, "setCharNotification - getDescriptor - failed !");
            return false;
        }
        byte[] value = (enable) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        descriptor.setValue(value);
        if (false == bleGatt.writeDescriptor(descriptor)) {
            Log.e(TAG, "setCharNotification - writeDescriptor - failed !");
            return false;
        }
        return true;
    }

    /**
     * Recorded through setLastErr and read back through getLastErr. It is null until the first
     * discovery result or the first failure.
     */
    public enum ERR {
        no_error,
        discover_services_failed,
        services_discovered_failed,
        services_check_failed,
        descriptor_check_failed,
    }

    /**
     * The ids rise in declaration order, so ordering by mId and by compareTo agree.
     */
    public enum STATE {
        idle(0x00),
        initial(0x01),
        prepare(0x0A),
        connecting(0x14),
        connected(0x1E),
        check_bonding_status(0x28),
        discovering_services(0x32),
        services_discovered(0x3c),
        setting_char_notifications(0x46),
        ready(0x50),
        disconnecting(0x5a),
        disconnected(0x64),
        closing(0x6e),
        closed(0x78),
        released(0x82),
        ;
        public int mId;

        STATE(int i) {
            mId = i;
        }

        /**
         * Reverse lookup by id. It returns null for an id that is not listed: getState(0x50) gives
         * ready, while getState(0x0B) gives null.
         */
        static STATE getState(int i) {
            if (i == idle.mId)
                return idle;
            if (i == initial.mId)
                return initial;
            if (i == prepare.mId)
                return prepare;
            if (i == connecting.mId)
                return connecting;
            if (i == connected.mId)
                return connected;
            if (i == check_bonding_status.mId)
                return check_bonding_status;
            if (i == discovering_services.mId)
                return discovering_services;
            if (i == services_discovered.mId)
                return services_discovered;
            if (i == setting_char_notifications.mId)
                return setting_char_notifications;
            if (i == ready.mId)
                return ready;
            if (i == disconnecting.mId)
                return disconnecting;
            if (i == disconnected.mId)
                return disconnected;
            if (i == closing.mId)
                return closing;
            if (i == closed.mId)
                return closed;
            if (i == released.mId)
                return released;
            return null;
        }
    }

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor. setCharNotification
     * writes it to switch notifications on or off.
     */
    public static class Descriptor {
        public static final UUID CLIENT_CHAR_CONFIG =
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    public static class CharData {
        /**
         * Holds the caller's array as given, without a copy.
         */
        protected byte[] data;

        /**
         * Returns null for an empty array or one longer than MAX_SIZE. For example, 20 bytes are
         * accepted and 21 give null.
         */
        static CharData createInstance(byte[] data) {
            if (0 < data.length && data.length <= MAX_SIZE) {
                return new CharData(data);
            } else {
                return null;
            }
        }

        private CharData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Returns false only when there is no callback or context to register with.
     */
    private boolean registerRecever() {
        if (mcb == null || mContext == null) {
            Log.e(TAG, "registerReceiver - failed to get context.");
            return false;
        }
        mBR.register(mContext);
        return true;

    }

    /**
     * Safe to call twice, because Receiver.unRegister checks mIsRegistered before unregistering.
     */
    private boolean unRegisterReceiver() {
        if (mcb == null || mContext == null) {
            Log.e(TAG, "registerReceiver - failed to get context.");
            return false;
        }
        mBR.unRegister(mContext);
        return true;
    }

    /**
     * A null argument puts in the logging placeholder, which is how MSG_RELEASE detaches the
     * client callback.
     */
    private void setCallback(Callback callback) {
        if (null == callback) {
            mcb = mCbNull;
            return;
        }
        mcb = callback;
    }

    public BluetoothDevice getBleDevice() {
        return mDev;
    }

    public ERR getLastErr() {
        return mLastErr;
    }

    public STATE getState() {
        return mState;
    }

    /**
     * Message codes shared by ConnectHandler and action(). The values are all different, and the
     * gaps between groups have no further use in this code.
     */
    final static int MSG_CONNECT                     = 0x0A;
    final static int MSG_CHECK_BOND                  = 0x14;
    final static int MSG_BONDED_REJECT               = 0x15;
    final static int MSG_DISCOVER_SERVICES           = 0x1E;
    final static int MSG_CHECK_SERVICES              = 0x28;
    final static int MSG_PREPARE_ENABLE_NOTIFICATIONS= 0x32;
    final static int MSG_CHAR_SET_NOTIFICATION       = 0x33;
    final static int MSG_CHAR_NOTIFICATION_ENABLED   = 0x35;
    final static int MSG_READY_TO_WORK               = 0x37;
    final static int MSG_DISCONNECT                  = 0x3C;
    final static int MSG_CHECK_DISCONNECT            = 0x3D;
    final static int MSG_CLOSE                       = 0x46;
    final static int MSG_RELEASE                     = 0x50;
    /**
     * A request for the current state is logged and ignored. The method is synchronized because
     * GATT callbacks and the handler both change the state.
     */
    synchronized void setState(STATE state) {
        if (state == mState) {
            Log.e(TAG, "setState : same state (" + state + ") - ignored !");
            return;
        }
        Log.i(TAG, "setState : " + mState + " -> " + state);
        mState = state;
    }

    /**
     * With delay 0, MSG_CHECK_SERVICES and MSG_PREPARE_ENABLE_NOTIFICATIONS run their next step
     * inline instead of posting it.
     */
    int action(int msg) {
        return action(msg, 0, null);
    }

    /**
     * Runs one step of the state machine. Each branch updates mState and then runs the next step
     * directly or posts it. The callers shown ignore the return value, and most branches end on
     * the final -1. Only MSG_DISCONNECT uses delay, as the wait before its follow-up check, and
     * obj, as a log text.
     */
    int action(int msg, long delay, Object obj) {
        if (MSG_CONNECT == msg) {
            setState(STATE.connecting);
            mGattCb = new BleConnectGattCallback();
            Log.i(TAG,"Device Connect Gatt");
            // From API 23 the LE transport is requested explicitly, and older versions use the
            // overload without a transport. autoConnect false asks for a direct connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mGatt = mDev.connectGatt(mContext, false, mGattCb,BluetoothDevice.TRANSPORT_LE);
            }
            else {
                mGatt = mDev.connectGatt(mContext, false, mGattCb);
            }
            return 0;
        } else if (MSG_CHECK_BOND == msg) {
            // A null gatt means the message outlived the link and is dropped.
            if (null == mGatt) {
                Log.i(TAG, "MSG_CHECK_BOND - mGatt==null - ignore out-of-date message.");
                return -1;
            }
            mGatt.getDevice().getBondState();
            String bondState = dbg.bt_bond_state(mGatt.getDevice().getBondState());
            // Acts only while in check_bonding_status. The receiver posts this message again on
            // each bond change during that state.
            if(STATE.check_bonding_status!=mState) {
                Log.i(TAG, "MSG_CHECK_BOND : " + bondState + " ignored.");
                return -1;
            }
            Log.i(TAG, "MSG_CHECK_BOND : " + bondState);
            mGatt.getDevice().getBondState();

        } else if (MSG_BONDED_REJECT == msg) {
            if (null == mGatt) {
                Log.i(TAG, "MSG_CHECK_BOND - mGatt==null - ignore out-of-date message.");
                return -1;
            }
            mcb.reportBondedState(BluetoothDevice.BOND_BONDING);
        }
        else if (MSG_DISCOVER_SERVICES == msg) {
            Log.i(TAG, "msg==MSG_DISCOVER_SERVICES");
            // Skipped once onMtuChanged has started discovery (or the link has moved on).
            if (mState.compareTo(STATE.discovering_services) >= 0) {
                return -1;
            }
            setState(STATE.discovering_services);
            // On a refusal the error is recorded and the client told. The state stays
            // discovering_services, so onMtuChanged will not retry this case.
            if (false == mGatt.discoverServices()) {
                Log.i(TAG, "MSG_DISCOVER_SERVICES : discoverServices() return failed");
                setLastErr(ERR.discover_services_failed);
                mcb.onDiscoverServicesFailed();
            }
        } else if (MSG_CHECK_SERVICES == msg) {
            // Reached from onServicesDiscovered, and from the receiver when bonding completes
            // during notification setup. Example: the callback lists UUIDs A and B and only A
            // exists. The map then holds A, onServiceCheck_found reports A true and B false, and
            // the callback's getResult decides whether the link goes on.
            mcb.onServicesDiscovered();
            // The list is iterated directly, so the callback must not return null here.
            List<UUID> list_uuid = mcb.serviceCheck_getUUIDs();
            Iterator<UUID> itor = list_uuid.iterator();
            Map<UUID, BluetoothGattService> mapService = new HashMap<UUID, BluetoothGattService>();
            while (itor.hasNext()) {
                UUID uuid = itor.next();
                BluetoothGattService btService = mGatt.getService(uuid);
                boolean isFound = !(null == btService);
                if (isFound)
                    mapService.put(uuid, btService);
                mcb.onServiceCheck_found(uuid, isFound);
            }
            mMapService = null; // set to null to check not available.
            // check all spec.
            if (false == mcb.serviceCheck_getResult()) {
                setLastErr(ERR.services_check_failed);
                mcb.onServiceCheck_done(false);
                Log.i(TAG, "MSG_CHECK_SERVICES : required service not found - sendMsg_disconnect() !");
                mH.sendMsg_disconnect(1000, "trigger by MSG_CHECK_SERVICES");
            } else {
                // Set to member instance if all services are found.
                mMapService = mapService;
                mcb.onServiceCheck_done(true);
                Log.i(TAG, "MSG_CHECK_SERVICES - sendMsg_prepareEnableNotifications()");
                // action(MSG_CHECK_SERVICES) always arrives with delay 0, so notification
                // preparation follows in the same call.
                if (delay == 0) {
                    action(MSG_PREPARE_ENABLE_NOTIFICATIONS);
                }
                else
                    mH.sendMsg_prepareEnableNotifications(0);
            }
        } else if (MSG_PREPARE_ENABLE_NOTIFICATIONS == msg) {
            // Rebuilds the queue from the checked services. An empty queue skips straight to ready
            // without entering setting_char_notifications.
            mArrangeCharSetNotification.reset(mGatt, mMapService, mcb);
            if (mArrangeCharSetNotification.listIsEmpty()) {
                mH.sendMsg_readyToWork(0);
                return 0;
            }
            setState(STATE.setting_char_notifications);
            if (delay == 0)
                action(MSG_CHAR_SET_NOTIFICATION);
            else
                mH.sendMsg_charSetNotification(0);
        } else if (MSG_CHAR_SET_NOTIFICATION == msg) {
            // Pops and writes the next characteristic. On failure, a null active item means the
            // queue had run out, so the link goes to ready. Otherwise the item is marked failed
            // and MSG_CHAR_NOTIFICATION_ENABLED is posted, so the client hears false for it and
            // the loop goes on to the rest.
            boolean isSuccess = mArrangeCharSetNotification.enableNotification(mGatt);
            if (true == isSuccess) {
                Log.i(TAG, "MSG_CHAR_SET_NOTIFICATION - wait onDescriptorWrite to notify write success !");
            } else {
                Log.i(TAG, "MSG_CHAR_SET_NOTIFICATION - failed to enable notification.");
                ArrangeNotificationCharList.Active active = mArrangeCharSetNotification.mActive;
                if (null == active.item) {
                    mH.sendMsg_readyToWork(0);
                    return 0;
                }
                active.setResult(BluetoothGatt.GATT_FAILURE, true);
                mH.sendMsg_charNotificationEnabled(0);
            }
        } else if (MSG_CHAR_NOTIFICATION_ENABLED == msg) {
            // The active item must be set here. Both entry paths, the onDescriptorWrite post and a
            // failed write with an item, ensure it is.
            ArrangeNotificationCharList.Active active = mArrangeCharSetNotification.mActive;
            mcb.onCharacteristicNotification_enabled(active.item.mBtService.getUuid(),
                    active.item.mBtChar.getUuid(),
                    active.isNotificationEnabled());
            // While characteristics remain, the next one starts inline, so each descriptor write
            // starts only after the previous one has completed.
            if (!mArrangeCharSetNotification.listIsEmpty()) {
                action(MSG_CHAR_SET_NOTIFICATION);
                return 0;
            }
            // The client's overall verdict comes once every queued characteristic has reported.
            // False disconnects after 100 ms and true moves to ready.
            boolean ret = mcb.characteristicNotification_getResult();
            mcb.onCharacteristicNotification_done(ret);
            if (!ret) {
                Log.i(TAG, "MSG_CHAR_NOTIFICATION_ENABLED : required characteristic notifications not enabled - sendMsg_disconnect() !");
                mH.sendMsg_disconnect(100, "trigger by MSG_CHAR_NOTIFICATION_ENABLED");
            }
            else{
                mH.sendMsg_readyToWork(0);
            }
        } else if (MSG_READY_TO_WORK == msg) {
            // Once ready, getCharacteristic returns the checked characteristics, and disconnect()
            // still accepts a call.
            setState(STATE.ready);
            mcb.onReadyToWork();
        } else if (MSG_DISCONNECT == msg) {
            // When posted, delay is 500 (from handleMessage), so the check runs half a second
            // after gatt.disconnect(), giving the ACL disconnect broadcast time to arrive.
            String message = "MSG_DISCONNECT:"+ obj;
            Log.i(TAG, message);
            if (null != mGatt && !mflag_gatt_disconnect_called) {
                mGatt.disconnect();
                mflag_gatt_disconnect_called = true;
                setState(STATE.disconnecting);
            }
            // The check is posted even when gatt.disconnect() was already called, but
            // sendMsg_check_disconnect drops a duplicate that is already queued.
            mH.sendMsg_check_disconnect(delay);
        } else if (MSG_CHECK_DISCONNECT == msg) {
            // Decides how the link ends. The force flag, or an ACL disconnect seen, means
            // disconnected, followed by close after 50 ms. An ACL connect seen without a
            // disconnect means wait: nothing is reposted, and the later ACL disconnect broadcast
            // posts the next check. With neither flag the link never came up, so
            // onConnected(false) is reported and close runs at once.
            if (STATE.closed == mState) {
                Log.i(TAG, "MSG_CHECK_DISCONNECT - igored - already in STATE.closed !");
                return -1;
            }
            if (mBR.mflag_force_disconnected) {
                Log.i(TAG, "MSG_CHECK_DISCONNECT - mflag_force_disconnected");
                setState(STATE.disconnected);
                mcb.onDisconnected();
                mH.sendMsg_close(50);
            } else if (mBR.mflag_got_acl_connected) { // connected, wait for the acl disconnect.
                if (mBR.mflag_got_acl_disconnected) {
                    Log.i(TAG, "MSG_CHECK_DISCONNECT - mflag_got_acl_disconnected");
                    setState(STATE.disconnected);
                    mcb.onDisconnected();
                    mH.sendMsg_close(50);
                } else {
                    Log.i(TAG, "MSG_CHECK_DISCONNECT - wait acl disconnect");
                }
            } else if (mBR.mflag_got_acl_disconnected) {
                Log.i(TAG, "MSG_CHECK_DISCONNECT - mflag_got_acl_disconnected");
                setState(STATE.disconnected);
                mcb.onDisconnected();
                mH.sendMsg_close(50);
            } else { // never connected
                Log.i(TAG, "MSG_CHECK_DISCONNECT - never connected before.");
                mcb.onConnected(false);

                setState(STATE.closing);
                action(MSG_CLOSE);
            }
        } else if (MSG_CLOSE == msg) {
            // An unexpected state is only logged, and close still proceeds.
            if (STATE.disconnected != mState &&
                    STATE.closing != mState) {
                Log.e(TAG, "MSG_CLOSE : state error. state=[" + mState + "], should be [disconnected] or [closing]");
            }
            if (null != mGatt && !mflag_gatt_close_called) {
                Log.i(TAG, "MSG_CLOSE: mGatt.close().");
                mGatt.close();
                mflag_gatt_close_called = true;
            }
            setState(STATE.closed);
            // Called directly, with the state now closed, so the release completes in the same
            // pass.
            action(MSG_RELEASE);
        } else if (MSG_RELEASE == msg) {
            // At or before ready, release first has to tear the link down. MSG_CLOSE will call
            // this branch again once closed.
            if (mState.compareTo(STATE.ready)<=0) {
                Log.i(TAG, "MSG_RELEASE - send disconnect msg");
                mH.sendMsg_disconnect(0, "trigger by MSG_RELEASE");
                return -1;
            }
            // States from disconnecting to closing mean teardown is under way. Its own MSG_CLOSE
            // will finish the release.
            if(mState != STATE.closed){
                Log.i(TAG, "MSG_RELEASE : state="+mState+" disconnect is already in progress - ignore.");
                return -1;
            }
            if(mState == STATE.released){
                return 0;
            }
            mcb.onReleased(); // before set to null
            setState(STATE.released);
            // Clearing the gatt makes any late bond message drop itself. Removing every queued
            // message and posted runnable stops stale steps, including pending descriptor results,
            // from running after release.
            mGatt = null;
            unRegisterReceiver();
            mH.removeCallbacksAndMessages(null);
            setCallback(null);
        }

        return -1;
    }

    /**
     * Supplies the UUID lists and the pass or fail verdicts that drive the checks, and receives
     * every step's result. Methods are called from the handler and from GATT callbacks.
     */
    public interface Callback {
        List<UUID> serviceCheck_getUUIDs();

        /**
         * Asked after each service has been reported through onServiceCheck_found. False
         * disconnects the link.
         */
        boolean serviceCheck_getResult();

        /**
         * Called with the main service UUID. A null or empty list queues no notifications for that
         * service.
         */
        List<UUID> characteristicNotification_getMainUUIDs(UUID uuid);

        /**
         * Called with the battery service UUID, under the same null or empty rule as the main
         * list.
         */
        List<UUID> characteristicNotification_getBatteryUUIDs(UUID uuid);

        /**
         * Asked once, after every queued notification has reported. False disconnects.
         */
        boolean characteristicNotification_getResult();

        /**
         * True sends the link through check_bonding_status before discovery.
         */
        boolean checkBondIsRequired();

        void onConnectFail();

        void onConnected(boolean success);

        void onDiscoverServicesFailed();

        void onServicesDiscoveredFailed();

        void onServicesDiscovered();

        void onServiceCheck_found(UUID uuid, boolean isFound);

        void onServiceCheck_done(boolean success);

        void onCharacteristicNotification_enabled(UUID serviceId, UUID charId, boolean success);

        void onCharacteristicNotification_done(boolean success);

        void onReadyToWork();

        void onDataReceived(UUID CharId, byte[] data);

        void onDataRead(UUID charId, byte[] data, boolean success);

        void onDataWrote(UUID charId, boolean success);

        /**
         * Receives the GATT status of a connection state change that failed.
         */
        void onForceToClose(int arg1);

        void onDisconnected();

        void onReleased();

        /**
         * Called with BOND_BONDING when a bonding attempt falls back to BOND_NONE.
         */
        void reportBondedState(int error);

        /**
         * Logging stubs used when no client callback is set. Every query answers false or null.
         */
        public static class Null implements Callback {
            @Override
            public void onConnected(boolean success) {
                Log.i(TAG, "Null.onConnected");
            }

            @Override
            public void onConnectFail() {
                Log.i(TAG, "Null.onConnectFail");
            }

            @Override
            public void onDiscoverServicesFailed() {
                Log.i(TAG, "Null.onDiscoverServicesFailed");
            }

            @Override
            public void onServicesDiscoveredFailed() {
                Log.i(TAG, "Null.onServicesDiscoveredFailed");
            }

            @Override
            public void onServicesDiscovered() {
                Log.i(TAG, "Null.onServicesDiscovered");
            }

            @Override
            public void onServiceCheck_found(UUID uuid, boolean isFound) {
                Log.i(TAG, "Null.onServiceCheck_found");
            }

            @Override
            public void onServiceCheck_done(boolean success) {
                Log.i(TAG, "Null.onServiceCheck_done");
            }

            @Override
            public void onCharacteristicNotification_enabled(UUID serviceUuid, UUID charId, boolean success) {
                Log.i(TAG, "Null.onCharacteristicNotification_enabled");
            }

            @Override
            public void onCharacteristicNotification_done(boolean success) {
                Log.i(TAG, "Null.onCharacteristicNotification_done");
            }

            @Override
            public void onReadyToWork() {
                Log.i(TAG, "Null.onReadyToWork");
            }

            @Override
            public void onDataReceived(UUID CharId, byte[] data) {
                Log.i(TAG, "Null.onDataReceived");
            }

            @Override
            public void onDataRead(UUID charId, byte[] data, boolean success) {
                Log.i(TAG, "Null.onDataRead");
            }

            @Override
            public void onDataWrote(UUID charId, boolean success) {
                Log.i(TAG, "Null.onDataWrote");
            }

            @Override
            public void onForceToClose(int arg1) {
                Log.i(TAG, "Null.onForceToClose");
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "Null.onDisconnected");
            }

            @Override
            public void onReleased() {
                Log.i(TAG, "Null.onReleased");
            }

            @Override
            public void reportBondedState(int error){
                Log.i(TAG,"Null.reportBondedState");
            }

            @Override
            public boolean checkBondIsRequired(){
                Log.i(TAG,"Null.checkBondIsRequired");
                return false;
            }

            @Override
            public List<UUID> serviceCheck_getUUIDs() {
                Log.i(TAG, "Null.serviceCheck_getUUIDs");
                return null;
            }

            @Override
            public boolean serviceCheck_getResult() {
                Log.i(TAG, "Null.serviceCheck_getResult");
                return false;
            }

            @Override
            public List<UUID> characteristicNotification_getMainUUIDs(UUID uuid) {
                Log.i(TAG, "Null.characteristicNotification_getUUIDs");
                return null;
            }

            @Override
            public List<UUID> characteristicNotification_getBatteryUUIDs(UUID uuid) {
                Log.i(TAG, "Null.characteristicNotification_getBatteryUUIDs");
                return null;
            }

            @Override
            public boolean characteristicNotification_getResult() {
                Log.i(TAG, "Null.characteristicNotification_getResult");
                return false;
            }
        }

    }

    /**
     * onDescriptorWrite raises notify_count. dbg_checkWaitNotifyCnt only logs when the two
     * counters differ.
     */
    class SyncToken {
        Object token;
        int wait_count;
        int notify_count;

        SyncToken() {
            token = new Object();
            wait_count = 0;
            notify_count = 0;
        }

        void dbg_checkWaitNotifyCnt(String function) {
            if (wait_count != notify_count) {
                Log.e(TAG, function + " [ wait(" + wait_count + ")-notify(" + notify_count + ") count mismatch !! ]");
            }
        }

    }

    class BleConnectGattCallback extends BluetoothGattCallback {
        boolean mflag_gotState_connected = false;
        boolean mflag_gotState_disconnected = false;

        public BleConnectGattCallback() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: status=" + status + " newState=" + newState);
            boolean forceToClose = false;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onConnectionStateChange: status(" + dbg.bt_gatt_status(status) + ")!=GATT_SUCCESS newState=" + dbg.bt_profile_state(newState) + " [");
                forceToClose = true;
            } else {
                Log.i(TAG, "onConnectionStateChange: newState=" + dbg.bt_profile_state(newState) + " [");
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A late connect report after teardown has marked the link disconnected is
                // ignored.
                if(getState() == STATE.disconnected)
                    return;
                // NOTE!!! force high priority on success connected.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // On success, onMtuChanged starts service discovery; discovery is also posted
                // below after 100 ms, and whichever comes second is skipped.
                gatt.requestMtu(517);
                setState(STATE.connected);
                BleConnection.this.mcb.onConnected(true);
                mflag_gotState_connected = true;

                if (mcb.checkBondIsRequired()) {
                    Log.i(TAG, "onConnectionStateChange: check bond");
                    // The state is set after posting, but the 100 ms delay means it is
                    // check_bonding_status by the time MSG_CHECK_BOND runs.
                    mH.sendMsg_checkBond(100);
                    setState(STATE.check_bonding_status);
                }else {
                    Log.i(TAG, "onConnectionStateChange: discoverServices");
                    mH.sendMsg_discoverServices(100);
                }

            }
            // Connection failure: disconnect, which closes the gatt afterwards.
            if (forceToClose) {
                Log.e(TAG, "onConnectionStateChange - force to close gatt !");
                mcb.onForceToClose(status);
                setState(STATE.disconnected);
                mflag_gotState_disconnected = true;
                mH.sendMsg_disconnect(100, "trigger by onConnectionStateChange forceToClose");
            }
            Log.i(TAG, "onConnectionStateChange ]");
        }

        /**
         * Invoked when services are discovered; on success, checks the required services.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // services_discovered is set even on failure. On failure the MTU request is repeated,
            // and a successful onMtuChanged in that state starts discovery again. On success the
            // service check runs directly on this callback's thread instead of through the
            // handler.
            super.onServicesDiscovered(gatt, status);

            setState(STATE.services_discovered);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.requestMtu(517);
                setLastErr(ERR.services_discovered_failed);
                mcb.onServicesDiscoveredFailed();

            } else {
                setLastErr(ERR.no_error);
                BleConnection.this.action(MSG_CHECK_SERVICES);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mcb.onDataRead(characteristic.getUuid(), null, false);
            } else {
                mcb.onDataRead(characteristic.getUuid(), characteristic.getValue().clone(), true);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mcb.onDataWrote(characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.i(TAG,"onCharacteristicChanged  characteristic.getValue().clone() = "+ Arrays.toString(characteristic.getValue().clone()));
            mcb.onDataReceived(characteristic.getUuid(), characteristic.getValue().clone());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The notify ends the 50 ms wait in setNotificationEnable early if a thread is
            // waiting.
            if (BleConnection.this.mSync != null) {
                synchronized (BleConnection.this.mSync.token) {
                    BleConnection.this.mSync.notify_count++;
                    BleConnection.this.mSync.token.notify();
                }
            }
            Log.i(TAG, "onDescriptorWrite : status=" + dbg.bt_gatt_status(status));
            Log.i(TAG, "onDescriptorWrite : reBonded = "+ reBonded);
            // Any descriptor write completion is taken as the result for the active item. It and
            // the next step run on the handler, in turn with its other steps.
            mH.post(() -> {
                mArrangeCharSetNotification.mActive.setResult(status, true);
                BleConnection.this.action(MSG_CHAR_NOTIFICATION_ENABLED);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Starts the first discovery unless MSG_DISCOVER_SERVICES has, or retries a failed one.
            STATE state = getState();
            // Example: the first MTU success while connected starts discovery and moves to
            // discovering_services, so the later MSG_DISCOVER_SERVICES skips. A failed MTU status
            // leaves discovery to that posted message.
            if(status == BluetoothGatt.GATT_SUCCESS && (state.compareTo(STATE.discovering_services) < 0
                    || state == STATE.services_discovered)){
                setState(STATE.discovering_services);
                gatt.discoverServices();
            }
        }
    }

    /**
     * Thin senders that map each step to its message code. Only the disconnect sender with a
     * description and the check-disconnect sender drop a duplicate already waiting in the queue.
     */
    class ConnectHandler extends QuickHandler {
        boolean sendMsg_connect(long delay){
            return sendMsg(delay, MSG_CONNECT);
        }
        boolean sendMsg_checkBond(long delay){
            return sendMsg(delay, MSG_CHECK_BOND);
        }
        boolean sendMsg_bondReject(long delay){
            return sendMsg(delay, MSG_BONDED_REJECT);
        }
        boolean sendMsg_discoverServices(long delay){
            return sendMsg(delay, MSG_DISCOVER_SERVICES);
        }
        boolean sendMsg_checkServices(long delay){
            return sendMsg(delay, MSG_CHECK_SERVICES);
        }
        boolean sendMsg_prepareEnableNotifications(long delay)
        {
            return sendMsg(delay, MSG_PREPARE_ENABLE_NOTIFICATIONS);
        }
        boolean sendMsg_charSetNotification(long delay){
            return sendMsg(delay, MSG_CHAR_SET_NOTIFICATION);
        }
        boolean sendMsg_charNotificationEnabled(long delay){
            return sendMsg(delay, MSG_CHAR_NOTIFICATION_ENABLED);
        }
        boolean sendMsg_readyToWork(long delay){
            return sendMsg(delay, MSG_READY_TO_WORK);
        }
        /**
         * This overload posts without the duplicate check.
         */
        boolean sendMsg_disconnect(long delay){
            return sendMsg(delay, MSG_DISCONNECT, null);
        }
        boolean sendMsg_disconnect(long delay, String desc){
            // Returns true when a disconnect is already queued. The description of the dropped
            // request is only logged.
            if(hasMessages(MSG_DISCONNECT)) {
                Log.i(TAG, "sendMsg_disconnect : msg already in queue. discard ["+desc+"]");
                return true;
            }
            return sendMsg(delay, MSG_DISCONNECT, desc);
        }
        boolean sendMsg_check_disconnect(long delay){
            if(hasMessages(MSG_CHECK_DISCONNECT)){
                Log.i(TAG, "sendMsg_check_disconnect - ignore - message already in queue");
                return true;
            }
            return sendMsg(delay,MSG_CHECK_DISCONNECT);
        }

        boolean sendMsg_close(long delay){
            return sendMsg(delay, MSG_CLOSE);
        }
        boolean sendMsg_release(long delay){
            return sendMsg(delay,MSG_RELEASE);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_CONNECT) {
                action( MSG_CONNECT);
            }else if(msg.what==MSG_CHECK_BOND) {
                // Ignored by action() if !(mState == check_bonding_status)

                action(MSG_CHECK_BOND);
            }else if(msg.what==MSG_BONDED_REJECT){
                action(MSG_BONDED_REJECT);
            }else if(msg.what==MSG_DISCOVER_SERVICES) {
                action(MSG_DISCOVER_SERVICES);
            }else if(msg.what==MSG_CHECK_SERVICES){
                action(MSG_CHECK_SERVICES);
            }else if(msg.what==MSG_PREPARE_ENABLE_NOTIFICATIONS) {
                action(MSG_PREPARE_ENABLE_NOTIFICATIONS);
            }else if(msg.what==MSG_CHAR_SET_NOTIFICATION) {
                action(MSG_CHAR_SET_NOTIFICATION);
            }else if(msg.what==MSG_CHAR_NOTIFICATION_ENABLED)
            {
                action(MSG_CHAR_NOTIFICATION_ENABLED);
            }else if(msg.what==MSG_READY_TO_WORK) {
                action(MSG_READY_TO_WORK);
            }else if(msg.what==MSG_DISCONNECT){
                action(MSG_DISCONNECT, 500, msg.obj);
            }else if(msg.what==MSG_CHECK_DISCONNECT){
                action(MSG_CHECK_DISCONNECT);
            }else if(msg.what==MSG_CLOSE ){
                action(MSG_CLOSE);
            }else if(msg.what==MSG_RELEASE ){
                action(MSG_RELEASE);
            }

        }
    }

    /**
     * Pairs a characteristic with its service so the notification result can be reported with both
     * UUIDs. Both arguments must be non-null, because the constructor logs their UUIDs.
     */
    class NotificationChar {
        BluetoothGattService mBtService;
        BluetoothGattCharacteristic mBtChar;

        public NotificationChar(BluetoothGattService btService, BluetoothGattCharacteristic btChar) {
            mBtService = btService;
            mBtChar = btChar;
            Log.i(TAG, "NotificationChar[S,C]:[" + mBtService.getUuid().toString() + ", " + mBtChar.getUuid().toString() + "]");
        }
    }

    /**
     * FIFO queue of characteristics, rebuilt by each MSG_PREPARE_ENABLE_NOTIFICATIONS. mActive
     * holds the one whose descriptor write is in flight.
     */
    class ArrangeNotificationCharList {
        ArrayList<NotificationChar> mListChar = new ArrayList<NotificationChar>();
        BluetoothGatt mGatt;
        Active mActive = new Active();

        private ArrangeNotificationCharList() {
        }

        /**
         * Only the battery service and the main service from BleDevUUIDs are considered, and other
         * checked services are skipped. Within a service the order follows the callback's list,
         * and characteristic IDs the service lacks are dropped. Example: battery list [A, B] with
         * B absent queues only A. The order across services follows HashMap key iteration.
         */
        private ArrayList<NotificationChar> getNotificationCharList(Map<UUID, BluetoothGattService> mapService, Callback cb) {
            ArrayList<NotificationChar> listNC = new ArrayList<NotificationChar>();
            Iterator<UUID> itorServiceId = mapService.keySet().iterator();
            while (itorServiceId.hasNext()) {
                UUID serviceId = itorServiceId.next();
                if (serviceId.equals(BleDevUUIDs.IataEbadgeUUIDs.battery_service)) {
                    // battery service
                    BluetoothGattService svc = mapService.get(serviceId);
                    List<UUID> listCharId = cb.characteristicNotification_getBatteryUUIDs(serviceId);
                    if (null == listCharId ||
                            0 == listCharId.size()) {
                        continue;
                    }
                    Iterator<UUID> itorCharId = listCharId.iterator();
                    while (itorCharId.hasNext()) {
                        UUID charId = itorCharId.next();
                        BluetoothGattCharacteristic btChar = svc.getCharacteristic(charId);
                        if (null == btChar) continue;
                        listNC.add(new NotificationChar(svc, btChar));
                    }
                } else if (serviceId.equals(BleDevUUIDs.IataEbadgeUUIDs.service)) {
                    // main service
                    BluetoothGattService svc = mapService.get(serviceId);
                    List<UUID> listCharId = cb.characteristicNotification_getMainUUIDs(serviceId);
                    if (null == listCharId ||
                            0 == listCharId.size()) {
                        continue;
                    }
                    Iterator<UUID> itorCharId = listCharId.iterator();
                    while (itorCharId.hasNext()) {
                        UUID charId = itorCharId.next();
                        BluetoothGattCharacteristic btChar = svc.getCharacteristic(charId);
                        if (null == btChar) continue;
                        listNC.add(new NotificationChar(svc, btChar));
                    }
                }
            }
            return listNC;
        }

        void reset(BluetoothGatt gatt, Map<UUID, BluetoothGattService> mapService, Callback cb) {
            mGatt = gatt;
            // mapService must be non-null, because its key set is iterated. After a passed service
            // check it is.
            mListChar = getNotificationCharList(mapService, cb);
            mActive.reset();
        }

        boolean listIsEmpty() {
            return (0 == mListChar.size());
        }

        /**
         * An empty queue clears the active item and returns false, and the caller reads the null
         * item as all done.
         */
        boolean enableNotification(BluetoothGatt gatt) {
            if (listIsEmpty()) {
                mActive.reset();
                return false;
            }
            // The head is taken off the queue before its write is attempted.
            NotificationChar item = rmItem(0);

            mActive.reset(item);
            return mActive.setNotificationEnable(gatt);
        }

        NotificationChar rmItem(int index) {
            // An index outside the list is logged and gives null instead of throwing.
            if (0 <= index && mListChar.size() > index) {
                return mListChar.remove(index);
            }
            Log.e(TAG, "rmItem - index out-of-range.(index=" + index + ")");
            return null;
        }

        /**
         * Tracks the characteristic currently being enabled and its outcome.
         */
        class Active {
            NotificationChar item;
            int count;
            int gattStatus;
            boolean isRunning;
            boolean isDone;

            Active() {
                reset();
            }

            boolean setNotificationEnable(BluetoothGatt gatt) {
                // count is cleared when a characteristic becomes active, so
                // MAX_TRY_NOTIFICATION_ENABLED caps the descriptor writes per characteristic. Once
                // the cap is reached, a disconnect check is posted and the call returns false.
                if (MAX_TRY_NOTIFICATION_ENABLED == count) {
                    Log.e(TAG, "setNotificationEnable  : failed to enable after retry "+(MAX_TRY_NOTIFICATION_ENABLED/2)+" times.");
                    mH.sendMsg_check_disconnect(100);
                    return false;
                }
                count++;
                // Holding the token, waits up to 50 ms before writing. A descriptor write
                // completion notifies the token and ends the wait early.
                synchronized (mSync.token) {
                    try {
                        mSync.token.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return setCharNotification(
                            gatt,
                            item.mBtChar,
                            true);
                }
            }

            boolean isNotificationEnabled() {
                // A freshly reset item has gattStatus 0, the same value as GATT_SUCCESS, so only
                // isDone keeps it from reading as enabled.
                return (isDone && (gattStatus == BluetoothGatt.GATT_SUCCESS));
            }

            /**
             * Keeps count. Only reset(item) clears it, when a new characteristic becomes active.
             */
            void reset() {
                item = null;
                gattStatus = 0;
                isDone = false;
                isRunning = false;
            }

            void reset(NotificationChar item) {
                this.item = item;
                count = 0;
                gattStatus = 0;
                isDone = false;
                isRunning = false;
            }

            void setResult(int status, boolean isDone) {
                this.gattStatus = status;
                this.isDone = isDone;
            }
        }
    }

    /**
     * Watches system Bluetooth broadcasts and handles only those for mDev. Its flags are only ever
     * set to true, so they describe the whole life of this connection object.
     */
    class Receiver extends BroadcastReceiver {
        boolean mIsRegistered = false;
        boolean mflag_got_acl_connected = false;
        boolean mflag_got_acl_disconnected = false;
        boolean mflag_force_disconnected = false;

        void register(Context context) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentfilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentfilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            // Registers mBR, the outer object's receiver, for five device actions.
            context.registerReceiver(mBR, intentfilter);
            mIsRegistered = true;
            Log.i(TAG, "BleReceiver - registered !");
        }

        void unRegister(Context context) {
            if (mIsRegistered) {
                context.unregisterReceiver(mBR);
                mIsRegistered = false;
                Log.i(TAG, "BleReceiver - unregistered !");
            }
        }

        /**
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action = " + action);
            // Sets only the flag. MSG_CHECK_DISCONNECT uses it to know a link came up and so must
            // wait for the matching disconnect.
            if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mDev.equals(device)==false)
                    return;
                Log.i(TAG, "onReceiver : " + action);
                mflag_got_acl_connected = true;
            }else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mDev.equals(device)==false)
                    return;
                Log.i(TAG, "onReceiver : " + action);
                int beforeState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.i(TAG, "BT:ACTION_BOND_STATE_CHANGED - " + dbg.bt_bond_state(beforeState) + " -> " + dbg.bt_bond_state(currentState));

                // To catch bonding process reject .
                if ((dbg.bt_bond_state(beforeState) == "BOND_BONDING")
                        && (dbg.bt_bond_state(currentState) == "BOND_NONE")) {
                    mH.sendMsg_bondReject(0);
                }

                Log.i(TAG, "onReceiver : mState = " +mState);
                // While waiting on the bond, each change reposts the bond check. If bonding
                // completes during notification setup, the service check is redone after 1000 ms,
                // which rebuilds the notification queue.
                if(STATE.check_bonding_status==mState) {
                    Log.i(TAG, "send check bond message.");
                    mH.sendMsg_checkBond(0);
                } else if (STATE.setting_char_notifications == mState
                        && dbg.bt_bond_state(currentState) == "BOND_BONDED") {
                    mH.sendMsg_checkServices(1000);
                }
            }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mDev.equals(device)==false)
                    return;
                Log.i(TAG, "onReceiver : " + action);
                // This broadcast ends the wait branch of MSG_CHECK_DISCONNECT by posting a fresh
                // check after 100 ms.
                mflag_got_acl_disconnected = true;
                mH.sendMsg_check_disconnect(100);
            }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)){
                // The device is filtered, but this action triggers no step.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(mDev.equals(device)==false)
                    return;

            }
        }
    }

    /**
     * Turns Bluetooth integer codes into labels for logs. bt_bond_state labels are also compared
     * by the receiver.
     */
    static class dbg {
        static String bt_bond_state(int state) {
            String ret = "";

            // Callers compare the returned labels, so their text must stay as is.
            if (BluetoothDevice.BOND_NONE == state) {
                ret = "BOND_NONE";
            } else if (BluetoothDevice.BOND_BONDING == state) {
                ret = "BOND_BONDING";
            } else if (BluetoothDevice.BOND_BONDED == state) {
                ret = "BOND_BONDED";
            } else {
                // An unknown value becomes BOND_STATE_UNKNOW followed by the number in
                // parentheses, which matches none of the labels the receiver compares.
                ret += "BOND_STATE_UNKNOW(" + state;
                ret += ")";
                Log.e(TAG, "dbg.bt_bond_state: " + ret);
            }
            return ret;
        }

        static String bt_gatt_status(int status) {
            // Codes with no named constant used here are matched by raw value. Anything else keeps
            // the GATT_XXXX label and is logged with its number.
            String ret = "GATT_XXXX";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ret = "GATT_SUCCESS";
            } else if (BluetoothGatt.GATT_READ_NOT_PERMITTED == status) {
                ret = "GATT_READ_NOT_PERMITTED";
            } else if (BluetoothGatt.GATT_WRITE_NOT_PERMITTED == status) {
                ret = "GATT_WRITE_NOT_PERMITTED";
            } else if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status) {
                ret = "GATT_INSUFFICIENT_AUTHENTICATION";
            } else if (BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED == status) {
                ret = "GATT_REQUEST_NOT_SUPPORTED";
            } else if (BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {
                ret = "GATT_INSUFFICIENT_ENCRYPTION";
            } else if (BluetoothGatt.GATT_INVALID_OFFSET == status) {
                ret = "GATT_INVALID_OFFSET";
            } else if (BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH == status) {
                ret = "GATT_INVALID_ATTRIBUTE_LENGTH";
            } else if (BluetoothGatt.GATT_CONNECTION_CONGESTED == status) {
                ret = "GATT_CONNECTION_CONGESTED";
            } else if (BluetoothGatt.GATT_FAILURE == status) {
                ret = "GATT_FAILURE";
            } else if (0x08 == status) {
                ret = "GATT_CONN_TIMEOUT";
                Log.e(TAG, "dbg_bt_gatt_status - gatt internal status 0x08 " + ret);

            } else if (0x13 == status) {
                ret = "GATT_CONN_TERMINATE_PEER_USER";
                Log.e(TAG, "dbg_bt_gatt_status - gatt internal status 0x13 " + ret + " ");
            } else if (0x16 == status) {
                ret = "CONN_TERMINATE_LOCAL_HOST"; //0x16
                Log.e(TAG, "dbg_bt_gatt_status - gatt internal status 0x16 " + ret);
            } else if (0x3e == status) {
                ret = "CONN_FAIL_ESTABLISH";
                Log.e(TAG, "dbg_bt_gatt_status - gatt internal status 0x3E " + ret);
            } else {
                Log.e(TAG, "dbg_bt_gatt_status : " + ret + " unknown value(" + status + ")");
            }

            return ret;
        }

        static String bt_profile_state(int state) {
            // Unknown states keep the UNKNOWN STATE label with the raw number appended.
            String ret = "UNKNOWN STATE=" + state;
            if (BluetoothProfile.STATE_CONNECTED == state) {
                ret = "STATE_CONNECTED";
            } else if (BluetoothProfile.STATE_CONNECTING == state) {
                ret = "STATE_CONNECTING";
            } else if (BluetoothProfile.STATE_DISCONNECTING == state) {
                ret = "STATE_DISCONNECTING";
            } else if (BluetoothProfile.STATE_DISCONNECTED == state) {
                ret = "STATE_DISCONNECTED";
            }

            return ret;
        }

    }
}
