/*
 * 替代实现（replacement）：会话状态，见 Session。
 */
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
