/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: a camera that delivers
 * no frames by itself. Only the members ScannerActivity calls are here.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/** The view the preview draws into; black, as it stays without frames. */
public class PreviewView extends FrameLayout {
    /**
     * Never supplies a surface, whereas CameraX's provider hands each surface request the view's
     * own surface.
     */
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /** How frames would be fitted into the view; there are none to fit. */
    public void setScaleType(ScaleType scaleType) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public enum ScaleType {
        /**
         * The only value in this stub; CameraX also has FILL_START, FILL_END, FIT_START,
         * FIT_CENTER and FIT_END.
         */
        FILL_CENTER
    }
}
