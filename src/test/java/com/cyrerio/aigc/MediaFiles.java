/*
 * Builds the media inputs for the tests by running real FFmpeg on lavfi test sources, writing into
 * the Robolectric application's cache directory. The probe helper gives the tests an unfiltered
 * ffprobe view of the results.
 */
package com.cyrerio.aigc;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.ReturnCode;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 测试运行时用 ffmpeg 的 lavfi 源生成的媒体文件 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** 1秒视频，带 audioTracks 条正弦音轨（440Hz、880Hz…），tagKey 不为null时写入该容器标签 */
    public static String video(String name, int audioTracks, String tagKey, String tagValue) {
        // Input 0 is a 1-second, 64x64, 10 fps test pattern, so it is always the video stream.
        List<String> args = new ArrayList<>(Arrays.asList("-v", "error", "-f", "lavfi", "-i", "testsrc=d=1:s=64x64:r=10"));
        for (int i = 1; i <= audioTracks; i++) {
            // Each tone is a separate input at 440·i Hz. With audioTracks 2, inputs 1 and 2 carry
            // 440 Hz and 880 Hz, which lets tests tell the extracted tracks apart.
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=f=" + (440 * i) + ":d=1"));
        }
        for (int i = 0; i <= audioTracks; i++) {
            // Inputs 0 through audioTracks are each mapped once. With audioTracks 0 only the video
            // is mapped, which produces a silent file.
            args.addAll(Arrays.asList("-map", String.valueOf(i)));
        }
        args.addAll(Arrays.asList("-c:v", "mpeg4", "-c:a", "aac"));
        if (tagKey != null) {
            // The "use_metadata_tags" movflag lets the MP4 muxer store an arbitrary key such as
            // "AIGC" instead of dropping keys it does not know.
            args.addAll(Arrays.asList("-metadata", tagKey + "=" + tagValue, "-movflags", "use_metadata_tags"));
        }
        return make(name, args);
    }

    /** 1秒 22050Hz 的 WAV 录音 */
    public static String recording(String name) {
        // No codec is given, so FFmpeg chooses both container and codec from the name's extension.
        // A name like "rec.wav" therefore yields a 22050 Hz WAV file.
        return make(name, new ArrayList<>(Arrays.asList("-v", "error", "-f", "lavfi", "-i", "sine=f=660:d=1:sample_rate=22050")));
    }

    private static String make(String name, List<String> args) {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getAbsolutePath();
        // The overwrite flag and the output path are appended to the caller's list, which must
        // therefore be mutable. Existing files with the same name are replaced.
        args.addAll(Arrays.asList("-y", path));
        if (!ReturnCode.isSuccess(FFmpegKit.executeWithArguments(args.toArray(new String[0])).getReturnCode())) {
            throw new IllegalStateException("ffmpeg 生成失败: " + name);
        }
        return path;
    }

    /** ffprobe 的流和容器信息 */
    public static JSONObject probe(String path) {
        // Unlike the production probe, no streams are filtered out, so video streams are counted
        // too. The return code is not checked.
        return JSONObject.parseObject(FFprobeKit.executeWithArguments(new String[]{
            "-v", "error", "-print_format", "json", "-show_streams", "-show_format", path}).getOutput());
    }
}
