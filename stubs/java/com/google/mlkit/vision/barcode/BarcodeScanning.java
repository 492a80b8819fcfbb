/*
 * Stand-in for ML Kit barcode scanning, whose recognizer is Android-only native code that cannot
 * load here. Only the members ScannerActivity calls are here; the decoding is handed on to ZXing.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
