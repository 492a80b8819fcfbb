/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: a camera that delivers
 * no frames by itself. Only the members ScannerActivity calls are here.
 */
package androidx.camera.core;

import android.media.Image;

/** A camera frame; the camera sends the next one only after this one is closed. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();

    interface ImageInfo {
        int getRotationDegrees();
    }
}
