/*
 * Lets app code drive a BLE badge through plain method calls on a bound BleServiceImpl. start
 * binds the service with the given context; the ServiceConnection fills bleService once binding
 * completes and clears it on disconnect. Almost every other method forwards straight to that
 * instance without a null check, so the binding must be live before they are called. scan instead
 * rewrites the binding intent's action and delivers it with startService. upgrade builds a
 * firmware-update request for the stored or connected device address.
 */
package com.mirodex.lib_ebadge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import com.mirodex.inc_ebadge.IntentsDefined;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class BLEManager {
    private ServiceConnection serviceConnection;
    BleServiceImpl bleService;

    Context context;

    /**
     * Created in start and reused: it is first the bind intent, and scan later stamps the Scan
     * action onto the same object.
     */
    Intent writeIntent;
    /**
     * Set by setMac, or adopted from the service's current device inside upgrade.
     */
    String devMac;

    /**
     * Remembered so that upgrade can reconnect with the count last passed to reConnect (0 if it
     * was never called).
     */
    int retryCount;
    public BLEManager() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bleService = ((BleServiceImpl.ServiceBinder)service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bleService = null;
            }
        };
    }

    /**
     * Must run before scan, because writeIntent and context are null until then.
     */
    public void start(Context context) {
        this.context = context;

        writeIntent = new Intent(context, BleServiceImpl.class);

        context.bindService(writeIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The MAC is stored locally before forwarding, so a connect issued later still uses it.
     */
    public void setMac(String mac) {
        this.devMac = mac;
        bleService.setMac(mac);
    }

    public void scan() {
        // The return value is ignored because the intent is changed in place. A non-null intent
        // and a non-Response action mean it never returns null here.
        IntentsDefined.makeToServiceIntent(writeIntent, IntentsDefined.Action.Scan);
        context.startService(writeIntent);
    }

    public void stopScan() {
        this.bleService.stopScan();
    }

    /**
     * Passes the MAC stored by setMac, which is null if setMac was never called.
     */
    public void connect() {
        this.bleService.setConnect(this.devMac);
    }

    public void disconnect() {
        bleService.disconnectGatt();
    }

    public void reConnect(int retryCount) {
        this.retryCount = retryCount;
        this.bleService.reConnect(retryCount);
    }

    public void cancelReconnecting() {
        this.bleService.cancelReconnecting();
    }

    public void reTry() {
        this.bleService.retry();
    }

    public String getConnectionStatus() {
        return bleService.getReportStatus();
    }

    public void sendPreload(byte[] sentences) {
        this.bleService.sendPreload(sentences);
    }

    public void sendImage(Bitmap image, boolean returnImage, long cmd_action) {
        this.bleService.sendImage(image, returnImage, cmd_action);
    }

    public void setDeviceTime(long timestamp) {
        this.bleService.setDeviceTime(timestamp);
    }

    public void getTime(){
        this.bleService.getTime();
    }

    public void refresh() {
        this.bleService.setRefresh();
    }

    public void setExpiredTIme(long expiredTime) {
        this.bleService.setExpiredTIme(expiredTime);
    }

    public void getStatus() {
        this.bleService.getStatus();
    }

    public void getBattery() {
        this.bleService.getBattery();
    }

    public void setAccount(String account) {
        this.bleService.setAccount(account);
    }

    public void getAccount() {
        this.bleService.getAccount();
    }

    public void setRemoveLinkKey(boolean removeLinkKey) {
        this.bleService.setRemoveLinkKey(removeLinkKey);
    }

    public void getRemoveLinkKeyStatus() {
        this.bleService.getRemoveLinkKey();
    }

    public void getFirmwareVersion() {
        this.bleService.getFWVersion();
    }

    public void poll(int pollCount, long interval) {
        this.bleService.poll(pollCount, interval);
    }

    public void cancelPolling() {
        this.bleService.cancelPolling();
    }

    /**
     * Only method that tolerates an unbound service: with no binding it does nothing.
     */
    public void stop() {
        if(bleService != null) {
            bleService.stopSelf();
        }
    }

    public DfuServiceInitiator upgrade(Uri imgUri) {
        final String filePath = imgUri.getPath();
        // Trace: if devMac is null and the service has a device with address A, A is adopted and
        // reConnect(retryCount) is issued before the request is built. If neither exists, null is
        // returned.
        if(devMac == null && bleService.mDevice != null) {
            devMac = bleService.mDevice.getAddress();
            reConnect(retryCount);
        } else if(devMac == null) {
            return null;
        }

        // Bond with the badge is kept across the update.
        DfuServiceInitiator iniator = new DfuServiceInitiator(devMac).setKeepBond(true);

        iniator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // Delay of 300 passed to the library before each data object is prepared.
        iniator.setPrepareDataObjectDelay(300);
        // The same Uri supplies both the zip stream and, through getPath, its file path.
        iniator.setZip(imgUri, filePath);

        return iniator;
    }
}
