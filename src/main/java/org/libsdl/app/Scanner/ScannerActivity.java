/*
 * Shows a QR scanner inside a bottom sheet over a transparent window, tied to a session id that is
 * registered with AndroidQRCodeScannerBridge before any UI is built. Once the camera permission is
 * granted, CameraX sends frames on a single-thread executor to analyzeFrame, which throttles them
 * and passes them to an ML Kit barcode scanner. A photo picker offers a second input path through
 * recognizeImageUri. Both paths end in recordCode, which hands QR text to the bridge and vibrates
 * on new codes. The shared closing flag stops all work once either finish path or onDestroy runs,
 * and onDestroy releases the camera, scanner and executor and unbinds the session.
 */
package org.libsdl.app.Scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScannerActivity extends ComponentActivity {
    /**
     * Request codes that tell the camera and photo permission results and the picker result apart.
     */
    private static final int REQUEST_CAMERA = 4101;
    private static final int REQUEST_PHOTOS = 4102;
    private static final int REQUEST_PICK_IMAGE = 4103;
    private static final long SCAN_VIBRATION_MS = 60L;
    /**
     * A repeat of the same text within this many milliseconds of its last sighting does not
     * vibrate again.
     */
    private static final long SAME_CODE_WINDOW_MS = 2000L;

    /**
     * Read from the launching intent, defaulting to 0 when absent, and passed to every bridge
     * call.
     */
    private int sessionId;
    /**
     * Set by finishFromOwner, finishFromUser or onDestroy and never cleared; frame analysis,
     * barcode handling, dialogs, camera restarts and sheet re-expansion all check it.
     */
    private boolean closing;
    /**
     * True from the moment a frame is handed to ML Kit until its task completes. It is set on the
     * executor thread and cleared in a Task listener on the main thread.
     */
    private boolean frameInFlight;
    /**
     * Time of the last frame accepted for analysis; only analyzeFrame reads or writes it.
     */
    private long lastFrameMs;
    /**
     * The last code passed to recordCode and when it was seen, used to suppress repeat vibrations.
     */
    private long lastDetectedMs;
    private String lastDetectedText = "";

    /**
     * Created in createContentView. showStatus and updateStatusPosition check them for null
     * because they can run before setup.
     */
    private FrameLayout cameraFrame;
    private PreviewView previewView;
    private ScanOverlayView overlayView;
    private TextView statusText;

    private ExecutorService cameraExecutor;
    private BarcodeScanner barcodeScanner;
    private ProcessCameraProvider cameraProvider;
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is bound before any window or view setup. A rejected bind finishes through
        // finishFromOwner, which skips markClosed, so no camera or scanner is created.
        sessionId = getIntent().getIntExtra(AndroidQRCodeScannerBridge.EXTRA_SESSION_ID, 0);
        if (!AndroidQRCodeScannerBridge.bind(sessionId, this)) {
            finishFromOwner();
            return;
        }

        // A transparent, undimmed window lets whatever is behind the activity show above the
        // sheet.
        configureTransparentWindow();

        // A single-thread executor serializes analyzeFrame calls, so throttling state needs no
        // locking among them.
        cameraExecutor = Executors.newSingleThreadExecutor();
        barcodeScanner = BarcodeScanning.getClient();
        // The views must exist before requestCameraThenStart, because startCamera wires the
        // preview to previewView.
        setContentView(createContentView());

        // Back presses go through finishFromUser, so the bridge is told that the user cancelled.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishFromUser();
            }
        });
        // The app opts in to OnBackInvokedCallback, so Android 13+ no longer calls onBackPressed,
        // the only way this androidx.activity version feeds its dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> getOnBackPressedDispatcher().onBackPressed());
        }

        // The camera starts now if permission is already held; otherwise it starts from
        // onRequestPermissionsResult.
        requestCameraThenStart();
    }

    private void configureTransparentWindow() {
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Builds a coordinator root holding one bottom-sheet panel. The panel contains a drag handle,
     * a toolbar with back button and title, the camera area (preview, overlay and status text
     * stacked) and the photo button. Hiding the sheet counts as a user close.
     */
    private View createContentView() {
        CoordinatorLayout root = new CoordinatorLayout(this);
        root.setLayoutParams(new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClickable(true);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(8), dp(16), dp(16));
        panel.setBackground(sheetBackground());

        // Computed once here; the layout listeners below reuse this value.
        int topGap = drawerTopGap();
        CoordinatorLayout.LayoutParams panelParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT);
        panelParams.gravity = Gravity.BOTTOM;
        bottomSheetBehavior = new BottomSheetBehavior<>();
        panelParams.setBehavior(bottomSheetBehavior);
        root.addView(panel, panelParams);
        // The sheet height depends on the root height, which is 0 until the first layout. It is
        // therefore recomputed on each layout change, plus once in a posted call.
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) ->
                updateSheetHeight(root, panel, topGap));
        root.post(() -> updateSheetHeight(root, panel, topGap));

        View handle = new View(this);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(0xffc8c8cc);
        handleBg.setCornerRadius(dp(2));
        handle.setBackground(handleBg);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(44), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(8);
        panel.addView(handle, handleParams);

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(toolbar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48)));

        Button backButton = new Button(this);
        backButton.setAllCaps(false);
        backButton.setText(t("back"));
        styleHeaderButton(backButton);
        backButton.setOnClickListener(v -> finishFromUser());
        int headerButtonWidth = dp(104);
        toolbar.addView(backButton, new LinearLayout.LayoutParams(headerButtonWidth, dp(40)));

        TextView title = new TextView(this);
        title.setText(t("scan.title"));
        title.setTextColor(0xff111111);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        toolbar.addView(title, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1));

        // An empty spacer as wide as the back button keeps the title centered across the toolbar.
        toolbar.addView(new View(this), new LinearLayout.LayoutParams(headerButtonWidth, dp(40)));

        cameraFrame = new FrameLayout(this);
        // Height 0 with weight 1 gives the camera area all vertical space left after the toolbar
        // and photo button.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1);
        previewParams.topMargin = dp(8);
        previewParams.bottomMargin = dp(12);
        panel.addView(cameraFrame, previewParams);

        previewView = new PreviewView(this);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        cameraFrame.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the preview, so it draws on top of it.
        overlayView = new ScanOverlayView(this);
        cameraFrame.addView(overlayView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        statusText = new TextView(this);
        statusText.setText(t("instruction"));
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        statusText.setIncludeFontPadding(false);
        statusText.setMaxLines(3);
        statusText.setPadding(dp(8), dp(4), dp(8), dp(4));
        statusText.setShadowLayer(4, 0, 1, Color.BLACK);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Placement comes entirely from the margins that updateStatusPosition sets.
        statusParams.gravity = Gravity.TOP | Gravity.LEFT;
        cameraFrame.addView(statusText, statusParams);
        // The status sits below the scan square, which is derived from the overlay size, so it is
        // placed again on every layout change of the camera area.
        cameraFrame.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) ->
                updateStatusPosition());
        cameraFrame.post(this::updateStatusPosition);

        Button photoButton = new Button(this);
        photoButton.setAllCaps(false);
        photoButton.setText(t("photo.button"));
        styleBottomButton(photoButton);
        photoButton.setOnClickListener(v -> requestPhotosThenPick());
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(52));
        photoParams.topMargin = dp(2);
        panel.addView(photoButton, photoParams);

        bottomSheetBehavior.setFitToContents(true);
        // With hideable and skipCollapsed both set, dragging the sheet down goes straight to
        // hidden rather than stopping at a collapsed state.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // A hidden sheet means the user swiped it away; it is treated exactly like Back.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finishFromUser();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        return root;
    }

    /**
     * Sizes the sheet to the root height minus topGap, but never below the lesser of the root
     * height and 360dp. Example at density 3 with root 2000px and topGap 144: max(min(2000,1080),
     * 1856) = 1856. With root 400: max(400, 256) = 400, so on short roots the sheet fills the
     * root.
     */
    private void updateSheetHeight(CoordinatorLayout root, LinearLayout panel, int topGap) {
        int rootHeight = root.getHeight();
        // Returns before the first layout, when the height is still 0.
        if (rootHeight <= 0) {
            return;
        }
        int target = Math.max(Math.min(rootHeight, dp(360)), rootHeight - topGap);
        target = Math.min(target, rootHeight);
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        // Setting layout params triggers another layout and so another call here; the equality
        // check ends that cycle.
        if (params.height != target) {
            params.height = target;
            panel.setLayoutParams(params);
        }
        // The peek height equals the full height, so the sheet has only one open size.
        bottomSheetBehavior.setPeekHeight(target, false);
        // The sheet is not re-expanded while closing or after it was hidden, so a dismissal in
        // progress is not undone by a later layout.
        if (!closing && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private GradientDrawable sheetBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        float radius = dp(22);
        // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded.
        drawable.setCornerRadii(new float[]{
                radius, radius,
                radius, radius,
                0, 0,
                0, 0
        });
        return drawable;
    }

    private void styleHeaderButton(Button button) {
        button.setTextColor(0xff111111);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), 0, dp(10), 0);
        // Both the TextView minimums and the View minimums are zeroed so the default button
        // minimum size does not override the sizes set in the layout params.
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setBackground(buttonBackground(0xfff2f3f5, 0xffe2e4e8, dp(10)));
        // Removes the default press elevation animation, so the flat background stays flat.
        button.setStateListAnimator(null);
    }

    private void styleBottomButton(Button button) {
        button.setTextColor(0xff111111);
        button.setTextSize(17);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setBackground(buttonBackground(0xfff1f2f4, 0xffdfe3e8, dp(8)));
        button.setStateListAnimator(null);
    }

    /**
     * StateListDrawable uses the first matching entry, so the empty default state must be added
     * last; the focused state reuses the pressed color.
     */
    private StateListDrawable buttonBackground(int normalColor, int pressedColor, float radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, roundedDrawable(pressedColor, radius));
        drawable.addState(new int[]{android.R.attr.state_focused}, roundedDrawable(pressedColor, radius));
        drawable.addState(new int[]{}, roundedDrawable(normalColor, radius));
        return drawable;
    }

    private GradientDrawable roundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private void requestCameraThenStart() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            showStatus(t("requesting.camera"));
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /**
     * When photoPermission returns null, the picker opens at once with no permission request.
     */
    private void requestPhotosThenPick() {
        String permission = photoPermission();
        if (permission == null || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            openPhotoPicker();
        } else {
            showStatus(t("requesting.photos"));
            requestPermissions(new String[]{permission}, REQUEST_PHOTOS);
        }
    }

    // The system photo picker needs no storage permission.
    private String photoPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? null
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only the first result is read. An empty
        // result array, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_CAMERA) {
            if (granted) startCamera();
            else showCameraDenied();
        } else if (requestCode == REQUEST_PHOTOS) {
            if (granted) openPhotoPicker();
            else showPhotoDenied();
        }
    }

    /**
     * Gets the process camera provider asynchronously; the listener runs on the main thread. It
     * binds a preview and a frame analyzer to the back camera for this activity's lifecycle, so
     * the camera stops and resumes with the activity. Any failure in get or bind only shows a
     * status. cameraProvider may already be set at that point, and startCameraIfNeeded then will
     * not retry.
     */
    private void startCamera() {
        showStatus(t("instruction"));
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(cameraExecutor, this::analyzeFrame);

                CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
                // Unbinding first keeps repeated calls from stacking use cases on the same
                // lifecycle.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, selector, preview, analysis);
            } catch (Exception ex) {
                showStatus(t("camera.unavailable"));
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyzeFrame(ImageProxy imageProxy) {
        // Every early return must close the proxy. CameraX sends no further frames to the analyzer
        // until the current one is closed. The scanner is read once, because onDestroy on the main
        // thread may null the field while this runs on the executor.
        BarcodeScanner scanner = barcodeScanner;
        if (closing || frameInFlight || scanner == null) {
            imageProxy.close();
            return;
        }
        // Analyze at most one frame every 350 ms.
        long now = System.currentTimeMillis();
        if (now - lastFrameMs < 350) {
            imageProxy.close();
            return;
        }
        // The timestamp is taken before the media image check, so a frame without an image still
        // uses up its 350 ms slot. Example: frames at 1000, 1200 and 1360 ms are accepted, dropped
        // and accepted.
        lastFrameMs = now;

        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null) {
            imageProxy.close();
            return;
        }

        // Set before the scan starts, so no second scan begins while this one runs.
        frameInFlight = true;
        // The sensor rotation is passed along so ML Kit reads the image upright.
        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
        scanner.process(image)
                .addOnSuccessListener(this::handleBarcodes)
                .addOnCompleteListener(task -> {
                    frameInFlight = false;
                    imageProxy.close();
                });
    }

    /**
     * Runs on the main thread as a Task success listener. Only the first QR code with a non-empty
     * raw value is recorded; other formats are skipped, and an empty list does nothing.
     */
    private void handleBarcodes(List<Barcode> barcodes) {
        if (closing) return;
        for (Barcode barcode : barcodes) {
            if (barcode.getFormat() == Barcode.FORMAT_QR_CODE && barcode.getRawValue() != null && !barcode.getRawValue().isEmpty()) {
                recordCode(barcode.getRawValue());
                return;
            }
        }
    }

    private void openPhotoPicker() {
        Intent intent;
        // Android 13 and later use the system picker action; older versions use ACTION_PICK on
        // MediaStore images limited to image types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
        }
        // The chosen image arrives in onActivityResult under REQUEST_PICK_IMAGE.
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancelled pick, a result without a URI or another request
        // code, falls back to starting the camera if it was never started.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            recognizeImageUri(data.getData());
        } else {
            startCameraIfNeeded();
        }
    }

    /**
     * Runs on the main thread. It decodes the whole image and scans it with rotation 0, using the
     * same QR selection as live frames. Every outcome then falls back to startCameraIfNeeded. Any
     * exception during open, decode or submission shows the read-failed status.
     */
    private void recognizeImageUri(Uri uri) {
        showStatus(t("recognizing.image"));
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // decodeStream returns null when the data is not a decodable image.
            if (bitmap == null) {
                showStatus(t("image.read.failed"));
                startCameraIfNeeded();
                return;
            }
            // The stream can close when the try block ends, because the bitmap has already been
            // fully decoded.
            barcodeScanner.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(barcodes -> {
                        String code = null;
                        for (Barcode barcode : barcodes) {
                            if (barcode.getFormat() == Barcode.FORMAT_QR_CODE && barcode.getRawValue() != null && !barcode.getRawValue().isEmpty()) {
                                code = barcode.getRawValue();
                                break;
                            }
                        }
                        if (code != null) recordCode(code);
                        else showStatus(t("image.no.qr"));
                        startCameraIfNeeded();
                    })
                    .addOnFailureListener(error -> {
                        showStatus(t("image.read.failed"));
                        startCameraIfNeeded();
                    });
        } catch (Exception error) {
            showStatus(t("image.read.failed"));
            startCameraIfNeeded();
        }
    }

    /**
     * cameraProvider stays non-null after the first successful get, so a camera that is already
     * bound is not rebound; its lifecycle binding resumes it.
     */
    private void startCameraIfNeeded() {
        if (!closing && cameraProvider == null) {
            startCamera();
        }
    }

    // Vibrate only when the code is new or the same code was last seen long enough ago.
    private void recordCode(String text) {
        long now = System.currentTimeMillis();
        // Example: "abc" at 0 ms vibrates; "abc" at 1500 ms is within the window and stays silent.
        // The timestamp moves to 1500, so "abc" at 3000 ms is still within 2000 ms and stays
        // silent. A code held steadily in view therefore vibrates once.
        boolean sameWindow = text.equals(lastDetectedText) && now - lastDetectedMs < SAME_CODE_WINDOW_MS;
        lastDetectedText = text;
        lastDetectedMs = now;

        // The bridge gets every sighting, even repeats within the window; vibration also requires
        // that the bridge accepts the text.
        boolean accepted = AndroidQRCodeScannerBridge.recordText(sessionId, text);
        if (accepted && !sameWindow) {
            vibrateForRecognition();
        }
    }

    /**
     * Returns silently on devices without a vibrator, and vibrates for SCAN_VIBRATION_MS at the
     * default amplitude.
     */
    private void vibrateForRecognition() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        vibrator.vibrate(VibrationEffect.createOneShot(SCAN_VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * The status line keeps the denial visible after the dialog is dismissed.
     */
    private void showCameraDenied() {
        showStatus(t("camera.denied.status"));
        showSettingsDialog(t("camera.denied.title"), t("camera.denied.message"));
    }

    private void showPhotoDenied() {
        showStatus(t("photos.denied.status"));
        showSettingsDialog(t("photos.denied.title"), t("photos.denied.message"));
    }

    /**
     * Skipped while closing, so no dialog opens over a finishing activity. The positive button
     * opens this app's system details screen; Cancel just dismisses.
     */
    private void showSettingsDialog(String title, String message) {
        if (closing) return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(t("cancel"), null)
                .setPositiveButton(t("settings"), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .show();
    }

    /**
     * Can be called from any thread, since it posts to the UI thread. The text is placed
     * immediately and again after the next layout pass, once the new text has been laid out.
     */
    private void showStatus(String text) {
        runOnUiThread(() -> {
            if (statusText != null) {
                statusText.setText(text);
                updateStatusPosition();
                statusText.post(this::updateStatusPosition);
            }
        });
    }

    // Places the status text just below the scan frame, kept inside the camera area.
    private void updateStatusPosition() {
        if (cameraFrame == null || overlayView == null || statusText == null || cameraFrame.getHeight() <= 0) {
            return;
        }
        // Example at density 3: a 300px-wide frame with bottom 700 in a 1200px-tall area, text
        // measuring 60px. Height is max(84, 60) = 84, top is 700+36 = 736, maxTop is 1200-84-30 =
        // 1086, so top stays 736.
        RectF frame = overlayView.scanFrame();
        int width = Math.round(frame.width());
        // Measuring at exactly the frame width makes the text wrap within the scan square's
        // column, up to three lines.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        statusText.measure(widthSpec, heightSpec);

        int statusHeight = Math.max(dp(28), statusText.getMeasuredHeight());
        int top = Math.round(frame.bottom) + dp(12);
        int maxTop = cameraFrame.getHeight() - statusHeight - dp(10);
        top = Math.max(dp(10), Math.min(top, maxTop));
        int left = Math.round(frame.left);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusText.getLayoutParams();
        // Setting unchanged params would start a layout that calls this method again through the
        // layout listener.
        if (params.width == width && params.topMargin == top && params.leftMargin == left) {
            return;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = width;
        params.leftMargin = left;
        params.rightMargin = 0;
        params.topMargin = top;
        statusText.setLayoutParams(params);
    }

    /**
     * Package-visible close that does not call markClosed, unlike finishFromUser. The closing
     * guard makes repeated calls do nothing, and the zero transition removes the exit animation.
     */
    void finishFromOwner() {
        if (closing) return;
        closing = true;
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Reports the closure to the bridge once, before finishing; later calls return early.
     */
    private void finishFromUser() {
        if (closing) return;
        closing = true;
        AndroidQRCodeScannerBridge.markClosed(sessionId);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Set first, so any frame or ML Kit result still in progress is ignored from here on.
        closing = true;
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
        // The null checks also cover the early return in onCreate, where the scanner and executor
        // were never created.
        if (barcodeScanner != null) {
            barcodeScanner.close();
            barcodeScanner = null;
        }
        if (cameraExecutor != null) {
            // shutdown lets an already queued analyzer call finish but accepts no new ones.
            cameraExecutor.shutdown();
            cameraExecutor = null;
        }
        // Runs even when the bind in onCreate failed; the bridge receives this instance along with
        // the session id.
        AndroidQRCodeScannerBridge.unbind(sessionId, this);
        super.onDestroy();
    }

    /**
     * Looks up display text by key in ScannerTexts.
     */
    private String t(String key) {
        return ScannerTexts.get(key);
    }

    /**
     * Converts dp to rounded pixels, e.g. density 2.75 turns 16dp into 44px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Uses the platform status_bar_height dimension, or 0 when it cannot be found.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    private int drawerTopGap() {
        // Example at density 3 with a 72px status bar: max(144, 72+42) = 144.
        return Math.max(dp(48), getStatusBarHeight() + dp(14));
    }

    /**
     * Dims the camera area except for a rounded square scan window, then draws a thin border
     * around it and a green bracket at each corner. scanFrame is also read by the activity to
     * place the status text under the square.
     */
    private static final class ScanOverlayView extends View {
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanOverlayView(ComponentActivity activity) {
            super(activity);
            // Software layer so the CLEAR xfermode punches a hole through the dim layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            // Black with partial alpha, so the preview stays visible through the dim layer.
            dimPaint.setColor(0x6b000000);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            borderPaint.setColor(0xc8ffffff);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(dp(activity, 1));
            cornerPaint.setColor(0xff34c759);
            cornerPaint.setStyle(Paint.Style.STROKE);
            cornerPaint.setStrokeCap(Paint.Cap.ROUND);
            cornerPaint.setStrokeJoin(Paint.Join.ROUND);
            cornerPaint.setStrokeWidth(dp(activity, 5));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF frame = scanFrame();
            float radius = dp(getContext(), 18);

            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            canvas.drawRoundRect(frame, radius, radius, clearPaint);
            canvas.drawRoundRect(frame, radius, radius, borderPaint);

            float len = dp(getContext(), 42);
            // Moving each bracket in by half the stroke width keeps the thick lines inside the
            // frame edge.
            float inset = cornerPaint.getStrokeWidth() / 2f;
            // The direction signs point each bracket's two arms into the frame, e.g. (1, 1) at the
            // top-left corner extends right and down.
            drawCorner(canvas, frame.left + inset, frame.top + inset, 1, 1, len);
            drawCorner(canvas, frame.right - inset, frame.top + inset, -1, 1, len);
            drawCorner(canvas, frame.left + inset, frame.bottom - inset, 1, -1, len);
            drawCorner(canvas, frame.right - inset, frame.bottom - inset, -1, -1, len);
        }

        /**
         * Returns a square at most 74% of the width, 44% of the height and 320dp, centered and
         * raised by 5% of the height. Example at density 3 in a 1080x1500 view: size = min(799.2,
         * 660, 960) = 660, left 210, top 750-330-75 = 345.
         */
        private RectF scanFrame() {
            float maxWidth = Math.min(getWidth() * 0.74f, getHeight() * 0.44f);
            float size = Math.min(maxWidth, dp(getContext(), 320));
            float shiftUp = getHeight() * 0.05f;
            float left = (getWidth() / 2f) - (size / 2f);
            float top = (getHeight() / 2f) - (size / 2f) - shiftUp;
            return new RectF(left, top, left + size, top + size);
        }

        /**
         * Draws the two arms of one bracket from the corner point: one horizontal, one vertical.
         */
        private void drawCorner(Canvas canvas, float x, float y, int xDir, int yDir, float len) {
            canvas.drawLine(x, y, x + len * xDir, y, cornerPaint);
            canvas.drawLine(x, y, x, y + len * yDir, cornerPaint);
        }

        /**
         * Static because the nested class keeps no activity reference, so the context is passed
         * in.
         */
        private static int dp(Context context, float value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
