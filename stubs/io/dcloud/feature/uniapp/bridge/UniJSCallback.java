/*
 * 替身（stand-in）：uni-app 运行时交给模块方法的 JS 回调。
 * invokeAndKeepAlive 发送中间结果（回调保持有效），invoke 发送最终结果。
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
