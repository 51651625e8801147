/*
 * Plain data holder for the properties of one audio track, with toString listing every field for
 * logging.
 */
package com.cyrerio.aigc.utils;

public class AudioTrackInfo {
    public Integer index;           // 轨道索引
    public String codec;            // 编解码器名称（如 "mp3", "aac", "wav"）
    public Double duration;         // 时长（秒），统一为 Double
    public Integer channels;        // 声道数（如 1=单声道, 2=立体声）
    /**
     * Unlike the boxed fields above, which start as null, sampleRate and bitrate are primitives
     * and read 0 when never set.
     */
    public int sampleRate;       // 采样率（Hz，如 44100, 48000）
    public long bitrate;            // 比特率（bps，可选）

    @Override
    public String toString() {
        return "AudioTrackInfo{" +
                "index=" + index +
                ", codec='" + codec + '\'' +
                ", duration=" + duration +
                ", channels=" + channels +
                ", sampleRate=" + sampleRate +
                ", bitrate=" + bitrate +
                '}';
    }
}
