/*
 * Tests detectAIGC and processVideo of AIGCProcessorModule end to end through UniHostExample,
 * using videos generated by MediaFiles with or without an AIGC container tag. Detection must
 * answer once, match the tag key in either case and parse a JSON value. Processing must write a
 * tag-free copy under DCIM/LgkjVideo, or write nothing when there was no tag. Both methods must
 * end with an error payload on empty, missing or non-media input.
 */
package com.cyrerio.aigc.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cyrerio.aigc.MediaFiles;
import com.cyrerio.aigc.UniHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AIGCProcessorModuleTest {
    private static final String MODULE = AIGCProcessorModule.class.getName();

    private static List<JSONObject> call(String method, String filePath) throws Exception {
        JSONObject options = new JSONObject();
        // Only "filePath" is sent, so every other option takes the module's default.
        options.put("filePath", filePath);
        return UniHostExample.call(MODULE, method, options);
    }

    private static JSONObject detect(String filePath) throws Exception {
        List<JSONObject> payloads = call("detectAIGC", filePath);
        // detectAIGC must answer exactly once, with no progress payloads before its result.
        assertEquals(1, payloads.size());
        return payloads.get(0);
    }

    @Test
    public void detectAIGCReportsTagAndItsJson() throws Exception {
        // The tag value is JSON, so "aigcData" must hold its parsed fields: "Label" comes back as
        // "1".
        JSONObject result = detect(MediaFiles.video("tagged.mp4", 1, "AIGC", "{\"Label\":\"1\",\"ContentProducer\":\"x\"}"));
        assertTrue(result.getBooleanValue("success"));
        assertTrue(result.getBooleanValue("hasAIGC"));
        assertEquals("1", result.getJSONObject("aigcData").getString("Label"));
    }

    @Test
    public void detectAIGCTagCasesAndAbsence() throws Exception {
        JSONObject lower = detect("file://" + MediaFiles.video("lower.mp4", 0, "aigc", "not json"));
        assertTrue(lower.getBooleanValue("hasAIGC"));
        assertNull(lower.get("aigcData"));

        JSONObject plain = detect(MediaFiles.video("plain.mp4", 1, null, null));
        assertTrue(plain.getBooleanValue("success"));
        assertFalse(plain.getBooleanValue("hasAIGC"));
    }

    @Test
    public void errorsAnswerErrorPayload() throws Exception {
        String missing = "/nonexistent/video.mp4";
        for (String method : new String[]{"detectAIGC", "processVideo"}) {
            // The result is taken from the last payload, because processVideo may send progress
            // first. Both the empty and the nonexistent path must yield a non-empty errorMessage.
            for (String path : new String[]{"", missing}) {
                List<JSONObject> payloads = call(method, path);
                JSONObject result = payloads.get(payloads.size() - 1);
                assertFalse(result.getBooleanValue("success"));
                assertTrue(result.getString("errorMessage").length() > 0);
            }
        }
        File notMedia = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(notMedia.toPath(), "text".getBytes());
        // The file exists but is not media, so it exercises the probe failure rather than the
        // missing-file check.
        assertTrue(detect(notMedia.getPath()).getString("errorMessage").startsWith("检测失败"));
        // 探测失败不能当作“无标签”而报告成功
        List<JSONObject> processed = call("processVideo", notMedia.getPath());
        assertFalse(processed.get(processed.size() - 1).getBooleanValue("success"));
    }

    @Test
    public void processVideoRemovesAllMetadata() throws Exception {
        List<JSONObject> payloads = call("processVideo", MediaFiles.video("tagged.mp4", 1, "AIGC", "{\"Label\":\"1\"}"));
        JSONObject result = payloads.get(payloads.size() - 1);
        // The first payload is progress and the last is the result, so the result must not be read
        // from index 0.
        assertEquals("progress", payloads.get(0).getString("type"));
        assertTrue(result.getBooleanValue("success"));
        assertTrue(result.getBooleanValue("hadAIGC"));
        File output = new File(result.getString("outputPath"));
        // The output lands in DCIM/LgkjVideo, and the reported fileSize must equal the size of the
        // written file.
        assertEquals("LgkjVideo", output.getParentFile().getName());
        assertEquals("DCIM", output.getParentFile().getParentFile().getName());
        assertEquals(output.length(), result.getLongValue("fileSize"));
        // Running detection again on the written copy proves the tag was removed.
        assertFalse(detect(output.getPath()).getBooleanValue("hasAIGC"));
    }

    @Test
    public void processVideoWithoutTagWritesNothing() throws Exception {
        List<JSONObject> payloads = call("processVideo", MediaFiles.video("plain.mp4", 1, null, null));
        JSONObject result = payloads.get(payloads.size() - 1);
        assertTrue(result.getBooleanValue("success"));
        assertFalse(result.getBooleanValue("hadAIGC"));
        // With no tag, nothing is written, so outputPath is absent rather than pointing at the
        // input.
        assertNull(result.get("outputPath"));
    }
}
