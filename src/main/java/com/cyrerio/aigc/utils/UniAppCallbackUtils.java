/*
 * Builds JSON result objects and delivers them to a uni-app JS callback. Progress messages go
 * through invokeAndKeepAlive so the same callback can receive more events. Success, error and
 * complete results go through invoke and carry type "complete". Every sender does nothing on a
 * null callback, and all senders except sendProgress catch and log exceptions from building or
 * invoking. CallbackBuilder collects fields step by step and sends them in one final call.
 */
package com.cyrerio.aigc.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class UniAppCallbackUtils {
    private static final String TAG = "UniAppCallbackUtils";
    
    /**
     * 发送进度回调
     * @param callback UniJSCallback对象
     * @param message 进度消息
     * @param progress 进度百分比（0-100），-1表示无百分比
     */
    public static void sendProgress(UniJSCallback callback, String message, int progress) {
        // A null callback is dropped silently here, without the warning the other senders log.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "progress");
            result.put("message", message);
            result.put("progress", progress);
            // invokeAndKeepAlive keeps the JS callback usable, so any number of progress events
            // can come before the final invoke from a success or error sender.
            callback.invokeAndKeepAlive(result);
            Log.d(TAG, "进度回调: " + progress + "% - " + message);
        }
    }
    
    /**
     * 发送进度回调（不带百分比）
     * @param callback UniJSCallback对象
     * @param message 进度消息
     */
    public static void sendProgress(UniJSCallback callback, String message) {
        // -1 fills the progress field as the marker for a message with no percentage.
        sendProgress(callback, message, -1);
    }
    
    /**
     * 发送成功回调
     * @param callback UniJSCallback对象
     * @param data 返回数据（JSONObject）
     */
    public static void sendSuccess(UniJSCallback callback, JSONObject data) {
        if (callback == null) {
            Log.w(TAG, "⚠️ Callback为null，跳过成功回调");
            return;
        }
        
        try {
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("type", "complete");
            
            if (data != null) {
                // Caller keys are copied after success and type, so a data entry with either name
                // replaces them; for example data {"type":"done"} sends type done.
                for (String key : data.keySet()) {
                    result.put(key, data.get(key));
                }
            }
            
            // invoke is used for the final result; any exception while building or invoking is
            // caught and logged, never thrown to the caller.
            callback.invoke(result);
            Log.d(TAG, "✓ 发送成功回调");
        } catch (Exception e) {
            Log.e(TAG, "❌ 发送成功回调失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送成功回调（简化版）
     * @param callback UniJSCallback对象
     * @param message 消息
     */
    public static void sendSuccess(UniJSCallback callback, String message) {
        // Wraps the text under the message key and reuses the JSONObject overload, so it gets the
        // same null check and merging.
        JSONObject data = new JSONObject();
        data.put("message", message);
        sendSuccess(callback, data);
    }
    
    /**
     * 发送错误回调
     * @param callback UniJSCallback对象
     * @param errorMessage 错误消息
     */
    public static void sendError(UniJSCallback callback, String errorMessage) {
        if (callback == null) {
            Log.w(TAG, "⚠️ Callback为null，跳过错误回调");
            return;
        }
        
        try {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("type", "complete");
            // A null message becomes the default text, so JS always finds an errorMessage string.
            result.put("errorMessage", errorMessage != null ? errorMessage : "未知错误");
            
            callback.invoke(result);
            Log.e(TAG, "❌ 发送错误回调: " + errorMessage);
        } catch (Exception e) {
            Log.e(TAG, "❌ 发送错误回调失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送错误回调（带错误码）
     * @param callback UniJSCallback对象
     * @param errorCode 错误码
     * @param errorMessage 错误消息
     */
    public static void sendError(UniJSCallback callback, String errorCode, String errorMessage) {
        if (callback == null) {
            Log.w(TAG, "⚠️ Callback为null，跳过错误回调");
            return;
        }
        
        try {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("type", "complete");
            // errorCode is stored as given beside the message; the null-message fallback matches
            // the two-argument sendError.
            result.put("errorCode", errorCode);
            result.put("errorMessage", errorMessage != null ? errorMessage : "未知错误");
            
            callback.invoke(result);
            Log.e(TAG, "❌ 发送错误回调 [" + errorCode + "]: " + errorMessage);
        } catch (Exception e) {
            Log.e(TAG, "❌ 发送错误回调失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送错误回调（从异常对象）
     * @param callback UniJSCallback对象
     * @param exception 异常对象
     */
    public static void sendError(UniJSCallback callback, Exception exception) {
        // A null exception gives the default text; an exception whose getMessage is null passes
        // null on, and the overload it calls replaces it, so new Exception() still yields the
        // default errorMessage.
        String errorMessage = exception != null ? exception.getMessage() : "未知异常";
        sendError(callback, errorMessage);
    }
    
    /**
     * 发送完整的成功回调（带所有信息）
     * @param callback UniJSCallback对象
     * @param success 是否成功
     * @param data 返回数据
     */
    public static void sendComplete(UniJSCallback callback, boolean success, JSONObject data) {
        if (callback == null) {
            Log.w(TAG, "⚠️ Callback为null，跳过完整回调");
            return;
        }
        
        try {
            JSONObject result = new JSONObject();
            // Same shape as sendSuccess except that the caller chooses the success flag, and
            // merged data keys can still override it.
            result.put("success", success);
            result.put("type", "complete");
            
            if (data != null) {
                for (String key : data.keySet()) {
                    result.put(key, data.get(key));
                }
            }
            
            callback.invoke(result);
            
            if (success) {
                Log.d(TAG, "✓ 发送完整成功回调");
            } else {
                Log.e(TAG, "❌ 发送完整失败回调");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 发送完整回调失败: " + e.getMessage());
        }
    }
    
    /**
     * 创建回调构建器（流式API）
     */
    public static class CallbackBuilder {
        /**
         * Payload keys collected by put and error; they are merged into the result only when send
         * runs.
         */
        private JSONObject data;
        private boolean success;
        private String type;
        
        /**
         * Defaults give a successful complete result, so create().send(cb) alone sends success
         * true with type complete.
         */
        private CallbackBuilder() {
            this.data = new JSONObject();
            this.success = true;
            this.type = "complete";
        }
        
        public static CallbackBuilder create() {
            return new CallbackBuilder();
        }
        
        public CallbackBuilder success(boolean success) {
            this.success = success;
            return this;
        }
        
        public CallbackBuilder type(String type) {
            this.type = type;
            return this;
        }
        
        public CallbackBuilder put(String key, Object value) {
            this.data.put(key, value);
            return this;
        }
        
        /**
         * Sets failure and the message together; a later success(true) would flip the flag back
         * while leaving errorMessage in place.
         */
        public CallbackBuilder error(String errorMessage) {
            this.success = false;
            this.data.put("errorMessage", errorMessage);
            return this;
        }
        
        /**
         * send neither clears nor resets the builder, so calling it again, or with another
         * callback, delivers the same fields.
         */
        public void send(UniJSCallback callback) {
            if (callback == null) {
                Log.w(TAG, "⚠️ Callback为null，跳过回调");
                return;
            }
            
            try {
                JSONObject result = new JSONObject();
                result.put("success", success);
                // Even when type is set to progress, delivery below uses invoke, not
                // invokeAndKeepAlive.
                result.put("type", type);
                
                // Data keys are copied last, so a key named success or type overrides the
                // builder's own values.
                for (String key : data.keySet()) {
                    result.put(key, data.get(key));
                }
                
                callback.invoke(result);
                Log.d(TAG, (success ? "✓" : "❌") + " 发送回调: " + type);
            } catch (Exception e) {
                Log.e(TAG, "❌ 发送回调失败: " + e.getMessage());
            }
        }
    }
}
