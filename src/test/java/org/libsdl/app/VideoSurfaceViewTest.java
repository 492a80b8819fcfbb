/*
 * Drives VideoSurfaceView through its private entry points by reflection: InitCodec, PostData,
 * FrameGet, FrameRender, FrameFree and ExitControl, plus the public handleDecoderCommand and
 * ApplyUIChange. Each test registers fake device decoders that copy input to output, or that fail
 * to configure. The view gets a surface from start before any call. MediaCodecHelper's static
 * brute-search flag and blacklist show how a decoder was chosen.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.Media.MediaCodecHelper;
import org.libsdl.app.Media.VideoSurfaceView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The video surface of the main screen, driven as the engine drives it through JNI. */
@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceViewTest {
    /**
     * The two arrays differ only in their sixth value; hevcIsChosenWithoutProfile shows that
     * HD_HEVC picks the HEVC decoder.
     */
    private static final int[] HD_AVC = {1280, 720, 60, 8000, 0, 0, 0};
    private static final int[] HD_HEVC = {1280, 720, 60, 8000, 0, 1, 0};

    private VideoSurfaceView view;
    private Surface surface;

    /** The device's codecs, counting those created and not yet released. */
    @Implements(MediaCodec.class)
    public static class CountedCodec extends ShadowMediaCodec {
        /**
         * A static count, reset at the start of the test that uses this shadow.
         */
        static int open;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            // Counts each codec after the shadow's own setup, and native_release counts it back
            // down.
            open++;
        }

        @Implementation
        protected void native_release() {
            open--;
        }
    }

    @Before
    public void start() {
        // xhdpi gives 2 pixels per dp, which the layout test relies on.
        RuntimeEnvironment.setQualifiers("xhdpi");
        view = TestApp.startMain().videoSurfaceView;
        // The engine's process starts with a fresh decoder search.
        MediaCodecHelper.forceDecoderBruteSearch = false;
        // A SurfaceTexture-backed surface handed to the view through a fake holder, as the system
        // would on surface creation.
        surface = new Surface(new SurfaceTexture(0));
        view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
    }

    /** A device decoder that passes its input through, or fails to configure. */
    private static void device(String name, String mime, int profile, boolean configures) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        // Level 5.1 in the matching family, with one profile per decoder, so the profile alone
        // tells them apart.
        level.level = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)
                ? CodecProfileLevel.AVCLevel51 : CodecProfileLevel.HEVCMainTierLevel51;
        // Each fake supports 1920 by 1080, the given profile and surface output.
        CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                .setProfileLevels(new CodecProfileLevel[]{level})
                .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build());
        // 1024-byte input and output buffers; process copies each packet unchanged to the output.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                // Throwing here makes configure fail for this decoder.
                if (!configures) throw new IllegalStateException(name + " cannot configure");
            }
        }));
    }

    /** A call of the engine into the view (JNI reaches the private methods). */
    private Object engine(String name, Object... args) throws Exception {
        // Invokes the first declared method with this name and argument count, so overloads of
        // equal arity cannot be told apart.
        for (Method m : VideoSurfaceView.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(view, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object field(String name) throws Exception {
        Field f = VideoSurfaceView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    private String decoder() throws Exception {
        return ((MediaCodecInfo) field("selectedCodecInfo")).getName();
    }

    @Test
    public void initCodecPrefersAvcHighProfile_elseSearchesByBruteForce() throws Exception {
        device("avc.baseline", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileBaseline, true);
        device("avc.high", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, true);
        // With both profiles present the High one wins, and no brute search is recorded.
        assertEquals(true, engine("InitCodec", (Object) HD_AVC));
        assertEquals("avc.high", decoder());
        assertFalse(MediaCodecHelper.forceDecoderBruteSearch);

        ShadowMediaCodecList.reset();
        device("avc.baseline", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileBaseline, true);
        // With only Baseline present, InitCodec still succeeds by brute force and sets the flag
        // that later searches read.
        assertEquals(true, engine("InitCodec", (Object) HD_AVC));
        assertEquals("avc.baseline", decoder());
        assertTrue(MediaCodecHelper.forceDecoderBruteSearch);
    }

    @Test
    @Config(shadows = CountedCodec.class)
    public void decoderThatFailsToConfigureIsBlacklistedAndTheNextUsed_failedRoundsReleaseTheirDecoders() throws Exception {
        CountedCodec.open = 0;
        device("avc.broken", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, false);
        device("avc.good", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, true);
        // The broken High decoder fails to configure, is blacklisted, and the next High decoder is
        // used. Only one codec is left open, so the failed one was released.
        assertEquals(true, engine("InitCodec", (Object) HD_AVC));
        assertEquals("avc.good", decoder());
        assertTrue(MediaCodecHelper.blacklistedCodecName.contains("avc.broken"));
        assertEquals(1, CountedCodec.open);

        // A surface that stays invalid through every round leaves no decoder started or open.
        surface.release();
        // Every round fails on the released surface, so InitCodec returns false and no codec stays
        // open.
        assertEquals(false, engine("InitCodec", (Object) HD_AVC));
        assertEquals(0, CountedCodec.open);
    }

    @Test
    public void hevcIsChosenWithoutProfile_noDecoderFails() throws Exception {
        device("hevc.main", MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, true);
        assertEquals(true, engine("InitCodec", (Object) HD_HEVC));
        assertEquals("hevc.main", decoder());

        // With only HEVC registered an AVC request fails, and mediaDecoder is left null.
        assertEquals(false, engine("InitCodec", (Object) HD_AVC));
        assertNull(field("mediaDecoder"));
    }

    /** Feeds one packet and takes its frame back out, as the engine's decode loop does. */
    private int decodeOnePacket() throws Exception {
        assertEquals(true, engine("PostData", new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}, 8));
        int index = -1;
        // Output may lag behind input, so FrameGet is polled up to 20 times for a non-negative
        // buffer index.
        for (int i = 0; i < 20 && index < 0; i++) index = (Integer) engine("FrameGet");
        assertTrue(index >= 0);
        return index;
    }

    @Test
    public void packetsDecodeToFramesThatRenderOrFree_commandsStopReleaseAndRebind() throws Exception {
        device("avc.high", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, true);
        engine("InitCodec", (Object) HD_AVC);
        engine("FrameRender", decodeOnePacket());
        engine("FrameFree", decodeOnePacket());

        // Command 0 makes PostData refuse input. Command 2 makes decoding work again. Command 1
        // drops mediaDecoder, after which PostData refuses input again.
        assertTrue(view.handleDecoderCommand(0));
        assertEquals(false, engine("PostData", new byte[8], 8));
        assertTrue(view.handleDecoderCommand(2));
        engine("FrameFree", decodeOnePacket());
        assertTrue(view.handleDecoderCommand(1));
        assertNull(field("mediaDecoder"));
        assertEquals(false, engine("PostData", new byte[8], 8));
        // None of these steps may log at ERROR or above under the J-VSV tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("J-VSV")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void uiChangeLaysViewOutInPixels_exitControlParksItOffScreenAndReleases() throws Exception {
        device("avc.high", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, true);
        engine("InitCodec", (Object) HD_AVC);
        // The rectangle 10, 20, 320, 180 in dp becomes margins of 20 and 40 and a size of 640 by
        // 360 in pixels.
        view.ApplyUIChange(new float[]{10, 20, 320, 180}, 1, false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // xhdpi: 2 px per dp
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(640, params.width);
        assertEquals(360, params.height);

        assertEquals(true, engine("ExitControl"));
        params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // ExitControl moves the view to -40, -40 with a width of 10 and releases the decoder.
        assertEquals(-40, params.leftMargin);
        assertEquals(-40, params.topMargin);
        assertEquals(10, params.width);
        assertNull(field("mediaDecoder"));
        // A second ExitControl with no decoder still returns true.
        assertEquals(true, engine("ExitControl"));
    }
}
