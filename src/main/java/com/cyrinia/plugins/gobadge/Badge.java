package com.cyrinia.plugins.gobadge;

/**
 * Badge data handed from GoBadge to the plugin.
 */
public class Badge {

    /**
     * One badge seen by a scan: its advertised name, MAC address and scan state.
     */
    public static class BadgeInfoObject {
        private final String name;
        private final String address;
        private final String status;

        public BadgeInfoObject(String name, String address, String status) {
            this.name = name;
            this.address = address;
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getStatus() {
            return status;
        }
    }
}
