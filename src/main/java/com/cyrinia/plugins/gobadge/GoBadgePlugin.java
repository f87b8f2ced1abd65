/*
 * Connects a Capacitor web layer to a GoBadge Bluetooth badge. Each @PluginMethod reads its
 * arguments from the PluginCall, hands them to the GoBadge instance created in load, and turns
 * that object's asynchronous callbacks into a resolve or reject on the same call. Scan and the
 * Bluetooth permission request first check a permission alias. When the alias is not granted, they
 * defer to a @PermissionCallback method, named by string, that repeats the work. Scan keeps its
 * call alive so that several interim device lists and one final list can all reach JS. Date and
 * Base64 image arguments are converted here, so the GoBadge calls shown receive Date objects and
 * raw bytes rather than text.
 */
package com.cyrinia.plugins.gobadge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.cyrinia.plugins.gobadge.Badge.BadgeInfoObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * Each alias groups the Android permissions that are checked and requested together. The scan
 * alias also includes fine location, so scanning needs location consent as well as Bluetooth
 * consent.
 */
@CapacitorPlugin(
        name = "GoBadge",
        permissions = {
                @Permission(strings = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, alias=GoBadgePlugin.LOCATION),
                @Permission(strings = {Manifest.permission.BLUETOOTH,    Manifest.permission.BLUETOOTH_CONNECT},
                        alias=GoBadgePlugin.BLUETOOTH),
                @Permission(strings = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION},
                        alias=GoBadgePlugin.BLUETOOTH_SCAN )
        }
)
public class GoBadgePlugin extends Plugin {

    // Alias names used with getPermissionState and requestPermissionForAlias; each must match an
    // alias string in the @CapacitorPlugin annotation above.
    static final String LOCATION = "location";
    static final String BLUETOOTH = "bluetooth";
    static final String BLUETOOTH_SCAN = "bluetooth_scan";

    private static final String TAG = "GoBadgePlugin";
    // Created in load, so it is null until Capacitor loads the plugin. Most plugin methods, and
    // the stop and resume hooks, go through it.
    private GoBadge implementation;

    @Override
    public void load() {
        super.load();
        this.implementation = new GoBadge(getContext());
    }

