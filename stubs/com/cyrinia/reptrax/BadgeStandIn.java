// Stand-in for the e-paper badge, a device (not part of the app).
package com.cyrinia.reptrax;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mirodex.lib_ebadge.BleConnection;
import com.mirodex.lib_ebadge.BleDevUUIDs;
import com.mirodex.lib_ebadge.BleServiceImpl;
import com.mirodex.lib_ebadge.BleServiceImpl.Command;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the e-paper badge, a device this machine does not have. It advertises its name
 * while a scan runs, offers the services of BleDevUUIDs, and answers the commands of
 * BleServiceImpl.Command from its own state, which those commands change. BadgeRadio carries the
 * bytes between it and the app.
 */
public class BadgeStandIn {
    static final long ADVERTISING_INTERVAL_MS = 200;
    static final int PAGE_BYTES = 2 * (BleServiceImpl.IMAGE_WIDTH / 8) * BleServiceImpl.IMAGE_HEIGHT;
    /** Badges in range, by MAC. */
    static final Map<String, BadgeStandIn> IN_RANGE = new LinkedHashMap<>();

    public final String name;
    public final String address;
    public int batteryLevel = 87;
    public String firmwareRevision = "2.4.1";
    public String account = "";
    public long expiry;
    public byte[] checkInPage;
    public byte[] checkOutPage;
    public long checkOutTime;
    public byte[] shownPage;
    public boolean removeLinkKey;
    public byte[] preload;
    private long clockBase = System.currentTimeMillis() / 1000;
    private long clockSetAt = SystemClock.elapsedRealtime();
    private Command receiving;
    private int expected;
    private byte[] receivingHeader;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public BadgeStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Puts the badges in range of the adapter and starts advertising them to running scans. */
    public static void install(BluetoothAdapter adapter, List<BadgeStandIn> badges) {
        IN_RANGE.clear();
        for (BadgeStandIn b : badges) {
            shadowOf(adapter.getRemoteDevice(b.address)).setName(b.name);
            IN_RANGE.put(b.address, b);
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // Each registered scan callback gets every badge in range, whatever filters or
                    // settings its scan was started with, unlike Android, which delivers only
                    // results that match the scan's filters.
                    for (ScanCallback cb : shadowOf(scanner).getScanCallbacks()) {
                        for (BadgeStandIn b : new ArrayList<>(IN_RANGE.values())) {
                            // The RSSI is fixed at -60 here, whereas a real scan reports the
                            // signal strength measured for each advertisement it receives.
                            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                                    adapter.getRemoteDevice(b.address), b.advertisement(), -60,
                                    SystemClock.elapsedRealtimeNanos()));
                        }
                    }
                }
                main.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
    }

    /** Flags and complete local name. */
    ScanRecord advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = ByteBuffer.allocate(5 + n.length).put(new byte[] {2, 0x01, 0x06})
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n).array();
        return ScanRecord.parseFromBytes(adv);
    }

    /** The badge's services, as a connection discovers them. */
    List<BluetoothGattService> services() {
        BleDevUUIDs.BleUUIDsByService u = BleDevUUIDs.IataEbadgeUUIDs;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        List<BluetoothGattService> list = new ArrayList<>();
        list.add(service(u.device_info_service, characteristic(u.char_firmware_revicsion, read)));
        list.add(service(u.battery_service, characteristic(u.char_battery_level, read | notify),
                characteristic(u.char_charging_level, read | notify)));
        list.add(service(u.service, characteristic(u.char_command, write | notify),
                characteristic(u.char_sent_image, write | notify)));
        return list;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) s.addCharacteristic(c);
        return s;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(BleConnection.Descriptor.CLIENT_CHAR_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Value of a readable characteristic. */
    byte[] read(UUID uuid) {
        BleDevUUIDs.BleUUIDsByService u = BleDevUUIDs.IataEbadgeUUIDs;
        if (u.char_battery_level.equals(uuid)) return new byte[] {(byte) batteryLevel};
        if (u.char_firmware_revicsion.equals(uuid)) return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        return new byte[] {0};
    }

    /** The badge's clock, in seconds since the epoch. */
    public long clock() {
        return clockBase + (SystemClock.elapsedRealtime() - clockSetAt) / 1000;
    }

    /** Shows what the clock calls for: blank after the expiry, the check-out page after its time. */
    void refresh() {
        long now = clock();
        if (expiry != 0 && now >= expiry) {
            shownPage = null;
        } else if (checkOutPage != null && now >= checkOutTime) {
            shownPage = checkOutPage;
        } else {
            shownPage = checkInPage;
        }
    }

    /** Takes bytes written to a characteristic; returns the notification for char_command, or null. */
    byte[] write(UUID uuid, byte[] value) {
        if (BleDevUUIDs.IataEbadgeUUIDs.char_sent_image.equals(uuid)) {
            if (receiving == null) return null;
            received.write(value, 0, value.length);
            return received.size() < expected ? null : receivedAll();
        }
        Command c = Command.get(value[0]);
        if (c == null) return new byte[] {value[0], Command.RESULT_FAIL};
        ByteBuffer in = ByteBuffer.wrap(value, 1, value.length - 1);
        ByteBuffer out = ByteBuffer.allocate(8 + account.getBytes(StandardCharsets.UTF_8).length).put(c.code).put(Command.RESULT_OK);
        try {
            switch (c) {
                case SetTime: clockBase = in.getInt() & 0xFFFFFFFFL; clockSetAt = SystemClock.elapsedRealtime(); break;
                case GetTime: out.putInt((int) clock()); break;
                case Refresh: refresh(); break;
                case SetExpiredTime: expiry = in.getInt() & 0xFFFFFFFFL; break;
                case GetStatus: out.put((byte) (shownPage != null && shownPage == checkInPage ? 1 : 0))
                        .put((byte) (checkOutPage != null ? 1 : 0)); break;
                case SetAccount: account = new String(value, 1, value.length - 1, StandardCharsets.UTF_8); break;
                case GetAccount: out.put(account.getBytes(StandardCharsets.UTF_8)); break;
                case SetLinkKey: removeLinkKey = in.get() != 0; break;
                case GetLinkKey: out.put((byte) (removeLinkKey ? 1 : 0)); break;
                case SendImage:
                case SendPreload:
                    receivingHeader = new byte[in.remaining() - 4];
                    in.get(receivingHeader);
                    expected = in.getInt();
                    if (c == Command.SendImage && expected != PAGE_BYTES) {
                        return new byte[] {c.code, Command.RESULT_FAIL};
                    }
                    receiving = c;
                    received.reset();
                    return null;
            }
        } catch (RuntimeException e) {
            return new byte[] {c.code, Command.RESULT_FAIL};
        }
        byte[] reply = new byte[out.position()];
        out.rewind();
        out.get(reply);
        return reply;
    }

    private byte[] receivedAll() {
        Command c = receiving;
        receiving = null;
        byte[] data = received.toByteArray();
        if (c == Command.SendPreload) {
            preload = data;
        } else if (receivingHeader[0] == 0) {
            checkInPage = data;
            refresh();
        } else {
            checkOutPage = data;
            checkOutTime = ByteBuffer.wrap(receivingHeader, 1, 4).getInt() & 0xFFFFFFFFL;
            refresh();
        }
        return new byte[] {c.code, Command.RESULT_OK};
    }
}
