/*
 * Starts the app's Capacitor bridge screen; all behavior comes from BridgeActivity.
 */
package com.cyrinia.reptrax;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
