/*
 * Robolectric test of how WXPayEntryActivity handles a WeChat response. Each case builds a fresh
 * activity, passes it one response through onResp and checks that the activity finishes. It then
 * reads the string resource id that the activity left in the application's notifyCount field.
 */
package com.lorrelix.homeinn.wxapi

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.app.HomeInnApplication
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {

    private val app = RuntimeEnvironment.getApplication() as HomeInnApplication

    /** The text the pay screen is left to show after WeChat answers with this response. */
    private fun resultOf(resp: BaseResp): Int? {
        // Cleared first so that a value left by an earlier call cannot pass for this response's
        // result; the SendAuth case relies on this to see null.
        app.notifyCount = null
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        entry.onResp(resp)
        assertTrue(entry.isFinishing)
        return app.notifyCount
    }

    private fun payResult(code: Int) = resultOf(PayResp().apply { errCode = code })

    @Test
    fun eachPayResultCodeLeavesItsTextForThePayScreen() {
        assertEquals(R.string.pay_ok_text, payResult(0))
        assertEquals(R.string.pay_cancel_text, payResult(BaseResp.ErrCode.ERR_USER_CANCEL))
        assertEquals(R.string.pay_auth_text, payResult(BaseResp.ErrCode.ERR_AUTH_DENIED))
        assertEquals(R.string.pay_com_text, payResult(BaseResp.ErrCode.ERR_COMM))
        // A code outside the ones above still gets pay_unsup_text.
        assertEquals(R.string.pay_unsup_text, payResult(-99))
        // A response that is not a PayResp leaves notifyCount null, even with a success code.
        assertNull(resultOf(SendAuth.Resp().apply { errCode = 0 }))
    }
}
