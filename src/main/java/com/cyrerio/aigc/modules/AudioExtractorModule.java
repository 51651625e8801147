/*
 * Exposes four JS-callable operations that run off the UI thread: pull every audio track out of a
 * video, merge an audio file into a video, copy a recording into the public Music collection, and
 * purge old extraction scratch folders. Extraction and merging produce files in the app's private
 * files directory through the FFmpeg helper, then copy them out through the MediaStore helper to
 * Music or DCIM. Each operation may send progress updates, then ends with one JSON result object
 * or an error message; exceptions are caught and reported as errors. Extraction leaves its
 * ".audio_temp_" folders behind, and cleanTempAudioFiles is the code here that removes them once
 * they pass an age limit.
 */
package com.cyrerio.aigc.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyrerio.aigc.utils.AudioTrackInfo;
import com.cyrerio.aigc.utils.UniAppCallbackUtils;
import com.cyrerio.aigc.utils.UniAppFFmpegUtils;
import com.cyrerio.aigc.utils.UniAppMediaStoreUtils;
import com.cyrerio.aigc.utils.UniAppPathUtils;
import com.cyrerio.aigc.utils.UniAppStorageUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 音频提取相关UniModule
 * 提供视频音轨提取、音视频合成、音频保存等功能
 * 音频保存到Music，视频保存到DCIM
 */
public class AudioExtractorModule extends UniModule {

