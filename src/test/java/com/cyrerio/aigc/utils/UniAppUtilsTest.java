/*
 * Unit tests for the shared utilities under Robolectric. They cover UniAppPathUtils URI
 * resolution, UniAppCallbackUtils payload shapes and delivery kinds, UniAppStorageUtils file
 * operations and size formatting, and the Context fallback in
 * UniAppFFmpegUtils.scanFileToMediaStore. A Recorder callback logs whether each payload went out
 * as keep-alive or as final, so tests can assert the delivery sequence as well as the last
 * payload.
 */
package com.cyrerio.aigc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniAppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 记录回调：keep: 为中间结果，final: 为最终结果 */
    private static class Recorder implements UniJSCallback {
        /**
         * The list records, in order, which delivery method was used, and last holds the most
         * recent payload whichever method carried it.
         */
        final List<String> calls = new ArrayList<>();
        JSONObject last;

        @Override
        public void invoke(Object data) {
            calls.add("final");
            last = (JSONObject) data;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            calls.add("keep");
            last = (JSONObject) data;
        }
    }

    @Test
    public void realPathFromFileUriPlainPathAndMediaStore() throws Exception {
        // A file URI is reduced to its path without needing a Context. The Uri.fromFile case shows
        // that percent-encoded spaces and Chinese characters are decoded back.
        assertEquals("/sdcard/a.mp4", UniAppPathUtils.getRealPathFromURI("file:///sdcard/a.mp4", null));
        assertEquals("/sdcard/我的 视频.mp4", UniAppPathUtils.getRealPathFromURI(Uri.fromFile(new File("/sdcard/我的 视频.mp4")).toString(), null));
        assertEquals("/sdcard/a.mp4", UniAppPathUtils.getRealPathFromURI("/sdcard/a.mp4", context));
        assertNull(UniAppPathUtils.getRealPathFromURI(null, context));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // The row is inserted into Robolectric's MediaStore, and three bytes are written so the
        // resolved path can be checked by its file length.
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            os.write(new byte[]{1, 2, 3});
        }
        String path = UniAppPathUtils.getRealPathFromURI(uri.toString(), context);
        assertEquals(3, new File(path).length());
        // The documents-provider form "audio%3A<id>" must resolve to the same file as the plain
        // MediaStore URI.
        String document = "content://com.android.providers.media.documents/document/audio%3A" + uri.getLastPathSegment();
        assertEquals(path, UniAppPathUtils.getRealPathFromURI(document, context));
        // 无法解析的 content:// 原样返回
        String unknown = "content://com.example.provider/x/1";
        assertEquals(unknown, UniAppPathUtils.getRealPathFromURI(unknown, context));
        // The URI is returned as given even when no Context is available.
        assertEquals(unknown, UniAppPathUtils.getRealPathFromURI(unknown, null));
    }

    @Test
    public void progressKeepsCallbackAliveAndCompleteEndsIt() {
        Recorder recorder = new Recorder();
        UniAppCallbackUtils.sendProgress(recorder, "处理中");
        assertEquals("progress", recorder.last.getString("type"));
        // Progress sent without a number reports -1 and goes out as keep-alive, so the host keeps
        // the callback registered.
        assertEquals(-1, recorder.last.getIntValue("progress"));
        UniAppCallbackUtils.sendError(recorder, (String) null);
        assertEquals("complete", recorder.last.getString("type"));
        assertFalse(recorder.last.getBooleanValue("success"));
        // A null message becomes the default text, and the error goes out as final with type
        // "complete".
        assertEquals("未知错误", recorder.last.getString("errorMessage"));
        assertEquals(List.of("keep", "final"), recorder.calls);

        // A null callback must be ignored without throwing.
        UniAppCallbackUtils.sendError(null, "无回调");
        UniAppCallbackUtils.sendProgress(null, "无回调", 5);
    }

    @Test
    public void completePayloadRules() {
        Recorder recorder = new Recorder();
        JSONObject data = new JSONObject();
        data.put("success", false);
        UniAppCallbackUtils.sendSuccess(recorder, data);
        // sendSuccess keeps a "success" value already in the data instead of forcing it to true.
        assertFalse(recorder.last.getBooleanValue("success"));

        UniAppCallbackUtils.sendError(recorder, "E1", "失败");
        assertEquals("E1", recorder.last.getString("errorCode"));
        // The exception overload uses the exception's message as errorMessage.
        UniAppCallbackUtils.sendError(recorder, new IllegalStateException("异常"));
        assertEquals("异常", recorder.last.getString("errorMessage"));
        UniAppCallbackUtils.sendComplete(recorder, false, null);
        assertFalse(recorder.last.getBooleanValue("success"));

        // Builder calls accumulate: a later success(true) overrides the false set by error() but
        // keeps its message, and type() replaces the default type.
        UniAppCallbackUtils.CallbackBuilder.create().error("错误").success(true).type("done").put("n", 1).send(recorder);
        assertTrue(recorder.last.getBooleanValue("success"));
        assertEquals("错误", recorder.last.getString("errorMessage"));
        assertEquals("done", recorder.last.getString("type"));
        // Five final deliveries: the success, the two errors, the complete and the builder send.
        assertEquals(List.of("final", "final", "final", "final", "final"), recorder.calls);
    }

    @Test
    public void storageCopyMoveDeleteAndCleanup() throws Exception {
        File root = UniAppStorageUtils.getAppFilesDir(context);
        assertEquals(context.getFilesDir(), root);
        File temp = UniAppStorageUtils.createTempDirectory(root, ".audio_temp_");
        assertTrue(temp.isDirectory() && temp.getName().startsWith(".audio_temp_"));

        File source = new File(temp, "a.bin");
        // 1536 bytes is exactly 1.5 × 1024, which formatFileSize below renders as "1.5 KB".
        Files.write(source.toPath(), new byte[1536]);
        File copy = new File(temp, "x/y/b.bin");
        assertTrue(UniAppStorageUtils.copyFile(source, copy));
        // Copying a missing source fails, and createDirectory fails when a regular file already
        // occupies the path.
        assertFalse(UniAppStorageUtils.copyFile(new File(temp, "missing"), copy));
        assertFalse(UniAppStorageUtils.createDirectory(copy));
        File moved = new File(temp, "c.bin");
        assertTrue(UniAppStorageUtils.moveFile(copy, moved));
        assertFalse(copy.exists());
        // 3072 = a.bin (1536) + c.bin (1536). The size is summed through the subfolders, and the
        // now-empty x/y folders add nothing.
        assertEquals(3072, UniAppStorageUtils.getFileSize(temp));
        assertEquals("1.5 KB", UniAppStorageUtils.formatFileSize(1536));
        // Values under 1024 stay in bytes.
        assertEquals("1023 B", UniAppStorageUtils.formatFileSize(1023));
        // Deleting an already deleted file still returns true.
        assertTrue(UniAppStorageUtils.deleteFile(moved) && UniAppStorageUtils.deleteFile(moved));

        // 过期且前缀匹配才清理
        File old = new File(temp, "tmp_old");
        Files.write(old.toPath(), new byte[10]);
        // 60 seconds old against a 30,000 ms limit, so only tmp_old is removed, freeing its 10
        // bytes. tmp_new is too new, and a.bin lacks the prefix.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 60_000));
        Files.write(new File(temp, "tmp_new").toPath(), new byte[10]);
        UniAppStorageUtils.CleanupResult result = UniAppStorageUtils.cleanupTempFiles(temp, "tmp_", 30_000);
        assertEquals(1, result.deletedCount);
        assertEquals(10, result.freedSpace);

        // 目录与其中的文件、子目录都计数：a.bin、tmp_new、y、x 和 temp 本身
        assertEquals(5, UniAppStorageUtils.deleteDirectory(temp));
        assertFalse(temp.exists());
        // A directory that no longer exists counts 0 deletions and does not throw.
        assertEquals(0, UniAppStorageUtils.deleteDirectory(temp));
    }

    @Test
    public void scanFileToMediaStoreWithoutContextUsesApplication() {
        // A null Context falls back to the application, and the Robolectric shadow records the
        // requested path.
        UniAppFFmpegUtils.scanFileToMediaStore(null, "/sdcard/Music/LgkjAudio/a.wav", null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Music/LgkjAudio/a.wav"));
    }
}
