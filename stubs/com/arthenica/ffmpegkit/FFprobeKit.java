/*
 * 替代实现（replacement）：同步执行 Debian 的 ffprobe 程序，参数原样传入。
 */
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession executeWithArguments(String[] arguments) {
        // Finds ffprobe on PATH, not in FFmpegKit's bundled native library.
        return new FFprobeSession(arguments);
    }
}