    // Builds the JS shape { badges: [{ id, deviceName, deviceStatus }] }, taking each badge's
    // address as its id. A null list gives an empty badges array rather than a missing key. Every
    // scan result path uses this.
    private JSObject parseDeviceList(ArrayList<BadgeInfoObject> badgeList) {
        JSObject ret = new JSObject();
        JSArray badgeArray = new JSArray();
            if(badgeList != null) {
                for(BadgeInfoObject b : badgeList) {
                    JSObject badge= new JSObject();
                    badge.put("id", b.getAddress());
                    badge.put("deviceName", b.getName());
                    badge.put("deviceStatus", b.getStatus());
                    badgeArray.put(badge);
                }
            }
        ret.put("badges", badgeArray);
            return ret;
    }
    @Override
    public void handleOnStart() {
        super.handleOnStart();
    }
    @Override
    public void handleOnStop() {
        super.handleOnStop();
        implementation.handleOnStop();
    }
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
    }
    @Override
    public void handleOnResume() {
        super.handleOnResume();
        implementation.handleOnResume();
    }

    @Override
    public void handleOnPause() {
        super.handleOnPause();
    }

    @PermissionCallback
    private void scanPermsCallback(PluginCall call) {
        if (getPermissionState(BLUETOOTH_SCAN) == PermissionState.GRANTED) {
            // The arguments are read again from the saved call, because scan's local variables are
            // out of reach here.
            String duration = call.getString("duration");
            String deviceId = call.getString("deviceId");
            if(deviceId != null) {
                implementation.setMac(deviceId);
            }
            implementation.scan(duration, new GoBadgeScanResultCallback() {
                @Override
                public void complete(ArrayList<BadgeInfoObject> annotatedBadgeList, String ConnectedTo) {
                    call.setKeepAlive(false);
                    JSObject ret = parseDeviceList(annotatedBadgeList);
                    ret.put("connectedTo", ConnectedTo);
                    ret.put("isComplete", true);
                    call.resolve(ret);
                }
                @Override
                public void error(String err) {
                    call.setKeepAlive(false);
                    call.reject(err);
                }
                @Override
                public void success(ArrayList<BadgeInfoObject> badgeList) {
                    // Keep-alive is still set at this point, so this resolve is an interim update
                    // and the call stays open for more.
                    JSObject ret = parseDeviceList(badgeList);
                    call.resolve(ret);
                }
            });
        } else {
            // Reached when the prompt was denied; the call ends with a rejection, and no scan is
            // started.
            call.reject("Permission is required to scan and connect to your GoBadge");
        }
    }
    // RETURN_CALLBACK lets one call resolve many times. Success may resolve repeatedly with the
    // current device list, complete then resolves once more with isComplete true and the connected
    // id, and error ends the call with a reject.
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void scan(PluginCall call) {
        String duration = call.getString("duration");
        String deviceId = call.getString("deviceId");
        // Set before the permission branch, so the kept-alive state also applies to the call
        // handed to the permission request.
        call.setKeepAlive(true);
        // Holds the most recent interim list so that complete can report it when its own list is
        // null. For example, success with two badges followed by complete(null, id) resolves those
        // two badges.
        ArrayList<BadgeInfoObject> nearbyDevices = new ArrayList<>();
            if (getPermissionState(BLUETOOTH_SCAN) != PermissionState.GRANTED ) {
                requestPermissionForAlias(BLUETOOTH_SCAN, call, "scanPermsCallback");
            } else {
                if(deviceId != null) {
                    implementation.setMac(deviceId);
                }
                implementation.scan(duration, new GoBadgeScanResultCallback() {
                    @Override
                    public void complete(ArrayList<BadgeInfoObject> annotatedBadgeList, String ConnectedTo) {
                        // Keep-alive is cleared before the final resolve, so this resolve closes
                        // the call and later callbacks no longer reach JS.
                        call.setKeepAlive(false);
                        JSObject ret = parseDeviceList(annotatedBadgeList == null ? nearbyDevices : annotatedBadgeList);
                        ret.put("connectedTo", ConnectedTo);
                        ret.put("isComplete", true);
                        call.resolve(ret);

                    }
                    @Override
                    public void error(String err) {
                        call.setKeepAlive(false);
                        call.reject(err);
                    }
                    @Override
                    public void success(ArrayList<BadgeInfoObject> badgeList) {
                        // The list is replaced rather than appended, so the fallback always
                        // matches the latest interim list.
                        nearbyDevices.clear();
                        nearbyDevices.addAll(badgeList);
                        JSObject ret = parseDeviceList(badgeList);
                        call.resolve(ret);
                    }
                });
            }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void connect(PluginCall call) {
        // A null deviceId skips setMac but is still passed to connect unchanged.
        String deviceId = call.getString("deviceId");
        if(deviceId != null) {
            implementation.setMac(deviceId);
        }
        implementation.connect(deviceId, new GoBadgeResultCallback() {
            @Override
            public void success(String status) {
                JSObject ret = new JSObject();
                ret.put("status", status);
                call.resolve(ret);
            }
            @Override
            public void error(String result) {
                call.reject(result);
            }
        });
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void reconnect(PluginCall call) {
        String s = call.getString("retryCount");
        // Defaults to 3 retries. A missing value makes parseInt throw NumberFormatException, just
        // as text like "abc" does, and the empty catch keeps the default. "5" gives 5, and any
        // integer text, including zero or a negative number, is passed through as given.
        int retryCount=3;
        try {
            retryCount = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        implementation.reconnect(retryCount, new GoBadgeResultCallback() {
            @Override
            public void success(String status) {
                JSObject ret = new JSObject();
                ret.put("status", status);
                call.resolve(ret);
            }
            @Override
            public void error(String result) {
                call.reject(result);
            }
        });
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void getConnectionStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // Resolved at once with whatever getConnectionStatus returns; no callback is involved.
        ret.put("status", implementation.getConnectionStatus());
        call.resolve(ret);
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void disconnect(PluginCall call) {
        implementation.disconnect(new GoBadgeResultCallback() {
            @Override
            public void success(String status) {
                JSObject ret = new JSObject();
                ret.put("status", status);
                call.resolve(ret);
            }
            @Override
            public void error(String result) {
                call.reject(result);
            }
        });
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void getTime(PluginCall call) {
        implementation.getTime(new GoBadgeResultCallback() {
            @Override
            public void success(String status) {
                JSObject ret = new JSObject();
                // The badge's time arrives as the success string and is returned as deviceTime
                // without being parsed.
                ret.put("deviceTime", status);
                call.resolve(ret);
            }
            @Override
            public void error(String result) {
                call.reject(result);
            }
        });
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void getAccountId(PluginCall call) {
        implementation.getAccountId(new GoBadgeResultCallback() {
            @Override
            public void success(String status) {
                JSObject ret = new JSObject();
                ret.put("accountId", status);
                call.resolve(ret);
            }
            @Override
            public void error(String result) {
                call.reject(result);
            }
        });
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void setAccountId(PluginCall call) {
        String acctId = call.getString("accountId");
        if (acctId != null) {
            implementation.setAccountId(acctId, new GoBadgeResultCallback() {
                @Override
                public void success(String status) {
                    // Resolves with no data; the status string from the implementation is dropped,
                    // here and in the image setters.
                    call.resolve();
                }
                @Override
                public void error(String result) {
                    call.reject(result);
                }
            });
        } else {
            call.reject(String.format("Missing required parameter '%s'.", "accountId"));
        }
    }
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void setExpiredTime(PluginCall call) {
        // expireAt accepts any of the formats that parseDate tries.
        String exp = call.getString("expireAt");
        // parseDate returns null when no supported format matches: a date it can't read is missing.
        Date dt = parseDate(exp);
        if(dt != null) {
            implementation.setExpiredTime(dt, new GoBadgeResultCallback() {
                @Override
                public void success(String status) {
                    call.resolve();
                }
                @Override
                public void error(String result) {
                    call.reject(result);
                }
            });
        } else {
            call.reject(String.format("Missing required parameter '%s'.", "expireAt"));
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void setCheckedInImage(PluginCall call) {
        String chk = call.getString("checkInImage");
        Log.d(TAG, "Got back checkedInImage ='"+chk);
        // The image is expected as Base64 text and is decoded to raw bytes before sending; text
        // that is not Base64 is treated as missing.
        byte[] data = null;
        try {
            // Base64 that is split into lines also counts as invalid, because the basic decoder
            // rejects line separators.
            data = chk != null ? Base64.getDecoder().decode(chk) : null;
        } catch (IllegalArgumentException e) {
        }
        if(data != null) {
            // setCheckOutImage calls the same sendImage with its checkout time in place of this
            // null.
            implementation.sendImage(data, null,new GoBadgeResultCallback() {
                @Override
                public void success(String status) {
                    call.resolve();
                }
                @Override
                public void error(String result) {
                    call.reject(result);
                }
            });
        } else {
            call.reject(String.format("Missing required parameter '%s'.", "checkInImage"));
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void setCheckOutImage(PluginCall call) {
        String chk = call.getString("checkoutImage");
        String coTime = call.getString("checkoutTime");
        // Both inputs are converted before any check, so the branch below can choose which
        // parameter to name in a rejection.
        Date dt = parseDate(coTime);
        Log.d(TAG, "Got back checkoutImage ='"+chk);
        byte[] data = null;
        try {
            data = chk != null ? Base64.getDecoder().decode(chk) : null;
        } catch (IllegalArgumentException e) {
        }
        // A missing or unreadable checkoutTime is refused: GoBadge would send the page as the
        // check-in page.
        if(data != null && dt != null) {
            implementation.sendImage(data, dt,new GoBadgeResultCallback() {
                @Override
                public void success(String status) {
                    call.resolve();
                }
                @Override
                public void error(String result) {
                    call.reject(result);
                }
            });
        } else if (data != null) {
            call.reject(String.format("Missing required parameter '%s'.", "checkoutTime"));
        } else {
            call.reject(String.format("Missing required parameter '%s'.", "checkoutImage"));
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void findPairedBadge(PluginCall call) {
        JSObject result = new JSObject();
        // Echoes the id and deviceName it was given, without searching for a paired badge or using
        // the implementation.
        String id = call.getString("id");
        String deviceName = call.getString("deviceName");
        result.put("id", id);
        result.put("deviceName", deviceName);
        call.resolve(result);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void checkBluetoothFeature(PluginCall call) {
        JSObject result = new JSObject();
        // Reports only whether the adapter is switched on; no permission is checked first.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on hardware without Bluetooth.
        result.put("bluetoothFeatureEnabled", adapter != null && adapter.isEnabled());
        call.resolve(result);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void enableBluetoothFeature(PluginCall call) {
        JSObject result = new JSObject();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only an adapter that exists and is switched off opens the system enable prompt. The
        // answer arrives in bluetoothFeatureEnableResult, and the string passed here must match
        // that method's name.
        if(adapter != null && !adapter.isEnabled()) {
            Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(call, turnOnIntent, "bluetoothFeatureEnableResult");
        } else {
            // Reached when the adapter is already on (true) or does not exist (false).
            result.put("bluetoothFeatureEnabled", adapter != null);
            call.resolve(result);
        }
    }
    @ActivityCallback
    private void bluetoothFeatureEnableResult(PluginCall call, ActivityResult result) {
        // The call may be null, and then there is nothing to answer.
        if (call == null) {
            return;
        }
        JSObject res_obj = new JSObject();
        // Accepting the prompt resolves true and declining it resolves false; both branches
        // resolve rather than reject.
        if(result.getResultCode() == Activity.RESULT_OK) {
            res_obj.put("bluetoothFeatureEnabled", true);
            call.resolve(res_obj);
            return;
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            res_obj.put("bluetoothFeatureEnabled", false);
            call.resolve(res_obj);
        }
    }


    /**
     * Request the bluetooth enabled permission
     *
     * @param call the plugin call
     */
    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void requestBluetoothEnabled(PluginCall call) {
        // Asks for the bluetooth alias permissions; switching the adapter on is handled by
        // enableBluetoothFeature. checkIfBTPermsCallback handles the answer to the prompt.
        if (getPermissionState(BLUETOOTH) != PermissionState.GRANTED) {
            requestPermissionForAlias(BLUETOOTH, call, "checkIfBTPermsCallback");
        } else {
            JSObject result = new JSObject();
            // Resolves with the granted state's text, the same shape that checkIfBTPermsCallback
            // gives after a successful prompt.
            result.put("permissions", PermissionState.GRANTED.toString());
            call.resolve(result);
        }
    }
    @PermissionCallback
    private void checkIfBTPermsCallback(PluginCall call) {
        // Denial rejects the call; a grant resolves exactly as if the permission had been held
        // already.
        if (getPermissionState(BLUETOOTH) != PermissionState.GRANTED) {
            call.reject("Permission is required to take sync to GoBadge");
        } else {
            JSObject result = new JSObject();
            result.put("permissions", PermissionState.GRANTED.toString());
            call.resolve(result);
        }
    }
    // Tries three formats in order: an ISO date-time with offset, then an ISO instant ending in Z,
    // then "yyyy/MM/dd HH:mm:ss". The last has no zone, so it is read in the device's default time
    // zone. Returns null if none match or there is no date.
    private Date parseDate(final String dateVal){
        Date date = null;
        if (dateVal == null) {
            return null;
        }
        // Each stage runs only if the stage before it left date null, so the first format that
        // parses wins.
        try {
            TemporalAccessor ta = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(dateVal);
            // Instant.from needs an offset or instant field in the parsed result, and both ISO
            // formats supply one.
            Instant i = Instant.from(ta);
            date = Date.from( i );
            System.out.println(date);
        } catch (DateTimeParseException e) {
            try {
                TemporalAccessor ta = DateTimeFormatter.ISO_INSTANT.parse(dateVal);
                Instant i = Instant.from(ta);
                date = Date.from( i );
                System.out.println(date);
            } catch (DateTimeParseException f) {
            }
        }
        if(date == null) {
            // Locale.US keeps parsing the same whatever the device language. A new formatter per
            // call avoids sharing SimpleDateFormat, which is not thread-safe. It is lenient by
            // default, so an out-of-range field such as month 13 rolls into the next year instead
            // of failing.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            try {
                date = formatter.parse(dateVal);
                System.out.println(date);
            } catch (ParseException ex) {
                // A failure of the last format only prints the stack trace; date stays null, and
                // callers treat that as a missing argument.
                ex.printStackTrace();
            }
        }
        return date;
    }

}
