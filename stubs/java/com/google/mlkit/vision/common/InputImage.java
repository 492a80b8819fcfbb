/*
 * Stand-in for ML Kit barcode scanning, whose recognizer is Android-only native code that cannot
 * load here. Only the members ScannerActivity calls are here; the decoding is handed on to ZXing.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.nio.ByteBuffer;

/**
 * An image to scan, held as the brightness of its pixels. The rotation is not needed: a QR code
 * is found in any orientation.
 */
public final class InputImage {
    private final LuminanceSource luminance;

    private InputImage(LuminanceSource luminance) {
        this.luminance = luminance;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new InputImage(new RGBLuminanceSource(width, height, pixels));
    }

    /** A camera frame in YUV_420_888: its Y plane is the brightness, row by row. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // The image format is never checked and plane 0 is always read as brightness, whereas ML
        // Kit accepts only YUV_420_888 and JPEG media images and throws on others.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new InputImage(new PlanarYUVLuminanceSource(data, plane.getRowStride(), image.getHeight(),
                0, 0, image.getWidth(), image.getHeight(), false));
    }

    /** For the scanner: the pixels' brightness as ZXing reads it. */
    public LuminanceSource luminance() {
        return luminance;
    }
}
