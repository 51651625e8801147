/*
 * Finds an Android Context for a UniModule by trying several reflective lookups in turn. It then
 * turns that Context, or null, into the app's files, cache and external directories, and falls
 * back to fixed paths built from a constant package name when the Context gives no directory. The
 * other static helpers create, copy, move, delete, measure and clean up files, and they mostly
 * report the outcome through log lines and boolean, count or CleanupResult returns instead of
 * throwing. The directory getters accept null, so the result of getContextSafely can be passed to
 * them directly.
 */
package com.cyrerio.aigc.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * UniApp存储工具类
 *
 * 功能：
 * 1. 获取UniApp应用的各种存储目录
 * 2. 安全地访问app内部存储
 * 3. 提供降级方案处理Context获取失败的情况
 * 4. 统一管理UniApp相关的文件操作
 */
public class UniAppStorageUtils {

    /**
     * Log tag shared by every log call in the class.
     */
    private static final String TAG = "UniAppStorageUtils";
    /**
     * Package name used to build the fallback paths under /data/data and external storage; those
     * paths only point at this app's storage if the value matches the real package.
     */
    private static final String FALLBACK_PACKAGE_NAME = "cn.cymetra.longgeai";

    /**
     * 安全地获取Context
     * 尝试多种方式获取Context，确保至少有一种方式可用
     *
     * @param moduleInstance UniModule实例
     * @return Context对象，如果都失败则返回null
     */
    public static Context getContextSafely(UniModule moduleInstance) {
        // Tries four lookups in a fixed order and returns the first non-null Context. Each lookup
        // has its own try block, so a missing field or method, a bad cast or a null receiver makes
        // it fall through to the next lookup.
        Context context = null;

        // 方式1: 通过mUniSDKInstance反射获取
        try {
            // getDeclaredField only sees fields declared directly on UniModule, not inherited
            // ones. setAccessible lets the value be read even if the field is not public.
            java.lang.reflect.Field uniSDKInstanceField =
                UniModule.class.getDeclaredField("mUniSDKInstance");
            uniSDKInstanceField.setAccessible(true);
            // If moduleInstance is null, reading this instance field throws, and the exception
            // handler below sends control on to the second lookup.
            Object uniSDKInstance = uniSDKInstanceField.get(moduleInstance);
            if (uniSDKInstance != null) {
                // The method is looked up on the runtime class of the instance, so any public
                // getContext works; if it returns something other than a Context, the cast throws
                // and the exception is caught.
                java.lang.reflect.Method getContextMethod =
                    uniSDKInstance.getClass().getMethod("getContext");
                context = (Context) getContextMethod.invoke(uniSDKInstance);
                if (context != null) {
                    Log.d(TAG, "✓ 方式1：通过mUniSDKInstance反射获取Context成功");
                    return context;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ 方式1失败: " + e.getMessage());
        }

        // 方式2: 通过mWXSDKInstance反射获取
        try {
            // Same steps as the first lookup, but on a different field; a null field value or a
            // null context also falls through.
            java.lang.reflect.Field wxSDKInstanceField =
                UniModule.class.getDeclaredField("mWXSDKInstance");
            wxSDKInstanceField.setAccessible(true);
            Object wxSDKInstance = wxSDKInstanceField.get(moduleInstance);
            if (wxSDKInstance != null) {
                java.lang.reflect.Method getContextMethod =
                    wxSDKInstance.getClass().getMethod("getContext");
                context = (Context) getContextMethod.invoke(wxSDKInstance);
                if (context != null) {
                    Log.d(TAG, "✓ 方式2：通过mWXSDKInstance反射获取Context成功");
                    return context;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ 方式2失败: " + e.getMessage());
        }

        // 方式3: 通过ActivityThread获取Application Context
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Method currentApplicationMethod =
                activityThreadClass.getMethod("currentApplication");
            // currentApplication is static, so it is invoked with a null receiver; if it returns
            // null, the instanceof check fails and the next lookup runs.
            Object application = currentApplicationMethod.invoke(null);
            if (application instanceof Context) {
                Log.d(TAG, "✓ 方式3：通过ActivityThread获取Application Context成功");
                return (Context) application;
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ 方式3失败: " + e.getMessage());
        }

        // 方式4: 尝试从当前未暂停的Activity获取
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Method currentActivityThreadMethod =
                activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThreadMethod.invoke(null);

            // Reads a private framework field from the current thread object; if
            // currentActivityThread returned null, get throws and the whole lookup is abandoned.
            java.lang.reflect.Field mActivitiesField =
                activityThreadClass.getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(activityThread);

            if (mActivities instanceof java.util.Map) {
                java.util.Map<?, ?> activities = (java.util.Map<?, ?>) mActivities;
                // Returns the first record, in map iteration order, whose paused flag is false. If
                // any record lacks the paused or activity field, the exception ends the whole loop
                // rather than skipping that record.
                for (Object activityRecord : activities.values()) {
                    Class<?> activityRecordClass = activityRecord.getClass();
                    java.lang.reflect.Field pausedField =
                        activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    boolean paused = pausedField.getBoolean(activityRecord);

                    if (!paused) {
                        java.lang.reflect.Field activityField =
                            activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        Object activity = activityField.get(activityRecord);
                        if (activity instanceof Context) {
                            Log.d(TAG, "✓ 方式4：通过ActivityThread获取当前Activity成功");
                            return (Context) activity;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "⚠️ 方式4失败: " + e.getMessage());
        }

        // Reached only after all four lookups have failed.
        Log.e(TAG, "❌ 所有Context获取方式都失败！");
        return null;
    }

    /**
     * 获取app内部文件存储目录
     * 降级路径: /data/data/cn.cymetra.longgeai/files/
     *
     * @param context Context对象
     * @return files目录，如果失败则返回硬编码路径
     */
    public static File getAppFilesDir(Context context) {
        // Prefers Context.getFilesDir and switches to the fixed path when the context is null or
        // returns null, for example /data/data/ plus the fallback package name plus /files.
        File filesDir = null;

        if (context != null) {
            filesDir = context.getFilesDir();
            Log.d(TAG, "✓ 使用Context.getFilesDir(): " +
                  (filesDir != null ? filesDir.getAbsolutePath() : "null"));
        }

        // 如果Context不可用，使用降级方案
        if (filesDir == null) {
            Log.w(TAG, "Context不可用，使用降级方案");
            filesDir = new File("/data/data/" + FALLBACK_PACKAGE_NAME + "/files");
            Log.d(TAG, "使用硬编码files路径: " + filesDir.getAbsolutePath());

            // 尝试创建目录
            if (!filesDir.exists()) {
                Log.d(TAG, "files目录不存在，尝试创建");
                // A failed mkdirs is only logged; the File is returned anyway, so callers should
                // check exists or canWrite before writing.
                boolean created = filesDir.mkdirs();
                if (created) {
                    Log.d(TAG, "✓ files目录创建成功");
                } else {
                    Log.e(TAG, "❌ 无法创建files目录");
                }
            }
        }

        return filesDir;
    }

    /**
     * 获取app缓存目录
     * 降级路径: /data/data/cn.cymetra.longgeai/cache/
     *
     * @param context Context对象
     * @return cache目录
     */
    public static File getAppCacheDir(Context context) {
        // Same pattern as getAppFilesDir, using getCacheDir and the cache suffix for the fallback.
        File cacheDir = null;

        if (context != null) {
            cacheDir = context.getCacheDir();
            Log.d(TAG, "✓ 使用Context.getCacheDir(): " +
                  (cacheDir != null ? cacheDir.getAbsolutePath() : "null"));
        }

        if (cacheDir == null) {
            Log.w(TAG, "Context不可用，使用降级方案");
            cacheDir = new File("/data/data/" + FALLBACK_PACKAGE_NAME + "/cache");
            Log.d(TAG, "使用硬编码cache路径: " + cacheDir.getAbsolutePath());

            if (!cacheDir.exists()) {
                Log.d(TAG, "cache目录不存在，尝试创建");
                boolean created = cacheDir.mkdirs();
                if (created) {
                    Log.d(TAG, "✓ cache目录创建成功");
                } else {
                    Log.e(TAG, "❌ 无法创建cache目录");
                }
            }
        }

        return cacheDir;
    }

    /**
     * 获取app外部存储目录
     * 降级路径: /storage/emulated/0/Android/data/cn.cymetra.longgeai/files/
     *
     * @param context Context对象
     * @return 外部存储目录
     */
    public static File getExternalAppDir(Context context) {
        File externalDir = null;

        if (context != null) {
            // getExternalFilesDirs returns one entry per storage volume, with the primary volume
            // first. An entry can be null when its volume is unavailable, so only element 0 is
            // checked, and later volumes are never tried.
            File[] externalDirs = context.getExternalFilesDirs(null);
            if (externalDirs != null && externalDirs.length > 0 && externalDirs[0] != null) {
                externalDir = externalDirs[0];
                Log.d(TAG, "✓ 使用Context.getExternalFilesDir(): " + externalDir.getAbsolutePath());
                return externalDir;
            }
        }

        // 降级方案：尝试硬编码路径
        externalDir = new File("/storage/emulated/0/Android/data/" + FALLBACK_PACKAGE_NAME + "/files");
        Log.d(TAG, "使用硬编码外部存储路径: " + externalDir.getAbsolutePath());

        // Here the result of mkdirs is discarded, so the returned directory may not exist;
        // createDirectory or isDirectoryAccessible can confirm it.
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        return externalDir;
    }

    /**
     * 获取公共存储目录（用于文档、下载等）
     *
     * @param type 目录类型 (DIRECTORY_DOCUMENTS, DIRECTORY_DOWNLOADS等)
     * @param subDir 子目录名称
     * @return 公共存储目录
     */
    public static File getPublicStorageDir(String type, String subDir) {
        // type is expected to be one of the Environment DIRECTORY_ constants; subDir is resolved
        // under it. The return value of mkdirs is not consulted, so the returned directory may not
        // exist.
        File publicDir = Environment.getExternalStoragePublicDirectory(type);
        File targetDir = new File(publicDir, subDir);

        if (!targetDir.exists()) {
            targetDir.mkdirs();
            Log.d(TAG, "✓ 创建公共目录: " + targetDir.getAbsolutePath());
        }

        return targetDir;
    }

    /**
     * 创建临时目录
     *
     * @param parentDir 父目录
     * @param tempDirName 临时目录名称前缀（会追加时间戳）
     * @return 创建的临时目录，失败返回null
     */
    public static File createTempDirectory(File parentDir, String tempDirName) {
        try {
            // The name is the prefix followed by epoch milliseconds; prefix tmp at 12345 ms gives
            // tmp12345. Two calls with the same prefix in the same millisecond resolve to the same
            // path.
            File tempDir = new File(parentDir, tempDirName + System.currentTimeMillis());

            // exists is checked first, so a reused name returns the existing directory. mkdirs
            // also creates any missing parents of parentDir.
            if (tempDir.exists() || tempDir.mkdirs()) {
                Log.d(TAG, "✓ 临时目录创建成功: " + tempDir.getAbsolutePath());
                return tempDir;
            } else {
                Log.e(TAG, "❌ 创建临时目录失败: " + tempDir.getAbsolutePath());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "创建临时目录异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 确保目录存在，不存在则创建
     *
     * @param dir 目录对象
     * @return true如果目录存在或创建成功，false如果失败
     */
    public static boolean createDirectory(File dir) {
        // Returns true for an existing directory and false for an existing non-directory.
        // Otherwise it returns whatever mkdirs reports.
        if (dir == null) {
            Log.e(TAG, "❌ 目录对象为null");
            return false;
        }

        if (dir.exists()) {
            if (dir.isDirectory()) {
                Log.d(TAG, "✓ 目录已存在: " + dir.getAbsolutePath());
                return true;
            } else {
                Log.e(TAG, "❌ 路径存在但不是目录: " + dir.getAbsolutePath());
                return false;
            }
        }

        Log.d(TAG, "尝试创建目录: " + dir.getAbsolutePath());
        boolean created = dir.mkdirs();

        if (created) {
            Log.d(TAG, "✓ 目录创建成功");
        } else {
            Log.e(TAG, "❌ 目录创建失败");
        }

        return created;
    }

    /**
     * 复制文件
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @return true如果成功，false如果失败
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        // Directories and missing sources are rejected before any stream is opened.
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            Log.e(TAG, "❌ 源文件不存在或不是文件: " + sourceFile.getAbsolutePath());
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // 创建目标文件的父目录
            File parentDir = targetFile.getParentFile();
            // If creating the parent fails, the FileOutputStream constructor throws an
            // IOException, which is caught below, and the method returns false.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            fis = new FileInputStream(sourceFile);
            // Opening the output stream truncates any existing target file.
            fos = new FileOutputStream(targetFile);

            // Copies in 8 KB chunks. read returns -1 at end of file, and only bytesRead bytes are
            // written, so a short final chunk is not padded.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }

            fos.flush();
            Log.d(TAG, "✓ 文件复制成功: " + targetFile.getAbsolutePath());
            return true;

        } catch (IOException e) {
            Log.e(TAG, "❌ 文件复制失败: " + e.getMessage());
            return false;
        } finally {
            // Runs on both success and failure. Each stream is closed separately, so a failure
            // closing one does not skip the other.
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    /**
     * 移动文件（重命名）
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @return true如果成功，false如果失败
     */
    public static boolean moveFile(File sourceFile, File targetFile) {
        // Rename is the fast path; it can fail, for example across mount points, and then the code
        // falls back to copy plus delete.
        if (sourceFile.renameTo(targetFile)) {
            Log.d(TAG, "✓ 文件移动成功（重命名）: " + targetFile.getAbsolutePath());
            return true;
        }

        // 如果重命名失败，使用复制+删除的方式
        if (copyFile(sourceFile, targetFile)) {
            // Once the copy has succeeded, both branches return true, so true guarantees the
            // target exists but not that the source is gone.
            if (sourceFile.delete()) {
                Log.d(TAG, "✓ 文件移动成功（复制+删除）: " + targetFile.getAbsolutePath());
                return true;
            } else {
                Log.w(TAG, "⚠️ 目标文件已复制，但源文件删除失败");
                return true;
            }
        }

        return false;
    }

    /**
     * 删除文件
     *
     * @param file 要删除的文件
     * @return true如果成功，false如果失败
     */
    public static boolean deleteFile(File file) {
        // A null or missing file counts as deleted, so repeated calls return true. File.delete
        // fails on a non-empty directory; deleteDirectory handles that case.
        if (file == null || !file.exists()) {
            return true; // 文件不存在视为删除成功
        }

        if (file.delete()) {
            Log.d(TAG, "✓ 文件删除成功: " + file.getAbsolutePath());
            return true;
        } else {
            Log.e(TAG, "❌ 文件删除失败: " + file.getAbsolutePath());
            return false;
        }
    }

    /**
     * 删除目录及其所有内容
     *
     * @param directory 要删除的目录
     * @return 删除的文件和目录总数
     */
    public static int deleteDirectory(File directory) {
        // Deletes depth first and counts only entries actually removed. A directory holding a.txt
        // and sub/b.txt gives b.txt, sub, a.txt and the directory itself, a total of 4. A plain
        // file argument skips the listing and is deleted as one entry.
        int count = 0;

        if (directory == null || !directory.exists()) {
            return 0;
        }

        if (directory.isDirectory()) {
            // listFiles returns null on an I/O or permission error; in that case the final delete
            // of a non-empty directory fails and is not counted.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        count += deleteDirectory(file);
                    } else {
                        if (file.delete()) {
                            count++;
                        }
                    }
                }
            }
        }

        if (directory.delete()) {
            count++;
            Log.d(TAG, "✓ 目录删除成功: " + directory.getAbsolutePath() + " (共删除 " + count + " 个文件/目录)");
        }

        return count;
    }

    /**
     * 清理临时文件
     *
     * @param tempDir 临时目录
     * @param prefix 文件名前缀
     * @param maxAgeMillis 最大保留时间（毫秒）
     * @return 清理结果统计
     */
    public static CleanupResult cleanupTempFiles(File tempDir, String prefix, long maxAgeMillis) {
        // Returns a zeroed result for a null, missing or non-directory path. Only top-level names
        // are matched against the prefix; a matching directory is removed in full, whatever the
        // age of its contents.
        CleanupResult result = new CleanupResult();

        if (tempDir == null || !tempDir.exists() || !tempDir.isDirectory()) {
            return result;
        }

        long currentTime = System.currentTimeMillis();
        File[] files = tempDir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix)) {
                    // Age comes from lastModified, for example with maxAgeMillis 3600000 a file
                    // modified 7200000 ms ago is deleted. A lastModified of 0, reported when the
                    // time is unknown, makes the age very large.
                    long age = currentTime - file.lastModified();
                    if (age > maxAgeMillis) {
                        // Size is measured before deletion, because getFileSize returns 0 once the
                        // path is gone. A 10240-byte directory that keeps one 4096-byte file adds
                        // 6144.
                        long fileSize = getFileSize(file);
                        if (file.isDirectory()) {
                            result.deletedCount += deleteDirectory(file);
                        } else {
                            if (file.delete()) {
                                result.deletedCount++;
                            }
                        }
                        // 只计入实际删掉的部分：删除失败时剩下的大小要减去
                        result.freedSpace += fileSize - getFileSize(file);
                    }
                }
            }

            // Logged only when the listing succeeded.
            Log.d(TAG, "✓ 临时文件清理完成: 删除 " + result.deletedCount +
                       " 个文件，释放 " + formatFileSize(result.freedSpace) + " 空间");
        }

        return result;
    }

    /**
     * 获取文件或目录的总大小
     *
     * @param file 文件或目录
     * @return 总大小（字节）
     */
    public static long getFileSize(File file) {
        // Sums the lengths of regular files recursively; directory entries add nothing themselves,
        // and unlistable subdirectories count as 0.
        if (file == null || !file.exists()) {
            return 0;
        }

        if (file.isFile()) {
            return file.length();
        }

        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFileSize(child);
            }
        }

        return size;
    }

