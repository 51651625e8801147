/*
 * Copies an already produced audio or video file into shared storage under Music/subFolder or
 * DCIM/subFolder so media apps can see it. Each public entry checks the context, then branches on
 * the Android version. On Android 10 (API 29) and later it inserts a MediaStore row with a
 * relative path, streams the bytes into it, and deletes the row if anything fails. On older
 * versions it copies into the public directory and requests a media scan. The result is a file
 * path, the content URI string when no path can be resolved, or null on failure.
 */
package com.cyrerio.aigc.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class UniAppMediaStoreUtils {
    private static final String TAG = "UniAppMediaStoreUtils";
    
    /**
     * 保存音频文件到公共Music目录
     * @param context 上下文
     * @param sourceFilePath 源文件路径
     * @param fileName 目标文件名（如：output.mp3）
     * @param subFolder 子目录
     * @return 保存后的文件路径，失败返回null
     */
    public static String saveToPublicMusic(Context context, String sourceFilePath, 
                                          String fileName, String subFolder) {
        Log.d(TAG, "╔═══════════════════════════════════════════╗");
        Log.d(TAG, "║        保存文件到公共音乐目录              ║");
        Log.d(TAG, "╚═══════════════════════════════════════════╝");
        Log.d(TAG, "源文件: " + sourceFilePath);
        Log.d(TAG, "文件名: " + fileName);
        Log.d(TAG, "子目录: " + subFolder);
        
        // Only context is checked; a null fileName or sourceFilePath on the API 29+ path throws
        // inside the try and ends as a null return.
        if (context == null) {
            Log.e(TAG, "❌ Context为null");
            return null;
        }
        
        // Android 10+ 使用MediaStore API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "Android 10+，使用MediaStore API");
            return saveToMusicViaMediaStore(context, sourceFilePath, fileName, subFolder);
        } else {
            Log.d(TAG, "Android 9及以下，使用直接文件操作");
            return saveToMusicDirectly(sourceFilePath, fileName, subFolder);
        }
    }
    
    /**
     * 通过MediaStore保存到Music目录（Android 10+）
     * @param context 上下文
     * @param sourceFilePath 源文件路径
     * @param fileName 目标文件名
     * @param subFolder 子目录
     * @return 保存后的文件路径，失败返回null
     */
    private static String saveToMusicViaMediaStore(Context context, String sourceFilePath,
                                                   String fileName, String subFolder) {
        Log.d(TAG, ">>> saveToMusicViaMediaStore");
        Log.d(TAG, "  源文件: " + sourceFilePath);
        Log.d(TAG, "  文件名: " + fileName);
        Log.d(TAG, "  子目录: " + subFolder);
        
        Uri audioUri = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            
            // 准备ContentValues
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            
            // 根据文件扩展名设置MIME类型
            String mimeType;
            // Extension matching ignores case, so "Song.MP3" maps to audio/mpeg; any other or
            // missing extension falls back to audio/mp4.
            String lowerFileName = fileName.toLowerCase();
            if (lowerFileName.endsWith(".wav")) {
                mimeType = "audio/x-wav";
            } else if (lowerFileName.endsWith(".mp3")) {
                mimeType = "audio/mpeg";
            } else if (lowerFileName.endsWith(".flac")) {
                mimeType = "audio/flac";
            } else {
                // m4a 及其他扩展名
                mimeType = "audio/mp4";
            }
            // Math.max turns a missing dot (-1) into 0, so a name like "track" logs the whole name
            // instead of throwing.
            Log.d(TAG, "  MIME类型: " + mimeType + " (根据扩展名: " + fileName.substring(Math.max(0, fileName.lastIndexOf('.'))) + ")");
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            
            // Android 10+ 使用 RELATIVE_PATH
            String relativePath = "Music/" + subFolder + "/";
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            
            // 插入到MediaStore
            audioUri = resolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                values
            );
            
            if (audioUri == null) {
                Log.e(TAG, "  ❌ MediaStore.insert返回null");
                return null;
            }
            
            Log.d(TAG, "  ✓ MediaStore URI创建成功: " + audioUri);
            
            // 复制文件内容
            OutputStream os = resolver.openOutputStream(audioUri);
            if (os == null) {
                Log.e(TAG, "  ❌ 无法打开OutputStream");
                // The row is removed here because the catch block below is not reached on this
                // return.
                resolver.delete(audioUri, null, null);
                return null;
            }
            
            // Copies in 8192-byte chunks; total only feeds the log line after the loop.
            byte[] buffer = new byte[8192];
            long total = 0;
            int bytesRead;
            
            // try-with-resources 保证复制出错时两个流也都关闭
            try (os; FileInputStream fis = new FileInputStream(sourceFilePath)) {
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    total += bytesRead;
                }
            }
            
            Log.d(TAG, "  ✓ 文件写入完成，共 " + total + " 字节");
            
            // 获取真实文件路径
            String realPath = UniAppPathUtils.getRealPathFromURI(audioUri.toString(), context);
            
            if (realPath != null && !realPath.isEmpty()) {
                Log.d(TAG, "  ✓ 保存成功: " + realPath);
                return realPath;
            } else {
                Log.w(TAG, "  ⚠️ 无法获取真实路径，返回URI");
                return audioUri.toString();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "  ❌ MediaStore保存失败: " + e.getMessage());
            e.printStackTrace();
            // 删除写入失败留下的空条目
            if (audioUri != null) {
                context.getContentResolver().delete(audioUri, null, null);
            }
            return null;
        }
    }
    
    /**
     * 直接保存到Music目录（Android 9及以下）
     * @param sourceFilePath 源文件路径
     * @param fileName 目标文件名
     * @param subFolder 子目录
     * @return 保存后的文件路径，失败返回null
     */
    private static String saveToMusicDirectly(String sourceFilePath, String fileName, String subFolder) {
        Log.d(TAG, ">>> saveToMusicDirectly");
        Log.d(TAG, "  源文件: " + sourceFilePath);
        Log.d(TAG, "  文件名: " + fileName);
        Log.d(TAG, "  子目录: " + subFolder);
        
        try {
            // 获取公共Music目录
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File targetDir = new File(musicDir, subFolder);
            
            // 创建目录
            if (!targetDir.exists()) {
                Log.d(TAG, "  创建目录: " + targetDir.getAbsolutePath());
                if (!targetDir.mkdirs()) {
                    Log.e(TAG, "  ❌ 创建目录失败");
                    return null;
                }
            }
            
            // 目标文件
            File targetFile = new File(targetDir, fileName);
            Log.d(TAG, "  目标路径: " + targetFile.getAbsolutePath());
            
            // 复制文件
            File sourceFile = new File(sourceFilePath);
            // The byte copy is done by UniAppStorageUtils.copyFile, whose boolean result decides
            // success.
            boolean success = UniAppStorageUtils.copyFile(sourceFile, targetFile);
            
            if (success) {
                Log.d(TAG, "  ✓ 文件复制成功");
                
                // 触发媒体扫描
                UniAppFFmpegUtils.scanFileToMediaStore(null, targetFile.getAbsolutePath(), null);
                
                return targetFile.getAbsolutePath();
            } else {
                Log.e(TAG, "  ❌ 文件复制失败");
                return null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "  ❌ 直接保存失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 保存视频文件到公共DCIM目录
     * @param context 上下文
     * @param sourceFilePath 源文件路径
     * @param fileName 目标文件名（如：output.mp4）
     * @param subFolder 子目录（如：demo-video）
     * @return 保存后的文件路径，失败返回null
     */
    public static String saveToPublicDCIM(Context context, String sourceFilePath, 
                                         String fileName, String subFolder) {
        // Same flow as saveToPublicMusic, with the video collection and the DCIM folder instead.
        Log.d(TAG, "╔═══════════════════════════════════════════╗");
        Log.d(TAG, "║        保存视频到公共相册目录              ║");
        Log.d(TAG, "╚═══════════════════════════════════════════╝");
        Log.d(TAG, "源文件: " + sourceFilePath);
        Log.d(TAG, "文件名: " + fileName);
        Log.d(TAG, "子目录: " + subFolder);
        
        if (context == null) {
            Log.e(TAG, "❌ Context为null");
            return null;
        }
        
        // Android 10+ 使用MediaStore API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "Android 10+，使用MediaStore API");
            return saveToVideoViaMediaStore(context, sourceFilePath, fileName, subFolder);
        } else {
            Log.d(TAG, "Android 9及以下，使用直接文件操作");
            return saveToVideoDirectly(sourceFilePath, fileName, subFolder);
        }
    }
    
    /**
     * 通过MediaStore保存到DCIM目录（Android 10+）
     * @param context 上下文
     * @param sourceFilePath 源文件路径
     * @param fileName 目标文件名
     * @param subFolder 子目录
     * @return 保存后的文件路径，失败返回null
     */
    private static String saveToVideoViaMediaStore(Context context, String sourceFilePath,
                                                   String fileName, String subFolder) {
        Log.d(TAG, ">>> saveToVideoViaMediaStore");
        Log.d(TAG, "  源文件: " + sourceFilePath);
        Log.d(TAG, "  文件名: " + fileName);
        Log.d(TAG, "  子目录: " + subFolder);
        
        Uri videoUri = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            
            // 准备ContentValues
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            // The MIME type is fixed regardless of extension, so a name like "clip.mov" is still
            // tagged video/mp4.
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            
            // Android 10+ 使用 RELATIVE_PATH
            String relativePath = "DCIM/" + subFolder + "/";
            values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
            
            // 插入到MediaStore
            videoUri = resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                values
            );
            
            if (videoUri == null) {
                Log.e(TAG, "  ❌ MediaStore.insert返回null");
                return null;
            }
            
            Log.d(TAG, "  ✓ MediaStore URI创建成功: " + videoUri);
            
            // 复制文件内容
            OutputStream os = resolver.openOutputStream(videoUri);
            if (os == null) {
                Log.e(TAG, "  ❌ 无法打开OutputStream");
                // Explicit cleanup is needed because this early return bypasses the catch block.
                resolver.delete(videoUri, null, null);
                return null;
            }
            
            byte[] buffer = new byte[8192];
            long total = 0;
            int bytesRead;
            
            // try-with-resources 保证复制出错时两个流也都关闭
            try (os; FileInputStream fis = new FileInputStream(sourceFilePath)) {
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    total += bytesRead;
                }
            }
            
            Log.d(TAG, "  ✓ 文件写入完成，共 " + total + " 字节");
            
            // 获取真实文件路径
            String realPath = UniAppPathUtils.getRealPathFromURI(videoUri.toString(), context);
            
            if (realPath != null && !realPath.isEmpty()) {
                Log.d(TAG, "  ✓ 保存成功: " + realPath);
                return realPath;
            } else {
                Log.w(TAG, "  ⚠️ 无法获取真实路径，返回URI");
                return videoUri.toString();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "  ❌ MediaStore保存失败: " + e.getMessage());
            e.printStackTrace();
            // 删除写入失败留下的空条目
            if (videoUri != null) {
                context.getContentResolver().delete(videoUri, null, null);
            }
            return null;
        }
    }
    
    /**
     * 直接保存到DCIM目录（Android 9及以下）
     * @param sourceFilePath 源文件路径
     * @param fileName 目标文件名
     * @param subFolder 子目录
     * @return 保存后的文件路径，失败返回null
     */
    private static String saveToVideoDirectly(String sourceFilePath, String fileName, String subFolder) {
        Log.d(TAG, ">>> saveToVideoDirectly");
        Log.d(TAG, "  源文件: " + sourceFilePath);
        Log.d(TAG, "  文件名: " + fileName);
        Log.d(TAG, "  子目录: " + subFolder);
        
        try {
            // 获取公共DCIM目录
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File targetDir = new File(dcimDir, subFolder);
            
            // 创建目录
            if (!targetDir.exists()) {
                Log.d(TAG, "  创建目录: " + targetDir.getAbsolutePath());
                if (!targetDir.mkdirs()) {
                    Log.e(TAG, "  ❌ 创建目录失败");
                    return null;
                }
            }
            
            // 目标文件
            File targetFile = new File(targetDir, fileName);
            Log.d(TAG, "  目标路径: " + targetFile.getAbsolutePath());
            
            // 复制文件
            File sourceFile = new File(sourceFilePath);
            // As in the audio branch, copyFile's result alone decides between the scan and a null
            // return.
            boolean success = UniAppStorageUtils.copyFile(sourceFile, targetFile);
            
            if (success) {
                Log.d(TAG, "  ✓ 文件复制成功");
                
                // 触发媒体扫描
                UniAppFFmpegUtils.scanFileToMediaStore(null, targetFile.getAbsolutePath(), null);
                
                return targetFile.getAbsolutePath();
            } else {
                Log.e(TAG, "  ❌ 文件复制失败");
                return null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "  ❌ 直接保存失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
