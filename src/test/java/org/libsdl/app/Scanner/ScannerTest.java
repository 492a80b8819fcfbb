/*
 * Drives QR scanning sessions on a running main screen. AndroidQRCodeScannerBridge.open records an
 * intent for ScannerActivity, and the test builds that activity from it. The scan result, close
 * requests and close calls all pass through the bridge's static state (getText, clearText,
 * wantClose, close). Photos come through the system image picker, and decoding runs off the main
 * thread before posting results back, so checks poll with await. With camera permission the
 * session binds Preview and ImageAnalysis. Sessions from an older open, or not from open at all,
 * finish at once.
 */
package org.libsdl.app.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.TestApp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** QR sessions as the engine opens them on the running main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Rebuilt before every test by start.
     */
    private SDLActivity main;

    @Before
    public void start() throws Exception {
        main = TestApp.startMain();
        // The camera is process-wide and outlives a test's activities.
        ProcessCameraProvider.getInstance(main).get().unbindAll();
    }

    /**
     * The started intent is only recorded, not launched, so the scanner is built from it here;
     * idling afterwards runs the setup work it posted.
     */
    private ScannerActivity open() {
        AndroidQRCodeScannerBridge.open(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        TestApp.idle(10);
        return scanner;
    }

    /**
     * Depth-first search from view, checking each parent before its children; returns the first
     * match or null.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Matches only a TextView whose whole text equals text.
     */
    private static View withText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Waits for the scanner's background decoding and the main-thread work it posts. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 rounds, about five seconds. Each round sleeps to let background threads
        // run, then idles the main looper so their posted work lands. On timeout the final assert
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestApp.idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    }

    private static Uri imageFile(byte[] bytes) throws Exception {
        // A temporary file in the app cache directory, handed over as a file Uri as the picker
        // would return.
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** A PNG of the code, or of a blank page when text is null. */
    private static Uri png(String text) throws Exception {
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // An all-clear 240 by 240 matrix draws a blank white page.
        BitMatrix matrix = text == null ? new BitMatrix(240) : qr(text);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return imageFile(out.toByteArray());
    }

    /** Picks the image through the sheet's "Choose from Photos" button and the system picker. */
    private static void pickPhoto(ScannerActivity scanner, Uri image) {
        withText(scanner, "Choose from Photos").performClick();
        // Reading the recorded picker intent also consumes it, so each call sees its own tap.
        ShadowActivity.IntentForResult picker = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // The picked image's Uri goes back as the result data, as the system picker does.
        shadowOf(scanner).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void photoWithCodeIsRecorded_otherPhotosShowTheirStatus() throws Exception {
        ScannerActivity scanner = open();
        pickPhoto(scanner, png("hello-42"));
        await(() -> "hello-42".equals(AndroidQRCodeScannerBridge.getText()));
        // A successful decode also sets the device vibrating.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).isVibrating());
        AndroidQRCodeScannerBridge.clearText();
        assertEquals("", AndroidQRCodeScannerBridge.getText());

        pickPhoto(scanner, png(null));
        await(() -> withText(scanner, "No QR code found in the image") != null);

        // This file is never written, so reading it fails rather than finding no code.
        pickPhoto(scanner, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png")));
        await(() -> withText(scanner, "Unable to read the selected image") != null);
        // Neither failure records any text.
        assertEquals("", AndroidQRCodeScannerBridge.getText());
    }

    @Test
    public void backOrHiddenSheetWantsClose_closeFinishes_staleSessionsFinishAtOnce() {
        ScannerActivity scanner = open();
        assertFalse(AndroidQRCodeScannerBridge.wantClose());
        TestApp.pressBack(scanner);
        // Back both raises the close request for the engine and finishes the scanner.
        assertTrue(AndroidQRCodeScannerBridge.wantClose());
        assertTrue(scanner.isFinishing());

        scanner = open();
        // The sheet is the first view whose CoordinatorLayout params carry a behavior.
        View sheet = find(scanner.getWindow().getDecorView(), v -> {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            return lp instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams
                    && ((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) lp).getBehavior() != null;
        });
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_HIDDEN);
        // Gives the hide transition and its callbacks time to finish.
        TestApp.idle(1000);
        assertTrue(AndroidQRCodeScannerBridge.wantClose());
        assertTrue(scanner.isFinishing());

        scanner = open();
        // A close from the engine side finishes the session once posted work runs.
        AndroidQRCodeScannerBridge.close();
        TestApp.idle(10);
        assertTrue(scanner.isFinishing());

        // Two opens in a row: the first intent is now stale, and the second is left unused.
        AndroidQRCodeScannerBridge.open(main);
        Intent older = shadowOf(main).getNextStartedActivity();
        AndroidQRCodeScannerBridge.open(main);
        // Both the stale intent and a bare intent that open never produced finish at once, and
        // neither asks for camera permission.
        for (Intent stale : new Intent[]{older, new Intent(main, ScannerActivity.class)}) {
            ScannerActivity finished = Robolectric.buildActivity(ScannerActivity.class, stale).setup().get();
            assertTrue(finished.isFinishing());
            assertNull(shadowOf(finished).getLastRequestedPermission());
        }
        // Finishing a stale session does not raise the close request.
        assertFalse(AndroidQRCodeScannerBridge.wantClose());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> boundUseCases() throws Exception {
        // Reads the provider's private "bound" list by reflection; this needs a provider on the
        // test classpath that has such a field.
        Field bound = ProcessCameraProvider.class.getDeclaredField("bound");
        bound.setAccessible(true);
        return (List<Object>) bound.get(ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void cameraGrantedBindsPreviewAndAnalysis_deniedShowsStatusAndSettingsDialog() throws Exception {
        ScannerActivity scanner = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denial is delivered straight to the activity, as the system would.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.idle(10);
        // A denial leaves nothing bound, shows the status text and opens the settings dialog.
        assertTrue(boundUseCases().isEmpty());
        assertTrue(withText(scanner, "Camera access is needed to scan. You can also choose an image from Photos.") != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Camera Access Needed", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button opens this app's details page in system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(10);
        Intent settings = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.asklink.business"), settings.getData());

        // With permission granted before open, the new session binds Preview first, then
        // ImageAnalysis.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner = open();
        List<Object> bound = boundUseCases();
        assertEquals(2, bound.size());
        assertTrue(bound.get(0) instanceof Preview);
        assertTrue(bound.get(1) instanceof ImageAnalysis);
    }

    /** A camera frame in YUV_420_888 whose Y plane holds the picture, rows padded to the stride. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;
        boolean closed;

        Frame(BitMatrix matrix, int stride) {
            width = matrix.getWidth();
            height = matrix.getHeight();
            ByteBuffer y = ByteBuffer.allocate(stride * height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < stride; col++) {
                    y.put(col < width && matrix.get(col, row) ? (byte) 0 : (byte) 255);
                }
            }
            // Sets the limit to the bytes written and rewinds to 0, so readers see the whole
            // plane.
            y.flip();
            planes = new Plane[]{new Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return y; }
            }};
        }

        public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public long getTimestamp() { return 0; }
        public Plane[] getPlanes() { return planes; }
        public int getScalingMode() { return 0; }
        public int getTransform() { return 0; }
        public void close() { closed = true; }
    }

    @Test
    public void cameraFrameWithCodeIsDecodedAndRecorded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        ImageAnalysis analysis = (ImageAnalysis) boundUseCases().get(1);
        // A stride wider than the picture checks that row padding is skipped when the frame is
        // read.
        Frame frame = new Frame(qr("frame-7"), 256);
        boolean[] proxyClosed = {false};
        ImageProxy proxy = new ImageProxy() {
            public Image getImage() { return frame; }
            public ImageInfo getImageInfo() { return () -> 90; }
            public void close() { proxyClosed[0] = true; }
        };
        // Runs the analyzer on the analysis use case's own executor, as the camera would deliver a
        // frame.
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) field(analysis, "analyzer");
        ((Executor) field(analysis, "executor")).execute(() -> analyzer.analyze(proxy));
        // Passes only once the text is recorded and the analyzer has closed the proxy.
        await(() -> "frame-7".equals(AndroidQRCodeScannerBridge.getText()) && proxyClosed[0]);
    }

    @Test
    public void scannerTextsFollowTheLocale() {
        Locale before = Locale.getDefault();
        try {
            // Traditional Chinese is reached by region (TW) or by script (Hant). The two
            // Portuguese regions get different words. German has no table and falls back to
            // English. An unknown key comes back as the key itself.
            String[][] cases = {
                    {"zh-TW", "scan.title", "掃描"}, {"zh-Hant-SG", "scan.title", "掃描"}, {"zh-CN", "scan.title", "扫码"},
                    {"pt-BR", "scan.title", "Escanear"}, {"pt-PT", "scan.title", "Digitalizar"},
                    {"no", "scan.title", "Skann"}, {"de-DE", "image.no.qr", "No QR code found in the image"},
                    {"en-US", "no.such.key", "no.such.key"},
            };
            for (String[] c : cases) {
                Locale.setDefault(Locale.forLanguageTag(c[0]));
                assertEquals(c[0], c[2], ScannerTexts.get(c[1]));
            }
        } finally {
            // The default locale is process-wide, so it is restored.
            Locale.setDefault(before);
        }
    }
}
