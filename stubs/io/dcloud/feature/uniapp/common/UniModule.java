/*
 * 替身（stand-in）：uni-app 原生模块的基类。宿主创建模块后把所在页面的实例放入
 * mUniSDKInstance，UniAppStorageUtils.getContextSafely 通过反射读取该字段。
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
