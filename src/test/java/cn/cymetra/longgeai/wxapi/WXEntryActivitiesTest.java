/*
 * Robolectric tests that the two WeChat callback Activities can be resolved from the merged
 * manifest by application ID and class name, are exported, use the translucent theme and finish
 * themselves as soon as they start. The pay entry must also leave a cancelled result.
 */
package cn.cymetra.longgeai.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import cn.cymetra.longgeai.R;
import com.cyrerio.aigc.UniHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {

    /** 按类名解析并启动，检查声明后返回已启动的 Activity */
    private static Activity resolveAndStart(String className) throws Exception {
        Intent intent = UniHostExample.wxIntent(className);
        // resolveActivity returns null for a class the manifest does not declare, so a missing
        // declaration fails here with a NullPointerException before any assertion runs.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(intent, 0).activityInfo;
        assertEquals(className, info.name);
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
        Activity activity = UniHostExample.startActivity(intent);
        // setup() has already run the full create, start and resume sequence, so isFinishing shows
        // that the Activity called finish during that sequence.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void wxEntryActivityResolvesAndFinishes() throws Exception {
        resolveAndStart("cn.cymetra.longgeai.wxapi.WXEntryActivity");
    }

    @Test
    public void wxPayEntryActivityAnswersUnpaid() throws Exception {
        Activity activity = resolveAndStart("cn.cymetra.longgeai.wxapi.WXPayEntryActivity");
        // RESULT_CANCELED is the default result code of an Activity, so this holds whenever the
        // Activity never sets another result before finishing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
