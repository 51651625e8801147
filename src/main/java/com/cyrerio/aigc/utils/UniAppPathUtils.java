package com.cyrerio.aigc.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * UniApp路径工具类
 * 提供 content:// URI 解析为真实文件路径的方法
 */
public class UniAppPathUtils {
    private static final String TAG = "UniAppPathUtils";

    /**
     * 将 content:// URI 转换为真实文件路径
     * 支持带 Context 的完整解析和无 Context 的降级解析
     *
     * @param uriString content:// 或 / 开头或 file:// 的路径
     * @param context   Android Context (可以为null)
     * @return 真实文件路径，解析失败时返回原始输入
     */
    public static String getRealPathFromURI(String uriString, Context context) {
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        Log.d(TAG, ">>> getRealPathFromURI 开始");
        Log.d(TAG, "  输入URI: " + uriString);

        // 空值检查
        if (uriString == null || uriString.isEmpty()) {
            Log.d(TAG, "  URI为null或空，直接返回");
            // Both null and "" are handed back as they are, so callers must still handle a null
            // result.
            return uriString;
        }

        // file:// 协议,直接处理并返回，去掉前缀并解码（空格、中文等会被编码为 %XX）
        if (uriString.startsWith("file://")) {
            String realPath = Uri.decode(uriString.substring(7));
            Log.d(TAG, "  检测到file://协议");
            Log.d(TAG, "  去除前缀并解码后: " + realPath);
            Log.d(TAG, "<<< getRealPathFromURI 完成（file://）");
            return realPath;
        }

        // 非 content:// 协议，可能已经是本地路径，直接返回
        if (!uriString.startsWith("content://")) {
            Log.d(TAG, "  非content://协议，假定为绝对路径");
            Log.d(TAG, "<<< getRealPathFromURI 完成（绝对路径）");
            // Anything without a recognised scheme, such as "/storage/emulated/0/x.jpg", is
            // returned without an existence check.
            return uriString;
        }

        Log.d(TAG, "  检测到content://协议，开始解析...");

        // Any exception below, including one thrown out of getPathFromContentUri, ends in the
        // catch that returns the original string, and the no-Context fallback is then skipped.
        try {
            Uri uri = Uri.parse(uriString);
            Log.d(TAG, "  Uri对象创建成功");

            // 检查context可用性
            boolean hasContext = context != null;
            Log.d(TAG, "  Context状态: " + (hasContext ? "可用" : "null"));

            // 如果 Context 为 null,只能使用无 Context 解析
            if (!hasContext) {
                Log.w(TAG, "  ⚠️ Context为null，使用无Context解析方案");
                // Without a ContentResolver only the URI's authority and path can be inspected;
                // nothing is queried.
                String result = parseUriWithoutContext(uri);
                if (result != null && !result.isEmpty()) {
                    Log.d(TAG, "  ✓ 无Context解析成功!");
                    Log.d(TAG, "  最终路径: " + result);
                    Log.d(TAG, "<<< getRealPathFromURI 完成（无Context解析）");
                    Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                    return result;
                }

                // 无 Context 解析也失败,返回原始 URI
                Log.w(TAG, "  ✗ 无Context解析失败");
                Log.w(TAG, "  返回原始URI: " + uriString);
                Log.d(TAG, "<<< getRealPathFromURI 完成（失败）");
                Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                return uriString;
            }

            // 有 Context 的完整解析
            Log.d(TAG, "  尝试有Context解析...");
            // Returns null or "" when no branch produced a path, which triggers the fallback
            // below.
            String path = getPathFromContentUri(context, uri);
            if (path != null && !path.isEmpty()) {
                Log.d(TAG, "  ✓ 有Context解析成功!");
                Log.d(TAG, "  最终路径: " + path);
                Log.d(TAG, "<<< getRealPathFromURI 完成（有Context解析）");
                Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                return path;
            }

            // 有 Context 解析失败,降级到无 Context 解析
            Log.w(TAG, "  ⚠️ 有Context解析失败，尝试降级到无Context解析");
            // The pattern-based parse gets a second chance even with a Context, because the
            // query-based branches can yield nothing while the path pattern still matches a real
            // file.
            String fallbackPath = parseUriWithoutContext(uri);
            if (fallbackPath != null && !fallbackPath.isEmpty()) {
                Log.d(TAG, "  ✓ 降级解析成功!");
                Log.d(TAG, "  最终路径: " + fallbackPath);
                Log.d(TAG, "<<< getRealPathFromURI 完成（降级解析）");
                Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
                return fallbackPath;
            }

            // 所有解析方式都失败,返回原始 URI
            Log.e(TAG, "  ✗ 所有解析方法都失败!");
            Log.w(TAG, "  返回原始URI: " + uriString);
            Log.d(TAG, "<<< getRealPathFromURI 完成（全部失败）");
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            return uriString;

        } catch (Exception e) {
            Log.e(TAG, "  ✗ URI转换异常: " + e.getMessage(), e);
            Log.w(TAG, "  返回原始URI: " + uriString);
            Log.d(TAG, "<<< getRealPathFromURI 完成（异常）");
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            return uriString;
        }
    }

