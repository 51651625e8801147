/*
 * 替身（stand-in）：微信支付结果回调的基类 Activity。支付服务在此不可用，
 * 一律按未支付处理（RESULT_CANCELED）并立即结束。
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
