/*
 * 替代实现（replacement）：FFmpegKit 已无仓库提供，这里把参数原样交给 Debian 的
 * ffmpeg / ffprobe 程序执行，并返回其真实退出码和输出（stdout 与 stderr 合并）。
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Session {
    private ReturnCode returnCode;
    private String output;
    private SessionState state = SessionState.CREATED;
    private String failStackTrace;

    /**
     * Runs the program inside the constructor and blocks until it exits, unlike FFmpegKit, whose
     * sessions are executed after construction.
     */
    Session(String program, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(Arrays.asList(arguments));
        try {
            state = SessionState.RUNNING;
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(buffer);
            }
            returnCode = new ReturnCode(process.waitFor());
            output = buffer.toString(StandardCharsets.UTF_8);
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        }
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    public SessionState getState() {
        return state;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
