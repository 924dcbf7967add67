package com.apptimize;

/**
 * Told the pairing code read from the clipboard; answers whether it paired the device.
 */
interface InstantUpdateCallback {
    boolean onPairingCode(String code);
}
