/*
 * Acts as a uni-app host, or as WeChat, inside Robolectric. It is both a command-line runnable
 * test driven by system properties and a helper for other tests. A module call builds a blank
 * Activity as the page, instantiates the module by class name, attaches a UniSDKInstance and
 * reflectively invokes a public @UniJSMethod taking (JSONObject, UniJSCallback). Every payload the
 * callback receives is forwarded to a receiver. Activity launches resolve an explicit Intent and
 * run the Activity through its setup lifecycle.
 */
package com.cyrerio.aigc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.alibaba.fastjson.JSONObject;

import cn.cymetra.longgeai.BuildConfig;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 示例：在 Robolectric 下扮演 uni-app 宿主（或微信）。
 * 调用模块方法并打印回调收到的每个结果：
 *   mvn -q test -Dtest=UniHostExample -Dmodule=com.cyrerio.aigc.modules.AIGCProcessorModule
 *       -Dmethod=detectAIGC -Doptions='{"filePath":"/some/video.mp4"}'
 * 按类名启动微信回调 Activity：
 *   mvn -q test -Dtest=UniHostExample -Dactivity=cn.cymetra.longgeai.wxapi.WXPayEntryActivity
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Test
    public void run() throws Exception {
        // The "activity" property takes priority. When it is set, no module call happens even if
        // "module" and "method" are also set.
        String activity = System.getProperty("activity");
        if (activity != null) {
            Intent intent = wxIntent(activity);
            // A null ResolveInfo only prints resolved=false, because startActivity loads the class
            // by name whether or not the manifest declares it.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            Activity started = startActivity(intent);
            System.out.println("resolved=" + (info != null) + " finished=" + started.isFinishing()
                + " resultCode=" + shadowOf(started).getResultCode());
            return;
        }
        // Without an "options" property the method gets an empty JSONObject. A missing "module" or
        // "method" property makes the reflective lookup fail.
        String options = System.getProperty("options", "{}");
        call(System.getProperty("module"), System.getProperty("method"), JSONObject.parseObject(options),
            payload -> System.out.println(JSONObject.toJSONString(payload)));
    }

    /** 微信按应用ID和完整类名构造的 Intent */
    public static Intent wxIntent(String className) {
        return new Intent().setClassName(BuildConfig.APPLICATION_ID, className);
    }

    /** 按 Intent 中的类名启动 Activity */
    public static Activity startActivity(Intent intent) throws Exception {
        // The Intent must carry an explicit component. A class that is not an Activity fails here
        // with ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** 宿主调用：启动页面，创建模块并交给它页面实例，调用 @UniJSMethod 方法，返回收到的全部结果 */
    public static List<JSONObject> call(String moduleClass, String method, JSONObject options) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        // Payloads must be JSONObjects, or the cast throws. The list holds what arrived before the
        // module method returned, and callbacks fired later from other threads still append to the
        // same list.
        call(moduleClass, method, options, payload -> payloads.add((JSONObject) payload));
        return payloads;
    }

    private static void call(String moduleClass, String method, JSONObject options,
                             java.util.function.Consumer<Object> receiver) throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniModule module = (UniModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
        // The page instance is attached before the method runs, so module code that reaches
        // mUniSDKInstance during the call finds the page.
        module.mUniSDKInstance = new UniSDKInstance(page);
        // getMethod only finds public methods with exactly this parameter list. Other signatures
        // throw NoSuchMethodException.
        Method target = module.getClass().getMethod(method, JSONObject.class, UniJSCallback.class);
        if (!target.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalArgumentException(method + " 不是 @UniJSMethod 方法");
        }
        // Both delivery paths go to the same receiver, so progress and final payloads are recorded
        // in arrival order. Exceptions thrown by the module surface wrapped in
        // InvocationTargetException.
        target.invoke(module, options, new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                receiver.accept(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                receiver.accept(data);
            }
        });
    }
}
