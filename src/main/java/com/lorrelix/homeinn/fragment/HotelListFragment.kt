package com.lorrelix.homeinn.fragment

import android.view.View
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.analytics.MobclickAgent

class HotelListFragment {

    private inner class DateChoiceClickListener : View.OnClickListener {
        @Instrumented
        override fun onClick(view: View?) {
            // Reports the tap to both analytics SDKs before the date dialog opens.
            VdsAgent.onClick(this, view)
            MobclickAgent.onEvent(activity, "book_hotel_list_date_choice")
            dateChoiceDialog.show()
        }
    }
}