    private static final String TAG = "AudioExtractorModule";
    /**
     * Request code sent with the WRITE_EXTERNAL_STORAGE request. The answer arrives
     * asynchronously, so the call that triggered the request has already failed and the JS side
     * has to call again once the permission is granted.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 10001;

    /**
     * 提取视频所有音轨方法
     * @param options JSON对象参数
     * @param uniJSCallback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void extractAudioTracks(JSONObject options, UniJSCallback uniJSCallback) {
        try {
            Log.d(TAG, "╔══════════════════════════════════════════════╗");
            Log.d(TAG, "║     extractAudioTracks 开始                ║");
            Log.d(TAG, "╚══════════════════════════════════════════════╝");

            //------------------------------1.检查存储权限------------------------------
            if (!checkAndRequestStoragePermission()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "需要存储权限才能继续");
                return;
            }

            //------------------------------2.获取输入参数------------------------------
            String videoPath = options.getString("videoPath");
            if (videoPath == null || videoPath.isEmpty()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "视频路径不能为空");
                return;
            }

            String outputFormat = options.getString("outputFormat");
            if (outputFormat == null || outputFormat.isEmpty()) {
                // The format string is passed to FFmpeg as given. Only "wav", "mp3" and "flac"
                // (any case) get a matching file extension; any other value gets a file name
                // ending in ".wav".
                outputFormat = "wav";  // 默认使用WAV格式
            }

            Log.d(TAG, "输出格式: " + outputFormat);

            //------------------------------3.路径转换------------------------------
            String inputPath = UniAppPathUtils.getRealPathFromURI(videoPath, getContextSafely());
            Log.d(TAG, "输入路径: " + inputPath);

            File videoFile = new File(inputPath);
            if (!videoFile.exists()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "视频文件不存在,请重新选择");
                return;
            }
            Log.d(TAG, "输入文件大小: " + videoFile.length() + " 字节");

            //------------------------------4.分析视频音轨------------------------------
            UniAppCallbackUtils.sendProgress(uniJSCallback, "正在分析视频音轨...", 10);

            List<AudioTrackInfo> audioTracks = UniAppFFmpegUtils.analyzeAudioTracks(inputPath);
            // A video with no usable audio is not an error: the caller gets success=true, an empty
            // tracks array and count 0.
            if (audioTracks == null || audioTracks.isEmpty()) {
                Log.d(TAG, "未检测到有效音轨");
                sendCallback(uniJSCallback, true, new JSONArray(), null);
                return;
            }

            Log.d(TAG, "检测到 " + audioTracks.size() + " 个有效音轨");

            //------------------------------5.创建临时目录------------------------------
            File filesDir = UniAppStorageUtils.getAppFilesDir(getContextSafely());
            // The ".audio_temp_" prefix must stay identical to the one matched in
            // cleanTempAudioFiles, or those folders will never be purged. A null return means the
            // folder could not be made, and nothing is extracted.
            File tempDir = UniAppStorageUtils.createTempDirectory(filesDir, ".audio_temp_");
            if (tempDir == null) {
                UniAppCallbackUtils.sendError(uniJSCallback, "创建临时目录失败");
                return;
            }

            Log.d(TAG, "临时目录: " + tempDir.getAbsolutePath());

            //------------------------------6.逐个提取音轨并保存------------------------------
            JSONArray result = new JSONArray();
            int totalTracks = audioTracks.size();

            for (int i = 0; i < totalTracks; i++) {
                AudioTrackInfo track = audioTracks.get(i);

                // 更新进度 (20-100%，每个音轨占 80/totalTracks，提取在前、保存在后，进度只增不减)
                int progress = 20 + (i * 80 / totalTracks);
                UniAppCallbackUtils.sendProgress(uniJSCallback,
                    "正在提取第 " + (i + 1) + " 个音轨...", progress);

                Log.d(TAG, "提取音轨索引 " + track.index);

                // 提取音轨到临时文件
                String fileName = generateFileName(i, outputFormat);
                String tempFile = new File(tempDir, fileName).getAbsolutePath();
                // FFmpeg receives the loop position i, while the JSON result reports track.index
                // taken from the analysis.
                boolean success = UniAppFFmpegUtils.extractAudioTrack(
                    inputPath, i, tempFile, outputFormat);

                // A failed track is skipped rather than aborting the call, so count in the final
                // result can be lower than the number of tracks detected.
                if (!success) {
                    Log.w(TAG, "音轨 " + track.index + " 提取失败");
                    continue;
                }

                // 更新进度 (本音轨区间的后 1/4)
                int saveProgress = 20 + ((i * 80 + 60) / totalTracks);
                UniAppCallbackUtils.sendProgress(uniJSCallback,
                    "正在保存第 " + (i + 1) + " 个音轨...", saveProgress);

                // 保存到系统Music目录
                String musicPath = UniAppMediaStoreUtils.saveToPublicMusic(
                    getContextSafely(), tempFile, fileName, "LgkjAudio");

                // When the copy to Music fails, the track is left out of the result and its
                // extracted file stays in the temp folder.
                if (musicPath != null) {
                    File savedFile = new File(musicPath);

                    // 重新探测输出文件的真实编码信息
                    UniAppFFmpegUtils.AudioInfo outputInfo = UniAppFFmpegUtils.getAudioInfo(musicPath);
                    String actualCodec = track.codec;
                    int actualSampleRate = track.sampleRate;
                    int actualChannels = track.channels;
                    long actualBitrate = track.bitrate;

                    // Duration is not re-probed; the reported value always comes from the source
                    // track.
                    if (outputInfo != null) {
                        actualCodec = outputInfo.codecName != null && !outputInfo.codecName.isEmpty()
                            ? outputInfo.codecName : track.codec;
                        actualSampleRate = outputInfo.sampleRate > 0 ? outputInfo.sampleRate : track.sampleRate;
                        actualChannels = outputInfo.channels > 0 ? outputInfo.channels : track.channels;
                        actualBitrate = outputInfo.bitRate > 0 ? outputInfo.bitRate : track.bitrate;
                        Log.d(TAG, "✓ 重新探测编码: " + actualCodec + " (原: " + track.codec + ")");
                    } else {
                        Log.w(TAG, "⚠️ 无法探测输出文件信息，使用原始编码信息");
                    }

                    JSONObject trackInfo = new JSONObject();
                    trackInfo.put("index", track.index);
                    trackInfo.put("path", musicPath);
                    // Size is read through java.io.File on the returned path, and File.length()
                    // yields 0 when nothing is readable at that path.
                    trackInfo.put("size", savedFile.length());
                    trackInfo.put("duration", track.duration);
                    trackInfo.put("codec", actualCodec);
                    trackInfo.put("channels", actualChannels);
                    trackInfo.put("sampleRate", actualSampleRate);
                    trackInfo.put("bitrate", actualBitrate);

                    result.add(trackInfo);
                    Log.d(TAG, "音轨 " + track.index + " 保存成功: " + musicPath);
                } else {
                    Log.w(TAG, "音轨 " + track.index + " 保存到Music失败");
                }
            }

            // Reaching the end always reports success, even when every track failed and the array
            // is empty. The caller compares count with what it expected.
            UniAppCallbackUtils.sendProgress(uniJSCallback, "完成", 100);
            sendCallback(uniJSCallback, true, result, null);

            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            Log.d(TAG, "提取完成: 成功 " + result.size() + "/" + totalTracks + " 个音轨");
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");

        } catch (Exception e) {
            // Any runtime failure, including a missing "videoPath" handled above only for null or
            // empty values, ends here as an error callback instead of escaping to the bridge.
            Log.e(TAG, "❌ extractAudioTracks异常", e);
            UniAppCallbackUtils.sendError(uniJSCallback, "提取音轨失败: " + e.getMessage());
        }
    }

    /**
     * 合成音视频方法
     * 将音频合成到视频
     * @param options JSON对象参数
     * @param uniJSCallback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void mergeAudioToVideo(JSONObject options, UniJSCallback uniJSCallback) {
        try {
            Log.d(TAG, "╔══════════════════════════════════════════════╗");
            Log.d(TAG, "║     mergeAudioToVideo 开始                 ║");
            Log.d(TAG, "╚══════════════════════════════════════════════╝");

            //------------------------------1.获取输入参数------------------------------
            String videoPath = options.getString("videoPath");
            String audioPath = options.getString("audioPath");

            // Unlike extraction, there is no permission check and no existence check on either
            // input; a missing file surfaces only as a false result from the merge call.
            if (videoPath == null || videoPath.isEmpty()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "视频路径不能为空");
                return;
            }
            if (audioPath == null || audioPath.isEmpty()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "音频路径不能为空");
                return;
            }

            //------------------------------2.路径转换------------------------------
            String videoInput = UniAppPathUtils.getRealPathFromURI(videoPath, getContextSafely());
            String audioInput = UniAppPathUtils.getRealPathFromURI(audioPath, getContextSafely());

            Log.d(TAG, "视频路径: " + videoInput);
            Log.d(TAG, "音频路径: " + audioInput);

            //------------------------------3.生成输出路径------------------------------
            String videoOutput = generateVideoOutputPath();
            Log.d(TAG, "输出路径: " + videoOutput);

            //------------------------------4.执行合成------------------------------
            UniAppCallbackUtils.sendProgress(uniJSCallback, "正在合成音轨到视频...", 20);

            boolean success = UniAppFFmpegUtils.mergeAudioVideo(
                videoInput, audioInput, videoOutput, true);

            // A failed merge returns an error here, before anything is copied to DCIM.
            if (!success) {
                UniAppCallbackUtils.sendError(uniJSCallback, "合成失败");
                return;
            }

            File outputFile = new File(videoOutput);
            Log.d(TAG, "输出文件大小: " + outputFile.length() + " 字节");

            //------------------------------5.保存到DCIM------------------------------
            UniAppCallbackUtils.sendProgress(uniJSCallback, "正在保存到相册...", 90);

            String fileName = outputFile.getName();
            String dcimPath = UniAppMediaStoreUtils.saveToPublicDCIM(
                getContextSafely(), videoOutput, fileName, "LgkjVideo");

            // The private copy is deleted only after the DCIM copy reports a path, so at least one
            // copy of the merged video always remains.
            if (dcimPath != null) {
                // 已复制到相册，删除私有目录中的合成文件
                UniAppStorageUtils.deleteFile(outputFile);
                UniAppCallbackUtils.sendProgress(uniJSCallback, "完成", 100);
                sendMergeCallback(uniJSCallback, true, dcimPath, null);
                Log.d(TAG, "✓ 合成并保存成功: " + dcimPath);
            } else {
                // 保存失败，返回临时路径
                sendMergeCallback(uniJSCallback, true, videoOutput, null);
                Log.w(TAG, "⚠️ 保存到DCIM失败，返回临时路径");
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ mergeAudioToVideo异常", e);
            UniAppCallbackUtils.sendError(uniJSCallback, "合成失败: " + e.getMessage());
        }
    }

    /**
     * 保存录音到Music目录方法
     * @param options JSON对象参数
     * @param uniJSCallback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void saveRecordingToMusic(JSONObject options, UniJSCallback uniJSCallback) {
        try {
            Log.d(TAG, "╔══════════════════════════════════════════════╗");
            Log.d(TAG, "║     saveRecordingToMusic 开始              ║");
            Log.d(TAG, "╚══════════════════════════════════════════════╝");

            //------------------------------1.获取输入参数------------------------------
            String filePath = options.getString("filePath");
            if (filePath == null || filePath.isEmpty()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "文件路径不能为空");
                return;
            }

            //------------------------------2.路径转换------------------------------
            String realPath = UniAppPathUtils.getRealPathFromURI(filePath, getContextSafely());
            Log.d(TAG, "源文件路径: " + realPath);

            // The existence check runs on the resolved path, after URI conversion, which is the
            // path handed to the MediaStore copy.
            File sourceFile = new File(realPath);
            if (!sourceFile.exists()) {
                UniAppCallbackUtils.sendError(uniJSCallback, "文件不存在");
                return;
            }

            //------------------------------3.生成文件名------------------------------
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
            // The saved name always ends in ".wav" whatever the source file's format, and two
            // saves within the same second get the same name.
            String fileName = "RECORDING_" + timestamp + ".wav";

            //------------------------------4.保存到系统Music目录------------------------------
            String musicPath = UniAppMediaStoreUtils.saveToPublicMusic(
                getContextSafely(), realPath, fileName, "LgkjAudio");

            // A null path from the MediaStore helper is the only failure signal here, and it is
            // turned into an error callback.
            if (musicPath != null) {
                sendSaveCallback(uniJSCallback, true, musicPath, null);
                Log.d(TAG, "✓ 保存成功: " + musicPath);
            } else {
                UniAppCallbackUtils.sendError(uniJSCallback, "保存失败");
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ saveRecordingToMusic异常", e);
            UniAppCallbackUtils.sendError(uniJSCallback, "保存失败: " + e.getMessage());
        }
    }

    /**
     * 清理临时音轨文件方法
     * @param options JSON对象参数
     * @param uniJSCallback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void cleanTempAudioFiles(JSONObject options, UniJSCallback uniJSCallback) {
        try {
            Log.d(TAG, "╔══════════════════════════════════════════════╗");
            Log.d(TAG, "║     cleanTempAudioFiles 开始               ║");
            Log.d(TAG, "╚══════════════════════════════════════════════╝");

            //------------------------------1.扫描临时目录------------------------------
            File filesDir = UniAppStorageUtils.getAppFilesDir(getContextSafely());
            // Only directories whose names start with ".audio_temp_" are considered; loose files
            // in the files directory are never touched. listFiles returns null when the directory
            // cannot be read, which is treated the same as finding nothing.
            File[] tempDirs = filesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && file.getName().startsWith(".audio_temp_");
                }
            });

            if (tempDirs == null || tempDirs.length == 0) {
                sendCleanCallback(uniJSCallback, true, 0, 0, 0);
                Log.d(TAG, "没有找到临时目录");
                return;
            }

            //------------------------------2.获取最大保留时间------------------------------
            long maxKeepMillis = options.getLongValue("maxAgeMinutes") * 60 * 1000;
            if (maxKeepMillis <= 0) {
                maxKeepMillis = 60 * 60 * 1000; // 默认1小时
            }

            long currentTime = System.currentTimeMillis();
            int totalDirs = 0;
            int deletedDirs = 0;
            long freedBytes = 0;

            //------------------------------3.删除过期目录------------------------------
            for (File tempDir : tempDirs) {
                // totalDirs counts every matching folder, expired or not, so it always equals
                // tempDirs.length.
                totalDirs++;

                // Age comes from the folder's own modification time, which changes when entries
                // are added to or removed from it, not when a file inside is rewritten.
                long dirAge = currentTime - tempDir.lastModified();
                if (dirAge > maxKeepMillis) {
                    // 计算目录大小
                    long dirSize = calculateDirSize(tempDir);

                    // 删除目录及其所有文件
                    int deleted = UniAppStorageUtils.deleteDirectory(tempDir);
                    // A directory counts as deleted only when the delete step reports at least one
                    // removed entry. Only the size actually removed counts as freed.
                    if (deleted > 0) {
                        deletedDirs++;
                        // The second size is measured after deletion. If 5,000 of 8,000 bytes were
                        // removed, freedBytes grows by 5,000. A fully removed folder measures 0
                        // because calculateDirSize returns 0 for anything that is not a directory.
                        freedBytes += dirSize - calculateDirSize(tempDir);
                        Log.d(TAG, "✓ 删除临时目录: " + tempDir.getName());
                    }
                }
            }

            sendCleanCallback(uniJSCallback, true, totalDirs, deletedDirs, freedBytes);

            Log.d(TAG, "清理完成: 删除 " + deletedDirs + "/" + totalDirs +
                  " 个目录，释放 " + freedBytes + " 字节");

        } catch (Exception e) {
            Log.e(TAG, "❌ cleanTempAudioFiles异常", e);
            UniAppCallbackUtils.sendError(uniJSCallback, "清理失败: " + e.getMessage());
        }
    }

    //==============================================工具方法==============================================

    private Context getContextSafely() {
        // All context lookups go through this wrapper. Only checkAndRequestStoragePermission tests
        // its result for null; the other callers pass it straight to the helper utilities.
        return UniAppStorageUtils.getContextSafely(this);
    }

    /**
     * 检查并请求存储权限
     */
    private boolean checkAndRequestStoragePermission() {
        // Android 10+ 使用分区存储，不需要 WRITE_EXTERNAL_STORAGE 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "✓ Android 10+ 分区存储，无需检查 WRITE_EXTERNAL_STORAGE 权限");
            return true;
        }

