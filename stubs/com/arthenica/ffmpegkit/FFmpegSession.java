/*
 * 替代实现（replacement）：一次 ffmpeg 执行的结果，见 Session。
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession extends Session {
    FFmpegSession(String[] arguments) {
        super("ffmpeg", arguments);
    }
}
