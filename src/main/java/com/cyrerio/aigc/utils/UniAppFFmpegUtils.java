/*
 * Wraps FFmpegKit and FFprobeKit so the module layer can list a file's audio streams, export one
 * of them, read the first audio stream's codec data, mux an audio file onto a video and ask the
 * Android media scanner to index a result. The read paths go through probeAudioStreams, which runs
 * FFprobe with JSON output and returns the parsed tree, or null on any failure. The write paths
 * build an FFmpeg argument array and hand it to runFFmpeg, which turns the session return code
 * into a boolean. Both kits run synchronously here, so every public method except
 * scanFileToMediaStore blocks its calling thread until the tool exits.
 */
package com.cyrerio.aigc.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UniApp FFmpeg工具类
 * 提供音轨分析、音轨提取、音视频合成和媒体扫描功能
 */
public class UniAppFFmpegUtils {
    private static final String TAG = "UniAppFFmpegUtils";

    /**
     * 音频文件编码信息
     */
    public static class AudioInfo {
        public String codecName;    // 编解码器名称
        public int sampleRate;      // 采样率（Hz）
        public int channels;        // 声道数
        public long bitRate;        // 比特率（bps）
    }

    /**
     * 分析视频中的所有音轨（按流顺序）
     * @param inputPath 输入文件路径
     * @return 音轨列表，探测失败返回null
     */
    public static List<AudioTrackInfo> analyzeAudioTracks(String inputPath) {
        Log.d(TAG, ">>> analyzeAudioTracks: " + inputPath);
        // The probe selects only audio streams, so every entry in "streams" is an audio track. The
        // "index" read below is the stream's position in the whole container, not its position
        // among audio streams. For a file with video at stream 0 and audio at streams 1 and 2, the
        // tracks report index 1 and 2, while extractAudioTrack expects 0 and 1.
        JSONObject root = probeAudioStreams(inputPath);
        if (root == null) {
            return null;
        }

        // 流没有时长时使用容器时长
        JSONObject format = root.getJSONObject("format");
        // getDouble yields null when the container reports no duration, and a track without its
        // own duration then keeps that null.
        Double formatDuration = format != null ? format.getDouble("duration") : null;

        List<AudioTrackInfo> tracks = new ArrayList<>();
        JSONArray streams = root.getJSONArray("streams");
        for (int i = 0; streams != null && i < streams.size(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            AudioTrackInfo track = new AudioTrackInfo();
            track.index = stream.getInteger("index");
            track.codec = stream.getString("codec_name");
            track.duration = stream.containsKey("duration") ? stream.getDouble("duration") : formatDuration;
            track.channels = stream.getInteger("channels");
            // getIntValue and getLongValue give 0 when ffprobe omits the key, for example bit_rate
            // on some PCM or FLAC streams.
            track.sampleRate = stream.getIntValue("sample_rate");
            track.bitrate = stream.getLongValue("bit_rate");
            tracks.add(track);
            Log.d(TAG, "  音轨: " + track);
        }
        Log.d(TAG, "<<< analyzeAudioTracks 共 " + tracks.size() + " 个音轨");
        return tracks;
    }

    /**
     * 提取指定音轨
     * @param inputPath 输入文件路径
     * @param audioTrackIndex 音轨序号（只在音频流中计数，从0开始）
     * @param outputPath 输出文件路径
     * @param outputFormat 输出格式：mp3、flac，其余按WAV（16位PCM）
     * @return 是否成功
     */
    public static boolean extractAudioTrack(String inputPath, int audioTrackIndex,
                                            String outputPath, String outputFormat) {
        // Any format other than mp3 or flac, including null, falls back to 16-bit PCM. The
        // comparison is case-insensitive, so "MP3" selects libmp3lame.
        String codec = "pcm_s16le";
        String fmtLower = outputFormat != null ? outputFormat.toLowerCase() : "";
        if (fmtLower.equals("mp3")) {
            codec = "libmp3lame";
        } else if (fmtLower.equals("flac")) {
            codec = "flac";
        }
        Log.d(TAG, ">>> extractAudioTrack: 音轨 " + audioTrackIndex + " -> " + outputPath + " (" + codec + ")");

        // "0:a:N" picks the N-th audio stream of the first input, counting from 0. If N is past
        // the last audio stream, the map matches nothing, FFmpeg fails and the method returns
        // false. "-y" overwrites an existing output file.
        return runFFmpeg(new String[]{
            "-i", inputPath, "-map", "0:a:" + audioTrackIndex, "-vn", "-c:a", codec, outputPath, "-y"
        });
    }

    /**
     * 获取音频文件第一个音频流的编码信息
     * @param path 文件路径
     * @return 编码信息，无法探测返回null
     */
    public static AudioInfo getAudioInfo(String path) {
        // Because the probe selects audio only, element 0 is the first audio stream even when a
        // video stream comes earlier in the container.
        JSONObject root = probeAudioStreams(path);
        JSONArray streams = root != null ? root.getJSONArray("streams") : null;
        // Null covers both a failed probe and a file with no audio stream at all.
        if (streams == null || streams.isEmpty()) {
            Log.w(TAG, "无法探测音频信息: " + path);
            return null;
        }
        JSONObject stream = streams.getJSONObject(0);
        AudioInfo info = new AudioInfo();
        info.codecName = stream.getString("codec_name");
        info.sampleRate = stream.getIntValue("sample_rate");
        info.channels = stream.getIntValue("channels");
        info.bitRate = stream.getLongValue("bit_rate");
        return info;
    }

    /**
     * 合成音视频：复制视频画面，音频编码为AAC
     * @param videoPath 视频路径
     * @param audioPath 音频路径
     * @param outputPath 输出mp4路径
     * @param replaceOriginalAudio true：用给定音频替换原声；false：保留原声并追加给定音频
     * @return 是否成功
     */
    public static boolean mergeAudioVideo(String videoPath, String audioPath, String outputPath,
                                          boolean replaceOriginalAudio) {
        Log.d(TAG, ">>> mergeAudioVideo 替换原声: " + replaceOriginalAudio);
        // Input 0 is the video and input 1 is the audio file. The order of the -map options sets
        // the order of the output streams: video first, then the original audio, then the given
        // audio.
        List<String> args = new ArrayList<>(Arrays.asList("-i", videoPath, "-i", audioPath, "-map", "0:v"));
        if (!replaceOriginalAudio) {
            // 保留视频原有音轨（若有）
            args.addAll(Arrays.asList("-map", "0:a?"));
        }
        // The "1:a" map is not optional, so an audio file without an audio stream makes the merge
        // fail. "-c:a aac" re-encodes every mapped audio stream, the kept original track included,
        // while the video packets are copied unchanged.
        args.addAll(Arrays.asList("-map", "1:a", "-c:v", "copy", "-c:a", "aac", outputPath, "-y"));
        return runFFmpeg(args.toArray(new String[0]));
    }

    /**
     * 通知媒体扫描器索引文件
     * @param context 上下文，为null时使用应用Context
     * @param filePath 文件路径
     * @param listener 扫描完成回调，可为null
     */
    public static void scanFileToMediaStore(Context context, String filePath,
                                            MediaScannerConnection.OnScanCompletedListener listener) {
        if (context == null) {
            // Fallback for callers without a Context. If it also yields null, the scan is skipped
            // and only an error is logged.
            context = UniAppStorageUtils.getContextSafely(null);
        }
        if (context == null) {
            Log.e(TAG, "❌ Context为null，无法触发媒体扫描: " + filePath);
            return;
        }
        // Passing null for the MIME types array lets the scanner infer the type from the file. The
        // call only queues the scan, so the listener, when given, fires after this method has
        // already returned.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, listener);
        Log.d(TAG, "✓ 已请求媒体扫描: " + filePath);
    }

    /**
     * 用FFprobe获取音频流和容器信息（JSON）
     */
    private static JSONObject probeAudioStreams(String path) {
        // "-select_streams a" limits "streams" to audio, "-show_format" adds the container
        // "format" section that analyzeAudioTracks uses for its duration fallback, and "-v error"
        // keeps log lines other than errors out of the captured output that is parsed as JSON.
        FFprobeSession session = FFprobeKit.executeWithArguments(new String[]{
            "-v", "error", "-print_format", "json", "-show_streams", "-select_streams", "a",
            "-show_format", path
        });
        // Callers treat the null returned on a non-success return code as "cannot probe", never as
        // "no audio".
        if (!ReturnCode.isSuccess(session.getReturnCode())) {
            Log.e(TAG, "FFprobe执行失败: " + session.getOutput());
            return null;
        }
        try {
            return JSONObject.parseObject(session.getOutput());
        } catch (Exception e) {
            Log.e(TAG, "解析FFprobe输出失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 执行FFmpeg命令
     */
    private static boolean runFFmpeg(String[] args) {
        // The call blocks until FFmpeg exits. Only a success return code gives true; cancellation
        // and errors both give false after the output and stack trace are logged.
        FFmpegSession session = FFmpegKit.executeWithArguments(args);
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            Log.d(TAG, "✓ FFmpeg执行成功");
            return true;
        }
        Log.e(TAG, "✗ FFmpeg执行失败，返回码: " + session.getReturnCode());
        Log.e(TAG, "错误输出: " + session.getOutput());
        Log.e(TAG, "失败信息: " + session.getFailStackTrace());
        return false;
    }
}
