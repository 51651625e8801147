/*
 * 替代实现（replacement）：同步执行 Debian 的 ffmpeg 程序，参数原样传入。
 */
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession executeWithArguments(String[] arguments) {
        // Finds ffmpeg on PATH, not in FFmpegKit's bundled native library.
        return new FFmpegSession(arguments);
    }
}
