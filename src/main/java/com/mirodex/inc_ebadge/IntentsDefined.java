/*
 * Defines the shared vocabulary between app code and a BLE badge service: numeric status and error
 * codes with reverse lookups, action names and extra keys that travel as Intent strings, a
 * parcelable tag record and a serializable scan result. The makeToServiceIntent overloads write an
 * Action's name onto a caller-supplied Intent as its action and attach at most one extra, keyed by
 * an ExtraName constant's name, so sender and receiver must agree on these enum names. Codes
 * travel as plain ints, and getStatus and getErrorCode turn them back into constants, returning
 * null for any value not listed.
 */
package com.mirodex.inc_ebadge;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class IntentsDefined {
    /**
     * Written as the first field of every EbadgeTag parcel, because the no-arg constructor stamps
     * it into ver.
     */
    public static final long EbadgeTag_CLASS_VERSION = 1;
    public static final String BLE_SERVICE_PKT = "com.mirodex.lib_ebadge";
    public static final String BLE_SERVICE_CLASS = "com.mirodex.nfc.lib_ebadge.BleServiceImpl";
    public static final String Version = "1.0";
    static final String TAG = "IntentsDefined";

    /**
     * Connection states carried as ints spaced by 10, from Scanning (10) to ReconnectStop (80);
     * getValue gives the int and getStatus maps it back.
     */
    public enum Status {
        Scanning(10), Connecting(20), Connected(30), Disconnecting(40),
        Disconnected(50), Reconnecting(60), Reconnected(70), ReconnectStop(80);
        int val;
        Status(int v) { val = v; }

        /**
         * Walks the constants in declaration order and compares each value: 30 gives Connected,
         * while 35 or any other unlisted int gives null, so callers must handle null.
         */
        public static Status getStatus(int value) {
            if (value == Scanning.getValue()) {
                return Scanning;
            } else if (value == Connecting.getValue()) {
                return Connecting;
            } else if (value == Connected.getValue()) {
                return Connected;
            } else if (value == Disconnecting.getValue()) {
                return Disconnecting;
            } else if (value == Disconnected.getValue()) {
                return Disconnected;
            } else if (value == Reconnecting.getValue()) {
                return Reconnecting;
            } else if (value == Reconnected.getValue()) {
                return Reconnected;
            } else if (value == ReconnectStop.getValue()) {
                return ReconnectStop;
            } else {
                return null;
            }
        }

        public int getValue() { return val; }
    }
    /**
     * Result codes in bands: 0 to 99 for connection and radio events, 100 to 113 for successes,
     * 199 to 222 for failures and device power or battery states, and 300 and up for unsupported
     * intents and polling. 106 is skipped, so getErrorCode(106) returns null.
     */
    public enum ErrorCode {
        Service_Release_success(0), Device_not_found(10), Connect_failed(20), Read_failed(30),
        Device_bonding_has_been_cleared(40), No_Connection(50),
        Reconnect_device_fail(60), Cancel_reconnect(70), Retry_command_not_set(80),
        Ble_state_on(90), Ble_state_off(99), Send_success(100), Refresh_success(101), Set_account_success(102), Get_account_success(103),
        Set_link_key_success(104), Get_Link_key_success(105), Set_time_success(107), Clean_success(108), Get_time_success(109),
        Get_status_success(110), Set_expired_time_success(111), Send_preload_success(112), Set_MTU_Size_success(113),
        Image_Size_unmatch(199), Send_Image_fail(200), Send_Refresh_fail(201), Send_Get_Time_fail(202),
        Set_Expired_Time_fail(203), Get_Status_fail(204), Clean_fail(205), Set_Account_fail(206),
        Get_Account_fail(207), Set_Link_Key_fail(208), Get_Link_Key_fail(209), Set_Device_Time_fail(210),
        Send_preload_fail(211), SET_MTU_fail(212), Device_Power_off(220), Battery_is_Charging(221), Battery_is_Critical_Low(222),
        Intent_not_support(300), Polling_is_running(350),Polling_is_timeup(351), Polling_Is_Stop(352);
        int val;
        ErrorCode(int v) { val = v; }
        /**
         * A hand-written chain rather than a loop over values(). A new constant also needs a
         * branch here, or its own value will look up as null.
         */
        public static ErrorCode getErrorCode(int value) {
            if (value == Service_Release_success.getValue()) {
                return Service_Release_success;
            } else if (value == Device_not_found.getValue()) {
                return Device_not_found;
            } else if (value == Connect_failed.getValue()) {
                return Connect_failed;
            } else if (value == Read_failed.getValue()) {
                return Read_failed;
            } else if (value == Device_bonding_has_been_cleared.getValue()) {
                return Device_bonding_has_been_cleared;
            } else if (value == No_Connection.getValue()) {
                return No_Connection;
            } else if (value == Reconnect_device_fail.getValue()) {
                return Reconnect_device_fail;
            } else if (value == Cancel_reconnect.getValue()) {
                return Cancel_reconnect;
            } else if (value == Retry_command_not_set.getValue()) {
                return Retry_command_not_set;
            } else if (value == Ble_state_on.getValue()) {
                return Ble_state_on;
            } else if (value == Ble_state_off.getValue()) {
                return Ble_state_off;
            } else if (value == Send_success.getValue()) {
                return Send_success;
            } else if (value == Refresh_success.getValue()) {
                return Refresh_success;
            } else if (value == Set_account_success.getValue()) {
                return Set_account_success;
            } else if (value == Get_account_success.getValue()) {
                return Get_account_success;
            } else if (value == Set_link_key_success.getValue()) {
                return Set_link_key_success;
            } else if (value == Get_Link_key_success.getValue()) {
                return Get_Link_key_success;
            } else if (value == Set_time_success.getValue()) {
                return Set_time_success;
            } else if (value == Clean_success.getValue()) {
                return Clean_success;
            } else if (value == Get_time_success.getValue()) {
                return Get_time_success;
            } else if (value == Get_status_success.getValue()) {
                return Get_status_success;
            } else if (value == Set_expired_time_success.getValue()) {
                return Set_expired_time_success;
            } else if (value == Send_preload_success.getValue()) {
                return Send_preload_success;
            } else if (value == Set_MTU_Size_success.getValue()) {
                return Set_MTU_Size_success;
            } else if (value == Image_Size_unmatch.getValue()) {
                return Image_Size_unmatch;
            } else if (value == Send_Image_fail.getValue()) {
                return Send_Image_fail;
            } else if (value == Send_Refresh_fail.getValue()) {
                return Send_Refresh_fail;
            } else if (value == Send_Get_Time_fail.getValue()) {
                return Send_Get_Time_fail;
            } else if (value == Set_Expired_Time_fail.getValue()) {
                return Set_Expired_Time_fail;
            } else if (value == Get_Status_fail.getValue()) {
                return Get_Status_fail;
            } else if (value == Clean_fail.getValue()) {
                return Clean_fail;
            } else if (value == Set_Account_fail.getValue()) {
                return Set_Account_fail;
            } else if (value == Get_Account_fail.getValue()) {
                return Get_Account_fail;
            } else if (value == Set_Link_Key_fail.getValue()) {
                return Set_Link_Key_fail;
            } else if (value == Get_Link_Key_fail.getValue()) {
                return Get_Link_Key_fail;
            } else if (value == Set_Device_Time_fail.getValue()) {
                return Set_Device_Time_fail;
            } else if (value == Send_preload_fail.getValue()) {
                return Send_preload_fail;
            } else if (value == SET_MTU_fail.getValue()) {
                return SET_MTU_fail;
            } else if (value == Device_Power_off.getValue()) {
                return Device_Power_off;
            } else if (value == Battery_is_Charging.getValue()) {
                return Battery_is_Charging;
            } else if (value == Battery_is_Critical_Low.getValue()) {
                return Battery_is_Critical_Low;
            } else if (value == Intent_not_support.getValue()) {
                return Intent_not_support;
            }  else if (value == Polling_is_running.getValue()) {
                return Polling_is_running;
            } else if (value == Polling_is_timeup.getValue()) {
                return Polling_is_timeup;
            } else if (value == Polling_Is_Stop.getValue()) {
                return Polling_Is_Stop;
            } else {
                return null;
            }
        }
        public int getValue() { return val; }
    }
    /**
     * Constant names become Intent action strings through toString, so renaming a constant changes
     * the string the service receives. Every makeToServiceIntent overload rejects Response.
     */
    public enum Action {
        Response, Scan, Connect, ReConnect, SetMTUSize, ChangeImage, SendPreloadImage,
        SetImageConfig, SetRefresh, CleanPreload, GetTime, SetExpiredTime,
        GetStatus, GetBattery, SetAccount, GetAccount, SetLinkKey,
        GetLinkKey, SetDeviceTime, getAvailableSpace, CheckFWVersion,
        ReportStatus, ReportGetData, ReportScanDevice
    }
    /**
     * Names used as Intent extra keys. Device carries a String MAC in one overload and a
     * BluetoothDevice in another.
     */
    public enum ExtraName {
        TagData, Device, TicketImage, ErrorCode, CmdAction, Status,
        GetScanDevice, GetData, GetCmdAction
    }
    /**
     * Ids run 0 to 2. getId is package-private, and no reverse lookup from id to constant exists.
     */
    public enum ScanState { Connected(0), Available(1), Paired(2);
        private int id;
        ScanState(int id) { this.id = id; }
        int getId() { return this.id; }
    }

    public enum BleAction {
        connect, sendImage, refresh, getBattery, setDeviceTime, getFWVersion, disconnect
    }

    // EbadgeTag : parcelable object to store ebadge device data.
    public static class EbadgeTag implements Parcelable {
        private long    ver;        // data structure version, always to be first field.
        private String mac;       // device mac address, get through scanning process.
        private String guid;
        private long timeoutScan;

        /**
         * ver is set to EbadgeTag_CLASS_VERSION. mac and guid stay null and timeoutScan stays 0
         * until they are assigned.
         */
        public EbadgeTag() {
            ver = EbadgeTag_CLASS_VERSION;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them (long, String, String,
         * long). Changing one side without the other shifts every later field.
         */
        protected EbadgeTag(Parcel in) {
            ver = in.readLong();
            mac = in.readString();
            guid = in.readString();
            timeoutScan = in.readLong();
        }

        /**
         * Required by Parcelable. It rebuilds the tag when a receiver reads the TagData extra back
         * from an Intent.
         */
        public static final Creator<EbadgeTag> CREATOR = new Creator<EbadgeTag>() {
            @Override
            public EbadgeTag createFromParcel(Parcel in) {
                return new EbadgeTag(in);
            }

            @Override
            public EbadgeTag[] newArray(int size) {
                return new EbadgeTag[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 means the parcel carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Keep ver first and in step with the read order in the Parcel constructor.
            parcel.writeLong(ver);
            parcel.writeString(mac);
            parcel.writeString(guid);
            parcel.writeLong(timeoutScan);
        }
    }

    /**
     * Public fields with no constructor logic. Serializable lets an instance go into an Intent
     * extra as it is.
     */
    public static class DiscoveredDevice implements Serializable {
        public String deviceName;
        public String deviceMac;
        public String deviceStatus;
        @Override
        public String toString() {
            // Delegates to Object.toString, so the result shows the class name and hash, not the
            // device fields.
            return super.toString();
        }
    }

    // makeToServiceIntent : make intent parameter to be passed onto BleService;
    // caller should package according to Action type before makeToServiceIntent();
    static public Intent makeToServiceIntent(Intent intent, Action commandCode, String devMac) {
        // -- check parameter
        if((intent == null) || (commandCode == null) || (commandCode == Action.Response)) {
            return null;
        }
        // The caller's intent is changed in place and returned, with no copy. If the same intent
        // is reused, extras from earlier calls stay on it.
        // -- configure intent
        intent.setAction(commandCode.toString());
        // devMac is not checked, so a null MAC is stored as a null extra under the Device key.
        intent.putExtra(ExtraName.Device.toString(), devMac);
        return intent;
    }

    /**
     * Unlike the MAC overload, this one also returns null when the tag is null.
     */
    static public Intent makeToServiceIntent(Intent intent, Action commandCode, EbadgeTag ebadgeTag) {
        // -- check parameter
        if((ebadgeTag == null) || (intent == null) ||
                (commandCode == null) || (commandCode == Action.Response)) {
            return null;
        }

        // -- configure intent
        intent.setAction(commandCode.toString());
        // Stored as a Parcelable under TagData and rebuilt through EbadgeTag.CREATOR on the
        // receiving side.
        intent.putExtra(ExtraName.TagData.toString(), ebadgeTag);
        return intent;
    }

    /**
     * Sets only the action, for commands that need no payload.
     */
    static public Intent makeToServiceIntent(Intent intent, Action commandCode) {
        // -- check parameter
        if((intent == null) || (commandCode == null) || (commandCode == Action.Response)) {
            return null;
        }

        // -- configure intent
        intent.setAction(commandCode.toString());
        return intent;
    }

    /**
     * mDevice is not null-checked. It shares the Device key with the String overload, but here the
     * value is a parcelable BluetoothDevice.
     */
    static public Intent makeToServiceIntent(Intent intent, Action commandCode, BluetoothDevice mDevice) {
        // -- check parameter
        if((intent == null) || (commandCode == null) || (commandCode == Action.Response)) {
            return null;
        }

        // -- configure intent
        intent.setAction(commandCode.toString());
        intent.putExtra(ExtraName.Device.toString(), mDevice);
        return intent;
    }
}
