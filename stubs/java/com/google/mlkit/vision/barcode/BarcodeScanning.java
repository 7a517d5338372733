/*
 * Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning), whose served build
 * needs the Android-only native libbarhopper_v3.so. Only getClient, as the app calls it.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
