package com.lorrelix.homeinn.alicredit

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AliCreditReturnTest {

    @Test
    fun theAddressTheCreditStayReturnsToOpensItsResultScreen() {
        // The return_url AliCreditWebActivity gives the credit-stay request, with the outcome.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("homeinns://alicredit?isSuccess=true"))
        // resolveActivity gives null when nothing matches, and the safe calls then make the
        // assertion fail on null.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(back, 0)
        assertEquals("com.lorrelix.homeinn.alicredit.AliCreditActivity", target?.activityInfo?.name)
    }
}
