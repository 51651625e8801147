/*
 * 替代实现（replacement）：程序的退出码，0 为成功。
 */
package com.arthenica.ffmpegkit;

/**
 * Lacks ffmpeg-kit's getValue(), isCancel() and SUCCESS/CANCEL constants.
 */
public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
