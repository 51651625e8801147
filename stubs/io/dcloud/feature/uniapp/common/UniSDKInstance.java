/*
 * 替身（stand-in）：uni-app 页面实例，只保存宿主交给它的 Context（页面的 Activity）。
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