        // Android 9及以下，检查权限
        Context context = getContextSafely();
        if (context == null) {
            Log.w(TAG, "⚠️ Context为null，但Android 10+可继续执行（分区存储）");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return true;
            }
            Log.e(TAG, "❌ Context为null且非Android 10+，无法检查权限");
            return false;
        }

        boolean hasPermission = ContextCompat.checkSelfPermission(context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // requestPermissions only shows the prompt and returns immediately, so false is returned
        // even if the user grants the permission moments later.
        if (!hasPermission) {
            ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_STORAGE_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * 生成输出文件名
     * @param trackIndex 音轨索引
     * @param format 输出格式 (wav/mp3/flac等)
     */
    private String generateFileName(int trackIndex, String format) {
        // Second-level resolution, formatted in the device's default locale. Uniqueness between
        // tracks comes from the track number appended below.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(new Date());
        String ext = ".wav";

        if (format != null && !format.isEmpty()) {
            // Lower-casing makes the match case-insensitive. For example, (0, "MP3") yields
            // "AUDIO_Track1_<timestamp>.mp3", and (1, "ogg") yields
            // "AUDIO_Track2_<timestamp>.wav".
            String fmtLower = format.toLowerCase();
            if (fmtLower.equals("wav")) {
                ext = ".wav";
            } else if (fmtLower.equals("mp3")) {
                ext = ".mp3";
            } else if (fmtLower.equals("flac")) {
                ext = ".flac";
            }
        }

        return "AUDIO_Track" + (trackIndex + 1) + "_" + timestamp + ext;
    }

    /**
     * 生成视频输出路径
     */
    private String generateVideoOutputPath() {
        // Returns an absolute path only; the file is created later by the FFmpeg merge. An
        // existing file from the same second would have the same path.
        File filesDir = UniAppStorageUtils.getAppFilesDir(getContextSafely());
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(new Date());
        String fileName = "VIDEO_Merged_" + timestamp + ".mp4";
        return new File(filesDir, fileName).getAbsolutePath();
    }

    /**
     * 计算目录大小
     * @param dir 目录
     * @return 目录总大小（字节）
     */
    private long calculateDirSize(File dir) {
        // Recursive byte total of regular files. A non-directory argument yields 0, an unreadable
        // directory (null listing) counts as empty, and any entry that is not a regular file is
        // recursed into, which adds 0 unless it is a directory.
        long size = 0;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else {
                        size += calculateDirSize(file);
                    }
                }
            }
        }
        return size;
    }

    /**
     * 提取音轨回调
     */
    private void sendCallback(UniJSCallback callback, boolean success,
                             JSONArray tracks, String error) {
        // A null callback means nothing is sent, with no error. count is derived from the array
        // itself, so a null tracks array reports 0.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("success", success);

            if (success) {
                result.put("tracks", tracks);
                result.put("count", tracks != null ? tracks.size() : 0);
            } else {
                result.put("error", error);
            }

            callback.invoke(result);
        }
    }

    /**
     * 合成音视频回调
     */
    private void sendMergeCallback(UniJSCallback callback, boolean success,
                                  String outputPath, String error) {
        // Success results carry only outputPath and failure results carry only error. Within this
        // class, merge errors are sent through UniAppCallbackUtils.sendError instead of the
        // failure branch here.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("success", success);

            if (success) {
                result.put("outputPath", outputPath);
            } else {
                result.put("error", error);
            }

            callback.invoke(result);
        }
    }

    /**
     * 保存录音回调
     */
    private void sendSaveCallback(UniJSCallback callback, boolean success,
                                  String path, String error) {
        // Same shape as the merge result but with the key "path". Save failures in this class are
        // reported through UniAppCallbackUtils.sendError, not through this method.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("success", success);

            if (success) {
                result.put("path", path);
            } else {
                result.put("error", error);
            }

            callback.invoke(result);
        }
    }

    /**
     * 清理临时文件回调
     */
    private void sendCleanCallback(UniJSCallback callback, boolean success,
                                  int totalDirs, int deletedDirs, long freedBytes) {
        // Unlike the other result builders, all three counters are sent whatever the value of
        // success. An empty scan reports 0, 0 and 0 with success=true.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("totalDirs", totalDirs);
            result.put("deletedDirs", deletedDirs);
            result.put("freedBytes", freedBytes);

            callback.invoke(result);
        }
    }
}
