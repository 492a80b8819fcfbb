/*
 * Stand-in for ML Kit barcode scanning, whose recognizer is Android-only native code that cannot
 * load here. Only the members ScannerActivity calls are here; the decoding is handed on to ZXing.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the QR code in an image off the main thread. An image without a code gives an empty list;
 * a code that cannot be read fails the task.
 */
public final class BarcodeScanner implements Closeable {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(executor, () -> {
            try {
                // Reads only QR codes and at most one per image, whereas ML Kit's default client
                // reads every supported format and returns each code it finds.
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image.luminance())),
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
                return Collections.singletonList(new Barcode(Barcode.FORMAT_QR_CODE, result.getText()));
            } catch (NotFoundException e) {
                return Collections.<Barcode>emptyList();
            }
        });
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