    /**
     * 格式化文件大小显示
     *
     * @param bytes 字节数
     * @return 格式化后的字符串 (如 "1.5 MB")
     */
    public static String formatFileSize(long bytes) {
        // Uses 1024-based steps: 1536 gives 1.5 KB and 1048576 gives 1.0 MB. String.format uses
        // the default locale, so the decimal mark can be a comma. Negative input falls into the
        // first branch.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * 安全关闭流
     *
     * @param closeable 可关闭的流
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        // Null is ignored and close errors are swallowed, so this can be called in finally blocks
        // on streams that never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }

    /**
     * 检查目录的可读写权限
     *
     * @param directory 要检查的目录
     * @return true如果可读写，false如果无权限
     */
    public static boolean isDirectoryAccessible(File directory) {
        // Only the read and write flags are checked, so an existing regular file with both
        // permissions also returns true.
        if (directory == null || !directory.exists()) {
            return false;
        }

        boolean canRead = directory.canRead();
        boolean canWrite = directory.canWrite();

        Log.d(TAG, "目录权限检查 [" + directory.getName() + "]: 可读=" + canRead + ", 可写=" + canWrite);

        return canRead && canWrite;
    }

    /**
     * 清理结果类
     */
    public static class CleanupResult {
        /**
         * Mutable counters filled in by cleanupTempFiles: deletedCount counts files and
         * directories removed, and freedSpace is in bytes.
         */
        public int deletedCount = 0;
        public long freedSpace = 0;
    }
}
