/*
 * Declares no members, so all WeChat callback handling is inherited from AbsWXCallbackActivity.
 */
package cn.cymetra.longgeai.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
