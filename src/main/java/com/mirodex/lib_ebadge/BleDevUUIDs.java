/*
 * Gathers the badge's Bluetooth LE UUIDs into one shared set, built once by a static initializer
 * when the class loads. The set covers the standard Device Information service (0x180A) with its
 * firmware revision characteristic, the standard Battery service (0x180F) with two
 * characteristics, and the badge's own service with a command and an image-transfer
 * characteristic. The static getters copy selected members of that set into a new list on each
 * call, so a caller can change its list without affecting other callers.
 */
package com.mirodex.lib_ebadge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleDevUUIDs {



    /**
     * Public and not final, so assigning a different set here changes what every getter below
     * returns.
     */
    public static BleUUIDsByService IataEbadgeUUIDs = null;
    private static final UUID DEVICE_INFO =UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");

    //device: se = info
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");       //char: firmware version read
    //battery: se = battery

    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_lEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");         //char: battery level notify
    private static final UUID CHARGING_lEVEL = UUID.fromString("00002a1a-0000-1000-8000-00805f9b34fb");        //char: charging level, notify

    //main: se = ebadge
    private static final UUID VERSION_SVC_UUID = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
    private static final UUID EBD_UUID_COMMAND = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");       //char: cmd write, notify
    private static final UUID SENT_IMAGE = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");             //char: transfer data, write, notify

    static {
        // The static initializer runs before any static method of the class can be called, so the
        // getters never see this field as null. All arguments share the UUID type and are matched
        // by position, so swapping two of them still compiles.
        IataEbadgeUUIDs = new BleUUIDsByService(
                DEVICE_INFO,
                FIRMWARE_REVISION,
                BATTERY_SERVICE,
                BATTERY_lEVEL,
                CHARGING_lEVEL,
                VERSION_SVC_UUID,
                EBD_UUID_COMMAND,
                SENT_IMAGE
        );
    }





    /**
     * Mixes service and characteristic UUIDs. The order is: device info service, firmware
     * characteristic, battery service, battery level, charging level, main service, command,
     * image.
     */
    public static List<UUID> IataEBADGE_getServiceUuid()
    {
        List<UUID> serviceUuid= new ArrayList<>();
        serviceUuid.add(IataEbadgeUUIDs.device_info_service);
        serviceUuid.add(IataEbadgeUUIDs.char_firmware_revicsion);
        serviceUuid.add(IataEbadgeUUIDs.battery_service);
        serviceUuid.add(IataEbadgeUUIDs.char_battery_level);
        serviceUuid.add(IataEbadgeUUIDs.char_charging_level);
        serviceUuid.add(IataEbadgeUUIDs.service);
        serviceUuid.add(IataEbadgeUUIDs.char_command);
        serviceUuid.add(IataEbadgeUUIDs.char_sent_image);
        return serviceUuid;
    }

    public static List<UUID> IataEBADGE_getMainServiceUuid()
    {
        List<UUID> serviceUuid= new ArrayList<>();
        serviceUuid.add(IataEbadgeUUIDs.service);
        return serviceUuid;
    }
    public static List<UUID> IataEBADGE_getBatteryServiceUuid()
    {
        List<UUID> serviceUuid= new ArrayList<>();
        serviceUuid.add(IataEbadgeUUIDs.battery_service);
        return serviceUuid;
    }
    /**
     * Builds its list only from the shared set (command first, then image), so every call returns
     * the same two UUIDs.
     */
    public static List<UUID> IataEBADGE_getMainCharNotifyEnabledUUIDs(UUID serviceUuid)
    {
        List<UUID> characteristics = new ArrayList<>();
        characteristics.add(IataEbadgeUUIDs.char_command);
        characteristics.add(IataEbadgeUUIDs.char_sent_image);
        return characteristics;
    }
    /**
     * Like the main variant, this returns battery level, then charging level.
     */
    public static List<UUID> IataEBADGE_getBatteryCharNotifyEnabledUUIDs(UUID serviceUuid)
    {
        List<UUID> characteristics = new ArrayList<>();
        characteristics.add(IataEbadgeUUIDs.char_battery_level);
        characteristics.add(IataEbadgeUUIDs.char_charging_level);
        return characteristics;
    }

    public static class BleUUIDsByService
    {
        public UUID device_info_service;
        public UUID char_firmware_revicsion;

        public UUID battery_service;
        public UUID char_battery_level;
        public UUID char_charging_level;

        public UUID service;
        public UUID char_command;
        public UUID char_sent_image;

        /**
         * Package-private, so only classes in this package can build another set.
         */
        BleUUIDsByService(UUID _device_info_service, UUID _char_revision, UUID _battery_service, UUID _char_battery_level, UUID _char_charging_level, UUID _service, UUID _char_command, UUID _char_sent_image)
        {
            device_info_service = _device_info_service;
            char_firmware_revicsion = _char_revision;

            battery_service = _battery_service;
            char_battery_level =    _char_battery_level;
            char_charging_level =   _char_charging_level;

            service = _service;
            char_command = _char_command;
            char_sent_image = _char_sent_image;
        }
    }
}
