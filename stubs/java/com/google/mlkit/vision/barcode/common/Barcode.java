/*
 * Stand-in for ML Kit barcode scanning, whose recognizer is Android-only native code that cannot
 * load here. Only the members ScannerActivity calls are here; the decoding is handed on to ZXing.
 */
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final int format;
    private final String rawValue;

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }
}
