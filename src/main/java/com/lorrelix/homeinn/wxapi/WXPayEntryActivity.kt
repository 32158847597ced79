/*
 * Receives WeChat Pay results: onCreate builds the WeChat API from the WECHAT_KEY meta-data and
 * passes it the launching intent, and onNewIntent does the same for any later intent. The API then
 * calls back onResp, which, for pay responses only, maps the result code to a message string
 * resource, stores it in the application's notifyCount, and closes the activity.
 */
package com.lorrelix.homeinn.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.app.HomeInnApplication
import com.lorrelix.homeinn.util.HotelUtils

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set only in onCreate; onNewIntent dereferences it with !!, so it relies on onCreate having
     * run first.
     */
    private var wxApi: IWXAPI? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, HotelUtils.getMetaData(this, "WECHAT_KEY"))
        wxApi!!.handleIntent(intent, this)
    }

    @Instrumented
    override fun onNewIntent(intent: Intent) {
        VdsAgent.onNewIntent(this, intent)
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the
        // launching intent.
        setIntent(intent)
        wxApi!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // A code of 0 means payment succeeded. Each listed error gets its own string, and any
            // unlisted code gets the same unsupported text as ERR_UNSUPPORT.
            if (resp.errCode == 0) {
                // 微信支付成功
                (application as HomeInnApplication).notifyCount = R.string.pay_ok_text
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                // 授权失败
                (application as HomeInnApplication).notifyCount = R.string.pay_auth_text
            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                // 普通错误
                (application as HomeInnApplication).notifyCount = R.string.pay_com_text
            } else if (resp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
                // 发送失败
                (application as HomeInnApplication).notifyCount = R.string.pay_send_text
            } else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                // 不支持错误
                (application as HomeInnApplication).notifyCount = R.string.pay_unsup_text
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // 用户取消
                (application as HomeInnApplication).notifyCount = R.string.pay_cancel_text
            } else {
                (application as HomeInnApplication).notifyCount = R.string.pay_unsup_text
            }
        }
        // Closes after every response, including non-pay ones, which leave notifyCount unchanged.
        finish()
    }
}
