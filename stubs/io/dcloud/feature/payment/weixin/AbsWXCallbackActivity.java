/*
 * 替身（stand-in）：微信登录/分享回调的基类 Activity。微信服务在此不可用，
 * 收到回调后不做处理，立即结束。
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
