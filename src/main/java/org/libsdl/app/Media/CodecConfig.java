/*
 * Turns a seven-number config array into decoder settings: array indexes 0 to 6 hold width,
 * height, fps, kbrate, colorRange, codec type and colorFormat, so the array needs at least seven
 * entries. initMediaFormat builds a MediaFormat from those fields, and initMediaCodecInfo picks a
 * decoder through MediaCodecHelper. The two methods do not depend on each other and can be called
 * in either order after construction.
 */
package org.libsdl.app.Media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

public class CodecConfig {
    // 视屏宽 width  高 height  fps帧率  kbrate码率
    public int width, height, fps, kbrate, colorFormat, colorRange;
    /**
     * Stays HEVC when the codec type is neither 0 nor 1.
     */
    public String mimeType = "video/hevc";

    /**
     * Holds the caller's array itself, so later changes to that array show here.
     */
    public int[] configArray;

    public CodecConfig(int[] configArray) {

        this.configArray = configArray;
        this.width = configArray[0];
        this.height = configArray[1];
        this.fps = configArray[2];
        this.kbrate = configArray[3];
        this.colorRange = configArray[4];
        this.colorFormat = configArray[6];


        int codecType = configArray[5];

        // 视屏编码 0 : H264   1 : H265
        if (codecType == 0) {
            this.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

        } else if (codecType == 1) {
            this.mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }

    }



    public MediaFormat initMediaFormat() {

        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);

        // The transfer is always SDR, whatever colorRange is.
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps); // 帧率

        // 0 gives limited BT601, 1 full BT601, 2 limited BT709, 3 full BT709; any other value gets
        // the same settings as 0. Example: colorRange 3 gives full range with BT709.
        switch (colorRange) {
            case 0:
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
                break;

            case 1:
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
                break;

            case 2:
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
                break;

            case 3:
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
                break;

            default:
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
                break;
        }


        // Decoded frames go to a Surface, so this constant replaces any raw color format.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); // 输出到 Surface

        // The maximum size equals the stream size, so no larger resolution is allowed for.
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);

        return format;
    }


    private MediaCodecInfo selectedCodec;
    public MediaCodecInfo initMediaCodecInfo() {

        // forceDecoderBruteSearch is static and shared, so once an AVC lookup sets it, every later
        // call on any instance skips the safe search while it stays true.
        if (!MediaCodecHelper.forceDecoderBruteSearch) {

            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                selectedCodec = MediaCodecHelper.findProbableSafeDecoder(mimeType, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, this);

                if (selectedCodec == null) {  // 找不到时开启暴力枚举解码器  仅针对AVC
                    Log.i("J-VSV", "开启暴力枚举解码器!!!");
                    MediaCodecHelper.forceDecoderBruteSearch = true;
                }
            }

            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                // HEVC has no fallback here: a null result is returned as-is.
                selectedCodec = MediaCodecHelper.findProbableSafeDecoder(mimeType, -1, this);
            }

        }

        // 暴力枚举解码器
        if (MediaCodecHelper.forceDecoderBruteSearch) {
            // Also runs in the same call right after an AVC failure sets the flag, so that failure
            // still gets a result; null is possible.
            selectedCodec = MediaCodecHelper.findDecoder(mimeType);
        }

        return selectedCodec;
    }


}