    /**
     * 无 Context 的 URI 解析
     * 用于 Context 为 null 时或有 Context 解析失败时降级处理
     *
     * @param uri 待解析的 URI
     * @return 解析后的路径,失败返回 null
     */
    private static String parseUriWithoutContext(Uri uri) {
        Log.d(TAG, "    ┌─ parseUriWithoutContext 开始");
        try {
            String authority = uri.getAuthority();
            // getPath returns the decoded path; it is used only for prefix checks and logging.
            String path = uri.getPath();
            Log.d(TAG, "    │ Authority: " + authority);
            Log.d(TAG, "    │ Path: " + path);

            // 1. 小米相册 provider 解析
            // 小米相册路径格式: content://com.miui.gallery.open/raw//storage/emulated/0/...
            if (authority != null && authority.contains("com.miui.gallery") && path != null && path.startsWith("/raw/")) {
                Log.d(TAG, "    │ 检测到小米相册provider");
                // The gallery path carries an absolute path after "/raw/". For example,
                // "/raw//storage/emulated/0/DCIM/a.jpg" becomes "/storage/emulated/0/DCIM/a.jpg",
                // and the doubled slash supplies the leading "/".
                // getPath 已解码，这里取未解码的路径只解码一次，"+"、"%" 保持原样
                String rawPath = uri.getEncodedPath().substring("/raw/".length());
                Log.d(TAG, "    │ 去掉/raw/前缀: " + rawPath);
                rawPath = Uri.decode(rawPath);
                Log.d(TAG, "    │ URL解码后: " + rawPath);
                // A missing file does not end the method; control continues to the file-manager
                // check and then returns null.
                boolean exists = new File(rawPath).exists();
                Log.d(TAG, "    │ 文件是否存在: " + exists);
                if (exists) {
                    Log.d(TAG, "    └─ ✓ 小米相册解析成功: " + rawPath);
                    return rawPath;
                }
                Log.w(TAG, "    │ ✗ 文件不存在");
            }

            // 2. 文件管理器 provider 解析
            if (authority != null && (authority.contains("fileexplorer") || authority.contains("fileprovider"))) {
                Log.d(TAG, "    │ 检测到文件管理器provider");
                if (path != null) {
                    // 格式1: /external_files/1ly/xxx.jpg
                    if (path.startsWith("/external_files/")) {
                        // For "/external_files/1ly/xxx.jpg" the remainder "1ly/xxx.jpg" is
                        // appended to the primary storage root, giving
                        // "/storage/emulated/0/1ly/xxx.jpg".
                        String docId = path.substring("/external_files/".length());
                        String fullPath = "/storage/emulated/0/" + docId;
                        Log.d(TAG, "    │ 路径格式: /external_files/...");
                        Log.d(TAG, "    │ 相对路径: " + docId);
                        Log.d(TAG, "    │ 构建路径: " + fullPath);
                        boolean exists = new File(fullPath).exists();
                        Log.d(TAG, "    │ 文件是否存在: " + exists);
                        if (exists) {
                            Log.d(TAG, "    └─ ✓ 文件管理器解析成功: " + fullPath);
                            return fullPath;
                        }
                        Log.w(TAG, "    │ ✗ 文件不存在");
                    }
                    // 格式2: /storage/emulated/0/primary:1ly/xxx.jpg
                    else if (path.contains("primary:")) {
                        // The first "primary:" is used: "/storage/emulated/0/primary:1ly/xxx.jpg"
                        // yields "1ly/xxx.jpg" and again "/storage/emulated/0/1ly/xxx.jpg".
                        int idx = path.indexOf("primary:") + "primary:".length();
                        String docId = path.substring(idx);
                        String fullPath = "/storage/emulated/0/" + docId;
                        Log.d(TAG, "    │ 路径格式: ...primary:...");
                        Log.d(TAG, "    │ 相对路径: " + docId);
                        Log.d(TAG, "    │ 构建路径: " + fullPath);
                        boolean exists = new File(fullPath).exists();
                        Log.d(TAG, "    │ 文件是否存在: " + exists);
                        if (exists) {
                            Log.d(TAG, "    └─ ✓ 文件管理器解析成功: " + fullPath);
                            return fullPath;
                        }
                        Log.w(TAG, "    │ ✗ 文件不存在");
                    } else {
                        Log.w(TAG, "    │ 未知的path格式: " + path);
                    }
                }
            }

            Log.d(TAG, "    └─ ✗ 无Context解析失败（无匹配的provider）");
            // null, never an empty string, signals that no pattern produced an existing file.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "    └─ ✗ 无Context解析异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 从 content:// URI 获取真实路径
     * 支持多种 content URI 类型
     *
     * @param context Android Context
     * @param uri     content:// URI
     * @return 真实文件路径
     */
    private static String getPathFromContentUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        // All provider checks below match substrings of the authority.
        String authority = uri.getAuthority();

        Log.d(TAG, ">>> getPathFromContentUri");
        Log.d(TAG, "  URI: " + uri.toString());
        Log.d(TAG, "  Authority: " + authority);

        // context must be non-null here; getRealPathFromURI only calls this method after checking
        // it.
        ContentResolver contentResolver = context.getContentResolver();

        // 1. 处理 media documents provider
        if (authority != null && authority.contains("com.android.providers.media.documents")) {
            // Unlike the later branches this call is not wrapped in a try, so an exception
            // propagates to getRealPathFromURI.
            String docId = DocumentsContract.getDocumentId(uri);
            // A document id such as "image:42" splits into type "image" and row id "42"; other
            // types leave contentUri null and fall through to later branches.
            String[] parts = docId.split(":");

            if (parts.length >= 2) {
                String type = parts[0];
                String id = parts[1];
                Uri contentUri = null;

                // 根据媒体类型构建对应的MediaStore URI
                if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                if (contentUri != null) {
                    String selection = "_id=?";
                    String[] selectionArgs = {id};
                    // The query result is returned directly, even null, so the remaining branches
                    // are not tried for media documents.
                    return queryMediaStorePath(contentResolver, contentUri, selection, selectionArgs);
                }
            }
        }

        // 2. 小米相册 provider 解析
        if (authority != null && authority.contains("com.miui.gallery")) {
            try {
                // Same "/raw/" rule as in parseUriWithoutContext; a missing file falls through to
                // the next branches instead of returning.
                String path = uri.getPath();
                if (path != null && path.startsWith("/raw/")) {
                    // 取未解码的路径只解码一次（getPath 已解码过）
                    String rawPath = uri.getEncodedPath().substring("/raw/".length());
                    try {
                        // The inner catch keeps a failure of the file check local. The outer catch
                        // covers getPath and substring.
                        rawPath = Uri.decode(rawPath);
                        File file = new File(rawPath);
                        if (file.exists()) {
                            Log.d(TAG, "✓ 从小米相册provider解析路径: " + rawPath);
                            return rawPath;
                        }
                        Log.w(TAG, "⚠️ 小米相册路径不存在: " + rawPath);
                    } catch (Exception e) {
                        Log.w(TAG, "小米相册路径检查失败: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "小米相册provider解析失败: " + e.getMessage());
            }
        }

        // 3. 文件管理器 provider 解析
        if (authority != null && (authority.contains("fileexplorer") || authority.contains("fileprovider"))) {
            Log.d(TAG, "  检测到文件管理器provider");
            try {
                // Here getDocumentId sits inside the try, so a URI that is not a document URI is
                // logged and the method moves on to the _data query.
                String docId = DocumentsContract.getDocumentId(uri);
                Log.d(TAG, "  docId: " + docId);

                // 通用处理：剔除可能的前缀
                // 1. external_files/ - FileExplorer provider
                // 2. primary: - 内部存储standard前缀
                if (docId.startsWith("external_files/")) {
                    docId = docId.substring("external_files/".length());
                    Log.d(TAG, "  去掉external_files/前缀: " + docId);
                } else if (docId.startsWith("primary:")) {
                    docId = docId.substring("primary:".length());
                    Log.d(TAG, "  去掉primary:前缀: " + docId);
                }

                // 拼接成完整路径
                String fullPath = "/storage/emulated/0/" + docId;
                Log.d(TAG, "  构建完整路径: " + fullPath);

                // 检查文件是否存在
                File file = new File(fullPath);
                boolean exists = file.exists();
                Log.d(TAG, "  文件是否存在: " + exists);

                if (exists) {
                    Log.d(TAG, "✓ 从文件管理器provider解析路径: " + fullPath);
                    return fullPath;
                } else {
                    Log.w(TAG, "⚠️ 文件管理器路径不存在: " + fullPath);
                }
            } catch (Exception e) {
                Log.e(TAG, "文件管理器provider解析失败", e);
            }
        }

        // 4. 普通媒体 URI 处理
        if (authority != null && authority.contains("media")) {
            // This and the final return run the same unfiltered query, so every remaining
            // authority ends up asking its provider for a "_data" column.
            return queryMediaStorePath(contentResolver, uri, null, null);
        }

        // 5. 其他 provider 直接查询 _data 列
        return queryMediaStorePath(contentResolver, uri, null, null);
    }

    /**
     * 查询 MediaStore 获取文件路径
     *
     * @param contentResolver ContentResolver
     * @param uri             目标URI
     * @param selection       查询条件
     * @param selectionArgs   查询条件参数
     * @return 文件路径
     */
    private static String queryMediaStorePath(ContentResolver contentResolver, Uri uri,
                                            String selection, String[] selectionArgs) {
        // Only the "_data" column is requested; providers that lack it cause getColumnIndexOrThrow
        // to throw, which the catch turns into null.
        String[] projection = {"_data"};
        String mediaPath = null;

        // try-with-resources closes the cursor on every path; query can return null, checked
        // below.
        try (Cursor cursor = contentResolver.query(uri, projection, selection,
                selectionArgs, null)) {
            // Only the first row is read; with the "_id=?" selection at most one row is expected.
            if (cursor != null && cursor.moveToFirst()) {
                mediaPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            Log.e(TAG, "查询MediaStore失败: " + e.getMessage());
        }

        // null means no cursor, no row, a null column value or a caught exception.
        return mediaPath;
    }
}
