/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: a camera that delivers
 * no frames by itself. Only the members ScannerActivity calls are here.
 */
package androidx.camera.core;

/** Shows the camera's frames on the surface its provider hands out; this camera sends none. */
public final class Preview extends UseCase {
    Preview.SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(Preview.SurfaceProvider surfaceProvider) {
        // Only stored in this stub, whereas CameraX also asks the provider for a surface once the
        // preview is bound.
        this.surfaceProvider = surfaceProvider;
    }

    /** Where the frames are drawn: a PreviewView's surface. */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
