package com.cyrerio.aigc.modules;

import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.cyrerio.aigc.utils.UniAppCallbackUtils;
import com.cyrerio.aigc.utils.UniAppPathUtils;
import com.cyrerio.aigc.utils.UniAppStorageUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AIGC视频处理模块
 * 提供视频AIGC标签检测和处理功能
 */
public class AIGCProcessorModule extends UniModule {

    private static final String TAG = "AIGCProcessorModule";

    // 常量定义
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * 将 Android content:// URI 转换为真实文件路径
     * @param uriString URI 字符串
     * @return 真实文件路径
     */
    private String getRealPathFromURI(String uriString) {
        // 使用工具类获取 Context
        return UniAppPathUtils.getRealPathFromURI(uriString, UniAppStorageUtils.getContextSafely(this));
    }

    /**
     * 检测AIGC标签
     */
    @UniJSMethod(uiThread = false)
    public void detectAIGC(JSONObject options, UniJSCallback callback) {
        String filePath = options.getString("filePath");

        // A missing or empty path is answered at once with success false, before any path
        // conversion, file access or FFprobe run.
        if (filePath == null || filePath.isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("errorMessage", "请选择要检测的视频文件");
            callback.invoke(result);
            return;
        }

        // Everything after the argument check sits inside this try, so any exception becomes a
        // success false result carrying the exception message. That includes output that fastjson
        // cannot parse as a JSON object.
        try {
            Log.d(TAG, "原始路径: " + filePath);

            // 转换 content:// URI 为真实路径
            filePath = getRealPathFromURI(filePath);

            Log.d(TAG, "转换后路径: " + filePath);

            // 检查文件是否存在
            File inputFile = new File(filePath);
            // The existence check runs on the converted path, so a URI that did not resolve to an
            // existing file ends here rather than in FFprobe.
            if (!inputFile.exists()) {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("errorMessage", "视频文件不存在,请重新选择");
                callback.invoke(result);
                return;
            }

            Log.d(TAG, "开始检测AIGC标签，文件: " + filePath);
            Log.d(TAG, "文件大小: " + inputFile.length() + " 字节");

            // 构建FFprobe命令 - 只获取format信息，使用json格式输出
            String command = String.format(
                "-v error -print_format json -show_format \"%s\"",
                filePath
            );

            // The formatted string is only written to the log. The probe below receives the path
            // as its own array element, so spaces in the path need no quoting.
            Log.d(TAG, "执行FFprobe命令: " + command);

            // 同步执行（在后台线程中），路径作为单独参数传入
            FFprobeSession session = FFprobeKit.executeWithArguments(new String[]{
                "-v", "error", "-print_format", "json", "-show_format", filePath
            });

            // 构建返回结果
            JSONObject result = new JSONObject();
            // The output is parsed only when FFprobe returns a success code. Otherwise its
            // captured output text is appended to the error message returned to the script.
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                // 获取FFprobe输出
                String output = session.getOutput();
                Log.d(TAG, "FFprobe输出长度: " + (output != null ? output.length() : 0));

                // FFprobe 返回 JSON 格式，解析格式信息
                if (output == null || output.isEmpty()) {
                    result.put("success", false);
                    result.put("errorMessage", "检测失败,请重试");
                    callback.invoke(result);
                    return;
                }

                // 解析 JSON 输出
                boolean hasAIGC = false;
                JSONObject aigcData = null;
                // The lookup walks root, then format, then tags. If any level is absent, hasAIGC
                // stays false and aigcData stays null, and the result still has success true. For
                // example, {"format":{"tags":{"aigc":"{\"k\":1}"}}} yields hasAIGC true and
                // aigcData {"k":1}.
                JSONObject root = JSONObject.parseObject(output);

                if (root.containsKey("format")) {
                    JSONObject format = root.getJSONObject("format");
                    if (format.containsKey("tags")) {
                        JSONObject tags = format.getJSONObject("tags");
                        // 在 tags 中查找大写或小写的 AIGC 标签
                        String aigcTag = null;
                        // The uppercase key wins when both spellings are present. Keys are matched
                        // exactly, so another casing such as "Aigc" is not found.
                        if (tags.containsKey("AIGC")) {
                            aigcTag = tags.getString("AIGC");
                        } else if (tags.containsKey("aigc")) {
                            aigcTag = tags.getString("aigc");
                        }

                        // A value that is blank after trimming counts as no tag here. A non-blank
                        // value that fails to parse as a JSON object is only logged, so hasAIGC
                        // becomes true while aigcData stays null.
                        if (aigcTag != null && !aigcTag.trim().isEmpty()) {
                            try {
                                aigcData = JSONObject.parseObject(aigcTag);
                            } catch (Exception e) {
                                Log.w(TAG, "解析AIGC数据失败: " + e.getMessage());
                            }
                            hasAIGC = true;
                        }
                    }
                }

                result.put("success", true);
                result.put("hasAIGC", hasAIGC);
                result.put("aigcData", aigcData);
                Log.d(TAG, "AIGC检测完成: " + (hasAIGC ? "检测到AIGC标签" : "未检测到AIGC标签"));
            } else {
                // FFprobe命令执行失败
                String output = session.getOutput();
                Log.e(TAG, "FFprobe执行失败，返回码: " + session.getReturnCode());
                Log.e(TAG, "错误输出: " + output);
                result.put("success", false);
                result.put("errorMessage", "检测失败: " + output);
            }

            // Both the success and the FFprobe-failure branches reach this single invoke, so the
            // script receives exactly one result per call.
            callback.invoke(result);
        } catch (Exception e) {
            Log.e(TAG, "检测AIGC失败", e);
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("errorMessage", "检测出错: " + e.getMessage());
            callback.invoke(result);
        }
    }

    /**
     * 处理视频（检测并移除AIGC标签）
     * 检测到AIGC标签则全部移除所有元数据
     */
    @UniJSMethod(uiThread = false)
    public void processVideo(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "");
        Log.d(TAG, "╔═══════════════════════════════════════════════════════════════════╗");
        Log.d(TAG, "║              开始处理视频 - processVideo                       ║");
        Log.d(TAG, "╚═══════════════════════════════════════════════════════════════════╝");

        String filePath = options.getString("filePath");
        Log.d(TAG, "步骤1: 获取输入参数");
        Log.d(TAG, "  原始filePath: " + filePath);

        // An empty path fails through sendCallback, so the script still gets the "complete" shape
        // with hadAIGC false.
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "✗ filePath为空，返回错误");
            sendCallback(callback, false, false, null, null, "请选择要处理的视频文件");
            return;
        }

        try {
            // 转换 content:// URI 为真实路径
            Log.d(TAG, "步骤2: URI转换");
            // The same conversion as in detectAIGC runs here, and the converted path is used for
            // both detection and as FFmpeg input.
            filePath = getRealPathFromURI(filePath);
            Log.d(TAG, "  ✓ URI转换完成，最终路径: " + filePath);

            // 检查文件是否存在
            Log.d(TAG, "步骤3: 检查文件是否存在");
            File inputFile = new File(filePath);
            boolean fileExists = inputFile.exists();
            Log.d(TAG, "  文件路径: " + filePath);
            Log.d(TAG, "  文件存在: " + fileExists);
            if (!fileExists) {
                Log.e(TAG, "  ✗ 文件不存在！返回错误");
                sendCallback(callback, false, false, null, null, "视频文件不存在,请重新选择");
                return;
            }
            long inputLength = inputFile.length();
            // Integer division truncates the logged megabytes: 3,000,000 bytes gives 3,000,000 /
            // 1024 = 2929, then 2929 / 1024 = 2, logged as 2 MB.
            Log.d(TAG, "  文件大小: " + inputLength + " bytes (" + (inputLength / 1024 / 1024) + " MB)");
            Log.d(TAG, "  ✓ 文件检查通过");

            // ========== 进度：开始检测 ==========
            UniAppCallbackUtils.sendProgress(callback, "正在检测AI标签...", 10);

            // 步骤1: 检测AIGC标签
            Log.d(TAG, "步骤1: 开始检测AIGC标签");
            // The result is three-valued, and null (probe or parse failure) is reported as an
            // error rather than as "no tag". detectAIGCSync only checks that the key exists, so an
            // AIGC tag with a blank value counts as present here, unlike in detectAIGC.
            Boolean hasAigc = detectAIGCSync(filePath);
            Log.d(TAG, "步骤1完成: AIGC检测结果 = " + (hasAigc == null ? "检测失败" : hasAigc ? "有AIGC标签" : "无AIGC标签"));

            if (hasAigc == null) {
                sendCallback(callback, false, false, null, null, "检测失败,请重试");
                return;
            }

            // With no tag, processing stops with success true, hadAIGC false and no output path,
            // and no file is written.
            if (!hasAigc) {
                // 没有AIGC标签，无需处理
                Log.d(TAG, "未检测到AI标签,跳过处理");
                UniAppCallbackUtils.sendProgress(callback, "检测完成", 100);
                sendCallback(callback, true, false, null, null, null);
                Log.d(TAG, "========== 检测完成(无需处理) ==========");
                return;
            }

            // ========== 进度：生成输出路径 ==========
            UniAppCallbackUtils.sendProgress(callback, "准备保存路径...", 30);

            // 步骤2: 生成输出路径
            Log.d(TAG, "步骤2: 生成输出路径");
            // The file name has one-second resolution, so two runs within the same second get the
            // same path.
            String outputPath = generateOutputPath();
            Log.d(TAG, "步骤2完成: 输出路径 = " + outputPath);

            // ========== 进度：开始移除元数据 ==========
            UniAppCallbackUtils.sendProgress(callback, "正在移除AI标签...", 40);

            // 步骤3: 移除所有元数据
            Log.d(TAG, "步骤3: 开始移除元数据");
            // The callback is passed in so removeAllMetadata can report its own 50 percent step
            // between the 40 and 80 updates sent here.
            boolean success = removeAllMetadata(filePath, outputPath, callback);
            Log.d(TAG, "步骤3完成: 处理结果 = " + (success ? "成功" : "失败"));

            if (success) {
                File outputFile = new File(outputPath);
                // The size is read again here rather than returned by removeAllMetadata, which
                // already checked that the file is non-empty.
                long outputSize = outputFile.length();
                Log.d(TAG, "输出文件大小: " + outputSize + " 字节");

                // ========== 进度：验证输出 ==========
                UniAppCallbackUtils.sendProgress(callback, "正在验证处理结果...", 80);

                // 验证：检测输出文件是否还有AIGC
                Log.d(TAG, "步骤4: 验证处理结果");
                // The re-probe of the output is only logged. The final callback below reports
                // success whether it returns false, true or null.
                Boolean stillHasAigc = detectAIGCSync(outputPath);
                Log.d(TAG, "AIGC标签移除验证: " + (Boolean.FALSE.equals(stillHasAigc) ? "成功" : "失败"));

                // ========== 进度：完成 ==========
                UniAppCallbackUtils.sendProgress(callback, "处理完成", 100);
                // outputSize is autoboxed into the Long parameter, and the path returned is the
                // absolute path built by generateOutputPath.
                sendCallback(callback, true, true, outputPath, outputSize, null);

                Log.d(TAG, "========== 视频处理成功 ==========");
            } else {
                Log.e(TAG, "========== 视频处理失败 ==========");
                // hadAIGC is true here because this branch is only reached after a tag was
                // detected.
                sendCallback(callback, false, true, null, null, "视频处理失败,请稍后重试");
            }
        } catch (Exception e) {
            Log.e(TAG, "========== 处理视频异常 ==========", e);
            // An exception reports hadAIGC false even if detection had already found a tag before
            // the failure.
            sendCallback(callback, false, false, null, null, "处理出错: " + e.getMessage());
        }
    }

    /**
     * 同步检测AIGC标签（内部方法）
     * @return 有标签为true，无标签为false，探测或解析失败为null
     */
    private Boolean detectAIGCSync(String filePath) {
        try {
            Log.d(TAG, ">>> detectAIGCSync 开始");
            Log.d(TAG, "    文件路径: " + filePath);

            File inputFile = new File(filePath);
            // A missing file returns null, the same signal as a probe failure, so the caller
            // treats it as "detection failed".
            if (!inputFile.exists()) {
                Log.e(TAG, "    文件不存在!");
                return null;
            }
            Log.d(TAG, "    文件存在，大小: " + inputFile.length());

            String command = String.format(
                "-v error -print_format json -show_format \"%s\"",
                filePath
            );
            Log.d(TAG, "    FFprobe命令: " + command);

            Log.d(TAG, "    开始执行FFprobe...");
            long startTime = System.currentTimeMillis();
            // executeWithArguments blocks until FFprobe finishes, which is why both script methods
            // are declared with uiThread false. The timing around it is used only for logging.
            FFprobeSession session = FFprobeKit.executeWithArguments(new String[]{
                "-v", "error", "-print_format", "json", "-show_format", filePath
            });
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;

            Log.d(TAG, "    FFprobe执行完成，耗时: " + duration + "ms");
            Log.d(TAG, "    返回码: " + session.getReturnCode());
            Log.d(TAG, "    会话状态: " + session.getState());

            if (ReturnCode.isSuccess(session.getReturnCode())) {
                String output = session.getOutput();
                if (output == null || output.isEmpty()) {
                    Log.e(TAG, "    FFprobe输出为空!");
                    return null;
                }

                Log.d(TAG, "    输出长度: " + output.length());
                // Only the first 200 characters are logged for long output, so the full JSON is
                // not written to the log.
                if (output.length() > 200) {
                    Log.d(TAG, "    输出预览: " + output.substring(0, 200) + "...");
                } else {
                    Log.d(TAG, "    完整输出: " + output);
                }

                // 解析JSON检查AIGC标签
                try {
                    JSONObject root = JSONObject.parseObject(output);
                    if (root.containsKey("format")) {
                        JSONObject format = root.getJSONObject("format");
                        if (format.containsKey("tags")) {
                            JSONObject tags = format.getJSONObject("tags");
                            // Presence of either spelling is enough, and the tag's value is never
                            // read or validated in this method.
                            boolean hasAIGC = tags.containsKey("AIGC") || tags.containsKey("aigc");
                            if (hasAIGC) {
                                Log.d(TAG, "    ✓ 检测到AIGC标签");
                                Log.d(TAG, "<<< detectAIGCSync 结束 (有标签)");
                                return true;
                            }
                        }
                    }
                    Log.d(TAG, "    ✗ 未检测到AIGC标签");
                } catch (Exception e) {
                    Log.e(TAG, "    解析JSON失败: " + e.getMessage());
                    // A parse failure returns null rather than false, so malformed probe output is
                    // not mistaken for a file without a tag.
                    return null;
                }
            } else {
                Log.e(TAG, "    FFprobe执行失败");
                Log.e(TAG, "    错误输出: " + session.getOutput());
                Log.e(TAG, "    失败信息: " + session.getFailStackTrace());
                return null;
            }

            Log.d(TAG, "<<< detectAIGCSync 结束 (无标签)");
            // False is returned only when FFprobe succeeded, its JSON parsed, and no AIGC key was
            // found in format.tags.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "    检测AIGC异常", e);
            Log.d(TAG, "<<< detectAIGCSync 异常结束");
            return null;
        }
    }

    /**
     * 移除所有元数据（内部方法）
     */
    private boolean removeAllMetadata(String inputPath, String outputPath, UniJSCallback callback) {
        try {
            Log.d(TAG, ">>> removeAllMetadata 开始");
            Log.d(TAG, "    输入: " + inputPath);
            Log.d(TAG, "    输出: " + outputPath);

            File inputFile = new File(inputPath);
            // The input size is read before FFmpeg runs and is used only for the size comparison
            // logged afterwards.
            long inputSize = inputFile.length();
            Log.d(TAG, "    输入文件大小: " + inputSize + " 字节 (" + (inputSize / 1024.0) + " KB)");

            // 构建FFmpeg命令
            // -c copy: 直接复制所有流，不重新编码
            // -map_metadata -1: 移除所有元数据
            // -y: 覆盖输出文件
            String command = String.format(
                "-i \"%s\" -c copy -map_metadata -1 \"%s\" -y",
                inputPath, outputPath
            );

            Log.d(TAG, "    FFmpeg命令: " + command);
            Log.d(TAG, "    开始执行FFmpeg...");

            // ========== 进度：保存中 ==========
            UniAppCallbackUtils.sendProgress(callback, "正在保存视频...", 50);

            long startTime = System.currentTimeMillis();
            // -c copy copies every stream without re-encoding, and -map_metadata -1 stops metadata
            // being mapped from the input. The output is therefore the same media with the
            // container tags dropped.
            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                "-i", inputPath, "-c", "copy", "-map_metadata", "-1", outputPath, "-y"
            });
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;

            Log.d(TAG, "    FFmpeg执行完成，耗时: " + duration + "ms");
            Log.d(TAG, "    返回码: " + session.getReturnCode());

            if (ReturnCode.isSuccess(session.getReturnCode())) {
                File outputFile = new File(outputPath);
                // A success return code alone is not enough: the output must also exist and be
                // non-empty before true is returned.
                if (outputFile.exists() && outputFile.length() > 0) {
                    long outputSize = outputFile.length();
                    Log.d(TAG, "    ✓ 处理成功");
                    Log.d(TAG, "    输出文件大小: " + outputSize + " 字节 (" + (outputSize / 1024.0) + " KB)");
                    Log.d(TAG, "    大小变化: " + (outputSize - inputSize) + " 字节 (" + String.format("%.2f", ((outputSize - inputSize) * 100.0 / inputSize)) + "%)");

                    // 检查文件大小变化是否在5%以内
                    double sizeChangePercent = ((outputSize - inputSize) * 100.0 / inputSize);
                    if (Math.abs(sizeChangePercent) > 5.0) {
                        Log.w(TAG, "    ⚠️ 警告: 文件大小变化超过5%!");
                    }

                    Log.d(TAG, "<<< removeAllMetadata 结束 (成功)");
                    return true;
                } else {
                    Log.e(TAG, "    ✗ 输出文件无效");
                    if (!outputFile.exists()) {
                        Log.e(TAG, "    文件不存在");
                    } else {
                        Log.e(TAG, "    文件大小为0");
                    }
                    Log.d(TAG, "<<< removeAllMetadata 结束 (失败)");
                    return false;
                }
            } else {
                Log.e(TAG, "    ✗ FFmpeg处理失败");
                Log.e(TAG, "    错误输出: " + session.getOutput());
                Log.e(TAG, "    失败信息: " + session.getFailStackTrace());
                Log.d(TAG, "<<< removeAllMetadata 结束 (失败)");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "    移除元数据异常", e);
            Log.d(TAG, "<<< removeAllMetadata 异常结束");
            // Any exception, including one thrown while building or running the FFmpeg session, is
            // reported as false, and processVideo then sends its generic failure result.
            return false;
        }
    }

    /**
     * 生成输出路径（内部方法）
     */
    private String generateOutputPath() {
        // 生成文件名：VIDEO_LGAISJ_{yyyyMMdd}_{HHmmss}.mp4
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The pattern yields eight date digits, an underscore and six time digits in local time,
        // formatted with the device's default locale.
        String timestamp = sdf.format(new Date());
        String fileName = "VIDEO_LGAISJ_" + timestamp + ".mp4";

        // 保存到系统相册目录
        File dcimDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM
        );

        // The subfolder under DCIM is created on demand. The mkdirs result is only logged, so a
        // directory that cannot be created shows up later as an FFmpeg failure.
        File outputDir = new File(dcimDir, "LgkjVideo");
        if (!outputDir.exists()) {
            boolean created = outputDir.mkdirs();
            Log.d(TAG, "创建输出目录: " + outputDir.getAbsolutePath() + ", 结果: " + created);
        }

        // Only a path is built here; no file is created, and FFmpeg later writes to this location.
        return new File(outputDir, fileName).getAbsolutePath();
    }

    /**
     * 发送最终回调（内部方法）
     */
    private void sendCallback(UniJSCallback callback,
                              boolean success,
                              boolean hadAIGC,
                              String outputPath,
                              Long fileSize,
                              String errorMessage) {
        // With a null callback nothing is sent and nothing is logged.
        if (callback != null) {
            JSONObject result = new JSONObject();
            // Every key is always present, with null for values that do not apply, and "type" is
            // set to "complete" so the final result can be told apart from the progress updates
            // sent on the same callback.
            result.put("type", "complete");
            result.put("success", success);
            result.put("hadAIGC", hadAIGC);
            result.put("outputPath", outputPath);
            result.put("fileSize", fileSize);
            result.put("errorMessage", errorMessage);

            callback.invoke(result);

            Log.d(TAG, "最终回调: success=" + success + ", hadAIGC=" + hadAIGC);
            if (errorMessage != null) {
                Log.d(TAG, "错误信息: " + errorMessage);
            }
        }
    }
}
