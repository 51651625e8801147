/*
 * Declares no members, so all WeChat payment callback handling is inherited from
 * AbsWXPayCallbackActivity.
 */
package cn.cymetra.longgeai.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
