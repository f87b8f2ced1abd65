// Stand-in for the phone's Bluetooth radio on a link to a badge: a Robolectric shadow of BluetoothGatt.
package com.cyrinia.reptrax;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mirodex.lib_ebadge.BleDevUUIDs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the phone's Bluetooth radio on a GATT link to a BadgeStandIn: it answers later, as
 * a radio does, one service discovery at a time (a second request is queued), sends the system's
 * ACL broadcasts, and gives up on a device that is not in range after the connection timeout.
 */
@Implements(BluetoothGatt.class)
public class BadgeRadio extends ShadowBluetoothGatt {
    static final long LINK_MS = 50;
    static final long MTU_MS = 30;
    static final long DISCOVERY_MS = 300;
    static final long ANSWER_MS = 5;
    static final long CONNECT_TIMEOUT_MS = 30_000;
    static final int BADGE_MTU = 247;
    static final int GATT_ERROR = 133;

    @RealObject private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private long discoveredAt;
    private boolean servicesAdded;

    private BadgeStandIn badge() {
        return BadgeStandIn.IN_RANGE.get(gatt.getDevice().getAddress());
    }

    private void later(long delayMs, Runnable r) {
        main.postDelayed(() -> {
            if (!isClosed()) r.run();
        }, delayMs);
    }

    private void acl(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice()));
    }

    /** connectGatt hands the app's callback here: the radio starts to connect. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (connecting) return;
        connecting = true;
        if (badge() != null) {
            later(LINK_MS, () -> {
                acl(BluetoothDevice.ACTION_ACL_CONNECTED);
                notifyConnection(gatt.getDevice().getAddress());
            });
        } else {
            later(CONNECT_TIMEOUT_MS, () -> getGattCallback().onConnectionStateChange(
                    gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Implementation
    @Override
    protected void disconnect() {
        boolean linked = isConnected();
        super.disconnect();
        if (linked) later(LINK_MS, () -> acl(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        if (!isConnected()) return false;
        later(MTU_MS, () -> getGattCallback().onMtuChanged(gatt, Math.min(mtu, BADGE_MTU), BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!isConnected()) return false;
        // a request made while one runs is queued, as Android's stack does, and answered after it
        long now = SystemClock.uptimeMillis();
        discoveredAt = Math.max(now, discoveredAt) + DISCOVERY_MS;
        later(discoveredAt - now, () -> {
            if (!servicesAdded) {
                for (BluetoothGattService s : badge().services()) addDiscoverableService(s);
                servicesAdded = true;
            }
            super.discoverServices();
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        // Ignores enable and returns true only for a characteristic with the NOTIFY property,
        // whereas Android's BluetoothGatt does not check that property and registers or
        // unregisters notifications according to enable.
        return (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        if (!isConnected()) return false;
        later(ANSWER_MS, () -> getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        BadgeStandIn badge = badge();
        // No write property is checked here, while Android's BluetoothGatt returns false for a
        // characteristic that has neither PROPERTY_WRITE nor PROPERTY_WRITE_NO_RESPONSE.
        if (!isConnected() || badge == null) return false;
        byte[] value = c.getValue().clone();
        later(ANSWER_MS, () -> {
            getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
            byte[] reply = badge.write(c.getUuid(), value);
            if (reply != null) later(ANSWER_MS, () -> notifyCommand(reply));
        });
        return true;
    }

    @SuppressWarnings("deprecation")
    private void notifyCommand(byte[] value) {
        BleDevUUIDs.BleUUIDsByService u = BleDevUUIDs.IataEbadgeUUIDs;
        BluetoothGattCharacteristic c = gatt.getService(u.service).getCharacteristic(u.char_command);
        c.setValue(value);
        getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    @Implementation
    @Override
    @SuppressWarnings("deprecation")
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        BadgeStandIn badge = badge();
        if (!isConnected() || badge == null
                || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return false;
        later(ANSWER_MS, () -> {
            byte[] value = badge.read(c.getUuid());
            c.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }
}
