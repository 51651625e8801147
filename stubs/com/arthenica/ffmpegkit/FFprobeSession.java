/*
 * 替代实现（replacement）：一次 ffprobe 执行的结果，见 Session。
 */
package com.arthenica.ffmpegkit;

public class FFprobeSession extends Session {
    FFprobeSession(String[] arguments) {
        super("ffprobe", arguments);
    }
}
