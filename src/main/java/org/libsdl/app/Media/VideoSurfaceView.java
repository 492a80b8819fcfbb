/*
 * Decodes a compressed video stream with a MediaCodec that renders straight into this
 * SurfaceView's surface, and places and zooms that surface on screen. InitCodec builds a
 * CodecConfig from integer parameters and tries codecs in rounds until one starts. PostData then
 * feeds input buffers, FrameGet hands out output buffer indexes, and FrameRender or FrameFree
 * returns each index. ExitControl ends a session. The surface callbacks stop the decoder when the
 * surface goes away and reconfigure it when a new one arrives, while isCreated and isStart gate
 * every decoder call. ApplyUIChange turns caller rectangles into pixels through RectUtils, then
 * either changes the layout params or edits a SurfaceControl transaction through mutate, which
 * applies the edits on the next Choreographer frame under stateLock.
 */
package org.libsdl.app.Media;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import org.libsdl.app.AppConfig;
import org.libsdl.app.SDLActivity;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Built lazily by ApplyUIChange once a decoder exists, and cleared by ExitControl; it holds
     * the current and base rectangles in caller units and pixels, plus the scale.
     */
    public RectUtils rectUtils;

    /**
     * Set by InitCodec from its parameters and read for fps, width, height and mime type; null
     * after ExitControl.
     */
    private CodecConfig codecConfig;
    /**
     * The codec picked in the latest internalInitCodec round; its name is what gets blacklisted
     * when that round fails.
     */
    private MediaCodecInfo selectedCodecInfo;

    private MediaCodec mediaDecoder;
    private MediaFormat mediaFormat;
    /**
     * A single params object created together with rectUtils and rewritten by each ApplyLayout.
     */
    private RelativeLayout.LayoutParams params;

    /**
     * Guards surfaceTransaction, surfaceControl and isFrameScheduled between surfaceDestroyed,
     * mutate and the frame callback mutate posts.
     */
    private final Object stateLock = new Object();
    private volatile boolean isClosed = false;// 标记 SurfaceControl 是否即将被销毁,用于防止 surfaceDestroyed 之后 mutate 继续提交事务

    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private SurfaceControl surfaceControl;
    /**
     * Edits from mutate pile up here until the frame callback applies them; a new one is made on
     * each surfaceCreated, and it is closed and nulled on destroy.
     */
    private SurfaceControl.Transaction surfaceTransaction;
    /**
     * True from the time mutate posts a frame until that frame applies the transaction, so several
     * mutate calls in one frame share a single apply.
     */
    private boolean isFrameScheduled = false;
    /**
     * Set by the first rendered-frame callback and reset by ExitControl, so the z-order and layout
     * restore runs once per session.
     */
    private volatile boolean isFrameReady = false;
    /**
     * True only between a surfaceCreated that found a valid surface and the next surfaceDestroyed.
     */
    private boolean isCreated = false;
    /**
     * True only while the decoder is configured and started; it is cleared before each stop so a
     * stop is tried once.
     */
    private boolean isStart = false;
    private SDLActivity activity;

    public VideoSurfaceView(SDLActivity activity) {
        super(activity);
        this.activity = activity;
        surfaceHolder = getHolder();
        // The holder's surface, control and transaction taken here are replaced by surfaceCreated
        // once the real surface exists.
        surface = surfaceHolder.getSurface();
        surfaceControl = getSurfaceControl();
        surfaceTransaction = new SurfaceControl.Transaction();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("J-VSV", "Surface Created");

        surfaceHolder = holder;
        surface = holder.getSurface();
        // The transaction from the constructor or from an earlier surface is dropped; a failure to
        // close it does not matter because it is replaced anyway.
        if (surfaceTransaction != null) {
            try {
                surfaceTransaction.close();
            } catch (Throwable ignored) {
            }
        }
        surfaceControl = getSurfaceControl();
        surfaceTransaction = new SurfaceControl.Transaction();
        // Lets mutate submit again after an earlier surfaceDestroyed shut it off.
        isClosed = false;

        if (surface != null && surface.isValid()) {
            if (codecConfig != null) {
                // From API 31 the extra argument asks for the rate switch even when it is not
                // seamless; API 30 uses the two-argument form, and older versions get no
                // frame-rate hint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    surface.setFrameRate(codecConfig.fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    surface.setFrameRate(codecConfig.fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                }
            }
            // surfaceDestroyed only stops the decoder and keeps it, so command 2 configures that
            // same decoder against the new surface and starts it again.
            if (mediaDecoder != null) {
                handleDecoderCommand(2);
            }
            // When the surface is not valid this stays false, and InitCodec keeps refusing to run.
            isCreated = true;
            Log.i("J-VSV", "isCreated");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("J-VSV", "Surface Changed: width=" + width + ", height=" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("J-VSV", "Surface Destroyed");
        // Cleared first so the frame and input methods stop using the decoder; command 0 then
        // stops it but keeps it for a later surfaceCreated.
        isCreated = false;
        handleDecoderCommand(0);
        surface = null;

        // Done under the lock so that mutate, or a frame callback already posted, sees either a
        // live transaction or isClosed, never a closed transaction.
        synchronized (stateLock) {
            isClosed = true;
            if (surfaceTransaction != null) {
                try { surfaceTransaction.close(); } catch (Throwable ignored) {}
                surfaceTransaction = null;
            }
            surfaceControl = null;
            // Reset so the first mutate after the surface is recreated posts a new frame.
            isFrameScheduled = false;
        }
    }

    /**
     * Every path returns rect unchanged; the work is a side effect on the layout or on the surface
     * transform.
     */
    public float[] ApplyUIChange(float[] rect, float scale, boolean isFirstCall) {
        // Only unscaled calls with a nonzero left edge are logged, which keeps zoom-step calls out
        // of the log.
        if (rect[0] != 0 && scale == 1) {
            Log.i("J-VSV", "ApplyUIChange: " + Arrays.toString(rect) + " scale:" + scale + (isFirstCall ? " true" : " false"));
        }

        // RectUtils needs the video aspect ratio, e.g. 1920x1080 gives 1.777…, so it is only built
        // after a decoder has been created.
        if (rectUtils == null && mediaDecoder != null) {
            rectUtils = new RectUtils(
                    AppConfig.realMetrics,
                    AppConfig.realMetrics.density,
                    (float) codecConfig.width / codecConfig.height,
                    1,
                    rect
            );
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        // Without a decoder there is no aspect ratio yet, so there is nothing to place.
        if (rectUtils == null) return rect;
        // Updated before the branch so the layout path and the transaction path both use the new
        // pxRect.
        rectUtils.scale = scale;
        rectUtils.dxRect = rect;
        rectUtils.updatePxFromDx(rect);
        // On Android 13+ the first call skips this block. A call at scale 1 makes the current rect
        // the new base and lays the view out there, and below 13 that call ends here. Scaled calls
        // go on to the transaction.
        if (!isFirstCall || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (scale == 1) {// 缩放还原前return
                rectUtils.dxInit = rectUtils.dxRect;
                rectUtils.pxInit = rectUtils.pxRect;
                ApplyLayout(rectUtils.pxInit);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return rect;
                }
            }
        }
        // Before the surface exists or after it is destroyed there is no control to move, so only
        // the layout change above takes effect.
        if (surfaceControl == null || surfaceTransaction == null) return rect;

        mutate(transaction -> {
            // From 13 the layer keeps its laid-out size and is scaled and moved. Below 13,
            // setGeometry maps a buffer of pxInit size onto pxRect. For example, pxInit 800x450
            // with pxRect at 100,50 sized 1600x900 gives destination 100,50,1700,950, which
            // doubles the picture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Read again inside the block because a destroy between the check above and this
                // point leaves the fields null.
                SurfaceControl sc = surfaceControl;
                SurfaceControl.Transaction tx = surfaceTransaction;
                if (sc == null || tx == null) return;
                tx.setScale(sc, scale, scale)
                        .setPosition(sc, rectUtils.pxRect[0], rectUtils.pxRect[1]);
            } else {
                SurfaceControl sc = surfaceControl;
                SurfaceControl.Transaction tx = surfaceTransaction;
                if (sc == null || tx == null) return;
                tx.setGeometry(
                        sc,
                        new Rect(0, 0, rectUtils.pxInit[2], rectUtils.pxInit[3]),
                        new Rect(rectUtils.pxRect[0],
                                rectUtils.pxRect[1],
                                rectUtils.pxRect[0] + rectUtils.pxRect[2],
                                rectUtils.pxRect[1] + rectUtils.pxRect[3]),
                        Surface.ROTATION_0);
            }
        });
        return rect;
    }

    /**
     * px holds left, top, width and height in pixels; nothing happens until the surface has been
     * created.
     */
    public void ApplyLayout(int[] px) {
        try {
            if (isCreated) {
                params.leftMargin = px[0];
                params.topMargin = px[1];
                params.width = px[2];
                params.height = px[3];

                // params is shared, so a later call made before this runnable runs overwrites the
                // values, and the newest ones are applied.
                AppConfig.sRunOnMain(() -> {
                    setLayoutParams(params);
                    requestLayout();
                });
            }
        } catch (Exception e) {
            Log.e("J-VSV", "ApplyUIThread 失败，exception", e);
        }
    }

    private boolean InitCodec(int[] parameters) {
        if (isCreated) {
            //清空解码器黑名单
            MediaCodecHelper.blacklistedCodecName.clear();

            codecConfig = new CodecConfig(parameters);
            try {
                // Releases any decoder left over from the previous session before the new format
                // is built.
                handleDecoderCommand(1);

                mediaFormat = codecConfig.initMediaFormat();
                int i = 0;
                // internalInitCodec 结果: 0 成功, 1 无可用解码器, 2 重试
                int initResult = 2;
                // Each round returns 0 on success, 1 when no codec is offered, or 2 to retry after
                // a failed codec has been blacklisted. For example, if codec A throws in
                // configure, round 0 returns 2, and if round 1 then starts codec B it returns 0.
                while (initResult == 2 && i < 50) {
                    Log.i("J-VSV", "第 " + i + " 轮 try");
                    initResult = internalInitCodec();
                    i++;
                    if (initResult == 0) {
                        break;
                    } else if (initResult != 1 && initResult != 2) {
                        return false;
                    }
                }
                // 1, or 2 still after the last round, means no decoder was started.
                if (initResult != 0) {
                    // A failed last round can leave a decoder created but not started, for example
                    // when the surface was invalid, so it is released here.
                    handleDecoderCommand(1);
                    if (selectedCodecInfo == null)
                        Log.e("J-VSV", "InitCodec 失败: 未找到" + codecConfig.mimeType + "[" + codecConfig.width + "x" + codecConfig.height + "]解码方案");
                    return false;
                } else {
                    // Raises the surface above the window so the video shows, then reapplies any
                    // layout and transform from an earlier ApplyUIChange.
                    setZOrderOnTop(true);
                    if (rectUtils != null) {
                        ApplyLayout(rectUtils.pxInit);
                        ApplyUIChange(rectUtils.dxRect, rectUtils.scale, false);
                    }
                    Log.i("J-VSV", "InitCodec 成功, Decoder=" + selectedCodecInfo.getName() + ", W=" + codecConfig.width + ", H=" + codecConfig.height);
                }
                return true;
            } catch (Exception e) {
                handleDecoderCommand(1);
                Log.e("J-VSV", "Decoder=" + (selectedCodecInfo != null ? selectedCodecInfo.getName() : "null") +
                        ", W=" + codecConfig.width + ", H=" + codecConfig.height + "\n" +
                        "InitCodec 失败: " + e + "\n");
                return false;
            }
        } else {
            Log.e("J-VSV", "InitCodec 失败, SurfaceView 未准备");
            return false;
        }
    }

    private int internalInitCodec() {
        try {
            // Returns 0 when a decoder is started, 1 when no codec is offered, and 2 when this
            // round failed and another is worth trying.
            selectedCodecInfo = codecConfig.initMediaCodecInfo();
            if (selectedCodecInfo == null || selectedCodecInfo.getName() == null) return 1;

            // The decoder of a failed round is released before the next one is created.
            handleDecoderCommand(1);
            mediaDecoder = MediaCodec.createByCodecName(selectedCodecInfo.getName());
            if (mediaDecoder == null) throw new Exception("createByCodecName失败");

            // The decoder stays created but not configured; the next round, or InitCodec's
            // cleanup, releases it.
            if (surface == null || !surface.isValid()) {
                return 2;
            }
            mediaDecoder.configure(mediaFormat, surface, null, 0);
            mediaDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaDecoder.start();
            isStart = true;
            return 0;
        } catch (Exception e) {
            Log.e("J-VSV", "internalInitCodec:", e);
            // A throw from createByCodecName, configure or start blacklists that codec name once
            // and asks for another round.
            if (selectedCodecInfo == null || selectedCodecInfo.getName() == null) {
                return 1;
            } else {
                if (!MediaCodecHelper.blacklistedCodecName.contains(selectedCodecInfo.getName())) {
                    MediaCodecHelper.blacklistedCodecName.add(selectedCodecInfo.getName());
                    Log.e("J-VSV", "已将解码器加入黑名单: " + selectedCodecInfo.getName());
                }
                return 2;

            }
        }
    }

    /**
     * @param command 0 停止解码器, 1 停止并释放解码器, 2 重新绑定 Surface 并启动
     */
    public boolean handleDecoderCommand(int command) {
        // Every command first stops a started decoder. stop returns a MediaCodec to its
        // uninitialized state, which is why command 2 configures it again. A command other than 0,
        // 1 or 2 stops the decoder and then falls through to the false return below.
        if (mediaDecoder != null) {
            try {
                if (isStart) {
                    isStart = false;
                    mediaDecoder.stop();
                }
                if (command == 0) {
                    return true;
                } else if (command == 1) {
                    mediaDecoder.release();
                    mediaDecoder = null;
                    return true;
                } else if (command == 2) {
                    // Taken fresh from the holder because surfaceDestroyed set the field to null.
                    surface = surfaceHolder.getSurface();
                    if (surface != null && surface.isValid()) {
                        mediaDecoder.configure(mediaFormat, surface, null, 0);
                        mediaDecoder.start();
                        isStart = true;
                        return true;
                    }
                    Log.e("J-VSV", "handleDecoderCommand = " + command + " : surface为null");
                    return false;
                }
            } catch (Exception e) {
                Log.e("J-VSV", "handleDecoderCommand = " + command + " : " + e.getMessage());
                // A stop that throws, e.g. after a codec error, must not keep the codec from
                // being released.
                if (command == 1) {
                    mediaDecoder.release();
                    mediaDecoder = null;
                    return true;
                }
                return false;
            }
        }
        // Cleared even when there is no decoder, so the frame methods stay idle.
        isStart = false;
        // 解码器已为 null 时，释放请求视为成功
        if (command == 1) {
            return true;
        }
        Log.e("J-VSV", "handleDecoderCommand = " + command + " : 解码器为null");
        return false;
    }

    private boolean PostData(byte[] data, int size) {
        // Copies the first size bytes of data into one input buffer. It waits up to 10 ms for a
        // free buffer and does not retry.
        if (!isCreated || !isStart) return false;
        try {
            int inputBufferIndex = mediaDecoder.dequeueInputBuffer(10000);
            if (inputBufferIndex < 0) {
                Log.i("J-VSV", "PostData 失败，解码器没有可用的输入缓冲区");
                return false;
            }

            ByteBuffer inputBuffer = mediaDecoder.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) {
                Log.e("J-VSV", "PostData 失败，获取到的 inputBuffer 为 null");
                return false;
            }

            // clear sets position 0 and limit to capacity before the capacity check and the write.
            inputBuffer.clear();
            if (inputBuffer.capacity() < size) {
                Log.e("J-VSV", "PostData 失败，输入缓冲区容量不足，容量: " + inputBuffer.capacity() + ", 需要: " + size);
                return false;
            }

            inputBuffer.put(data, 0, size);
            inputBuffer.limit(size);

            // Frames are stamped with their arrival time in microseconds; for example, a nanoTime
            // of 5,000,000,000 gives 5,000,000.
            long presentationTimeUs = System.nanoTime() / 1000;
            mediaDecoder.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, 0);
            return true;
        } catch (Exception e) {
            Log.e("J-VSV", "PostData 失败，ErrorCode:", e);
            return false;
        }
    }

    /**
     * Returns the decoder's result after waiting up to 50 ms: an output index of 0 or more, or one
     * of MediaCodec's negative INFO codes. It returns -3 when no session is running, and -4 after
     * a codec throw, which also blacklists the codec. Each index of 0 or more must go back through
     * FrameRender or FrameFree.
     */
    private int FrameGet() {
        if (isCreated && isStart) {
            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                return mediaDecoder.dequeueOutputBuffer(bufferInfo, 50000);
            } catch (Exception e) {
                MediaCodecHelper.blacklistedCodecName.add(selectedCodecInfo.getName());
                return -4;
            }
        }
        return -3;
    }

    private void FrameRender(int id) {
        if (isCreated && isStart) {
            try {
                // The surface is checked again here because it can be lost after a frame is taken;
                // then the buffer is only released so the codec gets it back.
                if (isCreated && isStart && surface != null && surface.isValid()) {
                    mediaDecoder.releaseOutputBuffer(id, true);  // 渲染到 Surface
                } else {
                    mediaDecoder.releaseOutputBuffer(id, false); // 仅释放
                }
            } catch (MediaCodec.CodecException e) {
                int errorCode = e.getErrorCode();
                String info = e.getDiagnosticInfo();
                // Errors that are neither recoverable nor transient are logged as errors, and the
                // rest as warnings; either way the frame is not retried.
                if (!e.isRecoverable() && !e.isTransient()) {
                    Log.e("J-VSV", "FrameRender 失败, ErrorCode:", e);
                } else {
                    Log.w("J-VSV", "FrameRender 异常, errorCode=" + errorCode + ", info=" + info);
                }
            }
        }
    }

    private void FrameFree(int id) {
        if (isCreated && isStart) {
            try {
                // Gives the output buffer back without showing it, which drops that frame.
                mediaDecoder.releaseOutputBuffer(id, false);
            } catch (Exception e) {
                Log.e("J-VSV", "FrameFree 失败，ErrorCode:", e);
            }
        }
    }

    private boolean ExitControl() {
        // Moves the surface to a 5 by 5 rectangle at -20,-20 in caller units. The first call zooms
        // it to 1.01 through a transaction; the second, at scale 1, also makes that the base
        // layout.
        float[] dxRect = {-20f, -20f, 5f, 5f};
        ApplyUIChange(dxRect, 1.01f, false);
        ApplyUIChange(dxRect, 1, false);
        if (AppConfig.isWebShown)
            activity.hideWebView();
        isFrameReady = false;
        // With these cleared, the next ApplyUIChange builds them again using the next session's
        // aspect ratio.
        rectUtils = null;
        codecConfig = null;

        //释放资源
        if (handleDecoderCommand(1)) {
            // The surface drops back under the window only when the release succeeded.
            AppConfig.sRunOnMain(() -> setZOrderOnTop(false));
            Log.i("J-VSV", "ExitControl 成功");
            return true;
        } else {
            Log.e("J-VSV", "ExitControl 失败");
            return false;
        }
    }

    private void setupFrameRenderedListener(String tag) {
        if (mediaDecoder == null) return;
        // The listener runs on the main handler. After isFrameReady is reset, the first frame that
        // actually renders raises the surface and restores its layout and transform once.
        mediaDecoder.setOnFrameRenderedListener((codec, presentationTimeUs, nanoTime) -> {
            if (isFrameReady) return;
            isFrameReady = true;
            Log.i("J-VSV", "SurfaceHasFrame");
            AppConfig.sRunOnMain(() -> {
                setZOrderOnTop(true);
                if (rectUtils != null) {
                    ApplyLayout(rectUtils.pxInit);
                    ApplyUIChange(rectUtils.dxRect, rectUtils.scale, false);
                }
            });
        }, AppConfig.sMainHandler);
    }

    public void mutate(Consumer<SurfaceControl.Transaction> block) {
        synchronized (stateLock) {
            // The block edits the shared transaction under the lock. Only the first call in a
            // frame posts work to the main thread, where a Choreographer callback applies
            // everything gathered so far.
            if (isClosed) return;
            SurfaceControl.Transaction tx = surfaceTransaction;
            SurfaceControl sc = surfaceControl;
            if (tx == null || sc == null) return;

            block.accept(tx);
            if (isFrameScheduled) return;
            isFrameScheduled = true;

            AppConfig.sRunOnMain(() -> {
                // 在主线程上安排帧回调前再查一次
                if (isClosed) {
                    return;
                }

                Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
                    // Locked again because the callback runs later; a destroy in between may
                    // already have closed the transaction.
                    synchronized (stateLock) {
                        if (isClosed) return;
                        SurfaceControl.Transaction t = surfaceTransaction;
                        if (t == null) return;
                        try { t.apply(); } finally {
                            // Cleared even when apply throws, so later mutate calls can still
                            // schedule a frame. When the callback returns early, surfaceDestroyed
                            // has already cleared the flag.
                            isFrameScheduled = false;
                        }
                    }
                });
            });
        }
    }

    /**
     * Locks a canvas on the holder, fills it with black once, and posts it in finally so the
     * canvas is never left locked.
     */
    private void drawBlackFrameForTest() {
        if (surfaceHolder == null) {
            Log.e("J-VSV", "drawBlackFrameForTest failed: surfaceHolder is null");
            return;
        }
        Surface lockSurface = surfaceHolder.getSurface();
        if (lockSurface == null || !lockSurface.isValid()) {
            Log.e("J-VSV", "drawBlackFrameForTest failed: surface invalid");
            return;
        }
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                Log.e("J-VSV", "drawBlackFrameForTest failed: canvas is null");
                return;
            }

            canvas.drawColor(Color.BLACK);
            Log.i("J-VSV", "drawBlackFrameForTest success");
        } catch (Throwable t) {
            Log.e("J-VSV", "drawBlackFrameForTest failed", t);
        } finally {
            if (canvas != null) {
                try {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                } catch (Throwable t) {
                    Log.e("J-VSV", "unlockCanvasAndPost failed", t);
                }
            }
        }
    }

    // 按视频内容尺寸更新固定 Surface 尺寸
    private void updateSurfaceFixedSize() {
        // The size is worked out on the calling thread, but the surface is checked on the main
        // thread when it is applied. Without crop keys, a 1920x1080 format sets a fixed size of
        // 1920x1080.
        if (mediaFormat == null) return;

        int contentWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int contentHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int fixedWidth, fixedHeight;

        // 检查是否有裁剪信息
        if (mediaFormat.containsKey("crop-right")) {
            int left = mediaFormat.getInteger("crop-left");
            int top = mediaFormat.getInteger("crop-top");
            int right = mediaFormat.getInteger("crop-right");
            int bottom = mediaFormat.getInteger("crop-bottom");

            fixedWidth = right - left;
            fixedHeight = bottom - top;
        } else {
            // 否则使用原始宽高
            fixedWidth = contentWidth;
            fixedHeight = contentHeight;
        }
        AppConfig.sRunOnMain(() -> {
            if (surface == null || !surface.isValid()) {
                Log.w("J-VSV", "updateSurfaceFixedSize: surface not valid");
                return;
            }
            surfaceHolder.setFixedSize(fixedWidth, fixedHeight);
            Log.i("J-VSV", "updateSurfaceFixedSize: set to " + fixedWidth + "x" + fixedHeight);
        });
    }
}
