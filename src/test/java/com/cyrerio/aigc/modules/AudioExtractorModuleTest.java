/*
 * Drives AudioExtractorModule through UniHostExample on FFmpeg-generated media. Checked behaviour:
 * per-track extraction into Music/LgkjAudio with progress that never decreases; output-format
 * selection; merging a recording onto a video in DCIM/LgkjVideo; copying a recording byte for
 * byte; and age-based cleanup of ".audio_temp_" folders in the app's files directory. Most checks
 * read the last payload, which is the final result.
 */
package com.cyrerio.aigc.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyrerio.aigc.MediaFiles;
import com.cyrerio.aigc.UniHostExample;
import com.cyrerio.aigc.utils.UniAppFFmpegUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioExtractorModuleTest {
    private static final String MODULE = AudioExtractorModule.class.getName();

    /**
     * The final payload comes after any progress payloads, so only the last one is returned.
     */
    private static JSONObject call(String method, String json) throws Exception {
        List<JSONObject> payloads = UniHostExample.call(MODULE, method, JSONObject.parseObject(json));
        return payloads.get(payloads.size() - 1);
    }

    private static JSONObject option(String key, String value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    private static void assertSavedIn(String folder, String prefix, String ext, String path) {
        File file = new File(path);
        // The folder is checked as the last two path components. For example,
        // ".../Music/LgkjAudio/AUDIO_Track1_x.wav" yields "Music/LgkjAudio". The path is the
        // failure message.
        assertTrue(path, file.isFile() && file.getName().startsWith(prefix) && file.getName().endsWith(ext));
        assertEquals(folder, file.getParentFile().getParentFile().getName() + "/" + file.getParentFile().getName());
    }

    @Test
    public void extractAudioTracksSavesEveryTrackAsWav() throws Exception {
        List<JSONObject> payloads = UniHostExample.call(MODULE, "extractAudioTracks", option("videoPath", MediaFiles.video("two.mp4", 2, null, null)));
        JSONObject result = payloads.get(payloads.size() - 1);
        // 进度只增不减
        for (int i = 1; i < payloads.size() - 1; i++) {
            assertTrue(payloads.toString(), payloads.get(i).getIntValue("progress") >= payloads.get(i - 1).getIntValue("progress"));
        }
        assertTrue(result.getBooleanValue("success"));
        assertEquals(2, result.getIntValue("count"));
        JSONArray tracks = result.getJSONArray("tracks");
        for (int i = 0; i < 2; i++) {
            JSONObject track = tracks.getJSONObject(i);
            // Track numbering is 1-based: i = 0 expects the name prefix "AUDIO_Track1_" and index
            // 1.
            assertSavedIn("Music/LgkjAudio", "AUDIO_Track" + (i + 1) + "_", ".wav", track.getString("path"));
            assertEquals("pcm_s16le", track.getString("codec"));
            assertEquals(i + 1, track.getIntValue("index"));
            assertEquals(new File(track.getString("path")).length(), track.getLongValue("size"));
            // The source tones last 1 second, so each extracted track must report 1.0 ± 0.1
            // seconds.
            assertEquals(1.0, track.getDoubleValue("duration"), 0.1);
        }
        // 两个音轨分别是 440Hz 和 880Hz，提取结果不应相同
        assertFalse(Arrays.equals(Files.readAllBytes(new File(tracks.getJSONObject(0).getString("path")).toPath()),
            Files.readAllBytes(new File(tracks.getJSONObject(1).getString("path")).toPath())));
    }

    @Test
    public void extractAudioTracksOutputFormats() throws Exception {
        String video = MediaFiles.video("one.mp4", 1, null, null);
        // Each row holds the requested format, the expected extension and the expected codec.
        // "MP3" shows the match is case-insensitive, and "ogg" falls back to WAV with pcm_s16le.
        String[][] cases = {{"MP3", ".mp3", "mp3"}, {"flac", ".flac", "flac"}, {"ogg", ".wav", "pcm_s16le"}};
        for (String[] c : cases) {
            JSONObject options = option("videoPath", video);
            options.put("outputFormat", c[0]);
            JSONObject track = call("extractAudioTracks", options.toJSONString()).getJSONArray("tracks").getJSONObject(0);
            assertSavedIn("Music/LgkjAudio", "AUDIO_Track1_", c[1], track.getString("path"));
            assertEquals(c[2], track.getString("codec"));
        }
    }

    @Test
    public void extractAudioTracksWithoutAudioOrInput() throws Exception {
        JSONObject none = call("extractAudioTracks", option("videoPath", MediaFiles.video("mute.mp4", 0, null, null)).toJSONString());
        // A silent video is still a success, with zero tracks. Only empty or missing input fails.
        assertTrue(none.getBooleanValue("success"));
        assertEquals(0, none.getIntValue("count"));
        assertFalse(call("extractAudioTracks", "{\"videoPath\":\"\"}").getBooleanValue("success"));
        assertFalse(call("extractAudioTracks", "{\"videoPath\":\"/nonexistent.mp4\"}").getBooleanValue("success"));
    }

    @Test
    public void mergeAudioToVideoPutsGivenAudioOnVideo() throws Exception {
        JSONObject options = option("videoPath", MediaFiles.video("one.mp4", 1, null, null));
        options.put("audioPath", MediaFiles.recording("rec.wav"));
        JSONObject result = call("mergeAudioToVideo", options.toJSONString());
        assertTrue(result.getBooleanValue("success"));
        String output = result.getString("outputPath");
        assertSavedIn("DCIM/LgkjVideo", "VIDEO_Merged_", ".mp4", output);
        // 私有目录中的合成文件在存入相册后删除
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.startsWith("VIDEO_Merged_")).length);
        JSONArray streams = MediaFiles.probe(output).getJSONArray("streams");
        // Replacement leaves exactly two streams: video first, then AAC audio. The 22050 Hz rate
        // proves the audio came from the recording and not from the video's own tone.
        assertEquals(2, streams.size());
        assertEquals("video", streams.getJSONObject(0).getString("codec_type"));
        assertEquals("aac", streams.getJSONObject(1).getString("codec_name"));
        assertEquals("22050", streams.getJSONObject(1).getString("sample_rate"));

        // 不替换原声时保留视频原有音轨
        String kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kept.mp4").getPath();
        // The util is called directly with replaceOriginalAudio false, so the result holds video,
        // the original track and the recording: three streams.
        assertTrue(UniAppFFmpegUtils.mergeAudioVideo(options.getString("videoPath"), options.getString("audioPath"), kept, false));
        assertEquals(3, MediaFiles.probe(kept).getJSONArray("streams").size());

        // An empty audioPath must fail through the module before any FFmpeg merge runs.
        options.put("audioPath", "");
        assertFalse(call("mergeAudioToVideo", options.toJSONString()).getBooleanValue("success"));
    }

    @Test
    public void saveRecordingToMusicCopiesBytes() throws Exception {
        String recording = MediaFiles.recording("rec.wav");
        JSONObject result = call("saveRecordingToMusic", option("filePath", recording).toJSONString());
        assertTrue(result.getBooleanValue("success"));
        assertSavedIn("Music/LgkjAudio", "RECORDING_", ".wav", result.getString("path"));
        // Byte equality shows the recording is copied, not transcoded.
        assertArrayEquals(Files.readAllBytes(new File(recording).toPath()),
            Files.readAllBytes(new File(result.getString("path")).toPath()));
        assertFalse(call("saveRecordingToMusic", "{\"filePath\":\"/nonexistent.wav\"}").getBooleanValue("success"));
    }

    @Test
    public void cleanTempAudioFilesDeletesOnlyExpiredFolders() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        long now = System.currentTimeMillis();
        // The folders are 2 hours old, 45 minutes old and fresh, plus a 2-hour-old folder named
        // without the ".audio_temp_" prefix, which must never be touched.
        File old = tempDir(filesDir, ".audio_temp_1", now - 2 * 60 * 60 * 1000);
        File middle = tempDir(filesDir, ".audio_temp_2", now - 45 * 60 * 1000);
        File fresh = tempDir(filesDir, ".audio_temp_3", now);
        File other = tempDir(filesDir, "keep_1", now - 2 * 60 * 60 * 1000);

        JSONObject byDefault = call("cleanTempAudioFiles", "{}");
        // totalDirs 3 shows that only prefixed folders are counted. Deleting only the 2-hour
        // folder puts the default age limit between 45 and 120 minutes. freedBytes 100 shows that
        // the nested sub/a.wav is included in the size.
        assertEquals(3, byDefault.getIntValue("totalDirs"));
        assertEquals(1, byDefault.getIntValue("deletedDirs"));
        assertEquals(100, byDefault.getLongValue("freedBytes"));
        assertFalse(old.exists());
        assertTrue(middle.exists());

        // A 30-minute limit now catches the 45-minute folder. The fresh folder is too new, and
        // "keep_1" is excluded by its name.
        JSONObject halfHour = call("cleanTempAudioFiles", "{\"maxAgeMinutes\":30}");
        assertEquals(1, halfHour.getIntValue("deletedDirs"));
        assertFalse(middle.exists());
        assertTrue(fresh.exists() && other.exists());
    }

    private static File tempDir(File parent, String name, long modified) throws Exception {
        File dir = new File(parent, name);
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdirs());
        Files.write(new File(sub, "a.wav").toPath(), new byte[100]);
        // The timestamp is set last, because creating the sub folder updates the parent's
        // modification time and would undo an earlier setting.
        assertTrue(dir.setLastModified(modified));
        return dir;
    }
}
