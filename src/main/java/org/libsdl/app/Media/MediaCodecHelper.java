/*
 * Scans the device's regular codec list for decoders of a mime type, skipping encoders and
 * blacklisted names. It picks one in one of two ways: by checking it handles the config's size,
 * frame rate and profile, or, as a fallback, by taking the first match. Both finders share the
 * decoders() scan, so the blacklist and the order of the codec list decide which decoder wins. The
 * flag and the concurrent set are public statics that are read on every call, so changes made by
 * other classes apply to the next search.
 */
package org.libsdl.app.Media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chooses a video decoder from the device's codec list for CodecConfig.
 */
public class MediaCodecHelper {

    /**
     * Set once no decoder passed the capability checks; from then on any decoder of the type is
     * tried.
     */
    public static boolean forceDecoderBruteSearch = false;

    /**
     * Names of the decoders that failed on this device; VideoSurfaceView clears it on each init.
     */
    public static final Set<String> blacklistedCodecName = ConcurrentHashMap.newKeySet();

    /**
     * The first decoder for mime that is not blacklisted, takes the config's size and frame rate
     * and, unless requiredProfile is -1, lists that profile; null when there is none.
     */
    public static MediaCodecInfo findProbableSafeDecoder(String mime, int requiredProfile, CodecConfig config) {
        for (MediaCodecInfo info : decoders(mime)) {
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
            MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
            // A codec with no video capabilities for this type, or one that rejects the width and
            // height, is passed over.
            if (video == null || !video.isSizeSupported(config.width, config.height)) continue;
            // An fps of 0 or less skips the rate check, so only the size is tested. For example,
            // 1920x1080 with fps 60 needs areSizeAndRateSupported to accept all three values
            // together.
            if (config.fps > 0 && !video.areSizeAndRateSupported(config.width, config.height, config.fps)) continue;
            if (requiredProfile != -1 && !hasProfile(caps, requiredProfile)) continue;
            Log.i("J-VSV", "findProbableSafeDecoder: " + info.getName());
            return info;
        }
        return null;
    }

    /**
     * The brute-force fallback: the first decoder for mime that is not blacklisted, whatever its
     * capabilities.
     */
    public static MediaCodecInfo findDecoder(String mime) {
        List<MediaCodecInfo> found = decoders(mime);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Builds a fresh MediaCodecList on each call and keeps its order. The type match ignores case,
     * and the break keeps a codec that lists the type twice from being added twice.
     */
    private static List<MediaCodecInfo> decoders(String mime) {
        List<MediaCodecInfo> found = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || blacklistedCodecName.contains(info.getName())) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    found.add(info);
                    break;
                }
            }
        }
        return found;
    }

    private static boolean hasProfile(MediaCodecInfo.CodecCapabilities caps, int profile) {
        // Only the profile is compared; the level in each entry is ignored.
        for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
            if (level.profile == profile) return true;
        }
        return false;
    }
}
