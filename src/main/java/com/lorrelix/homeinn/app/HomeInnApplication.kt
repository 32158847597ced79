package com.lorrelix.homeinn.app

import android.app.Application
import com.lorrelix.homeinn.util.AppPreferences

class HomeInnApplication : Application() {

    /**
     * The string id of the last WeChat pay result: WXPayEntryActivity sets it and
     * WechatPayActivity shows and clears it.
     */
    var notifyCount: Int? = null

    override fun onCreate() {
        super.onCreate()
        AppPreferences.initOnVersionChange(this)
    }
}
