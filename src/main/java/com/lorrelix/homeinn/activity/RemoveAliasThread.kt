/*
 * Removes the stored user's code as a push alias of type "homeinns" on a background thread,
 * ignoring the result callback and printing any exception.
 */
package com.lorrelix.homeinn.activity

import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.util.AppPreferences

class RemoveAliasThread(private val agent: PushAgent) : Thread() {

    override fun run() {
        try {
            val userData = AppPreferences.getUserData()
            if (userData != null) {
                agent.deleteAlias(userData.code, "homeinns", UTrack.ICallBack { _, _ -> })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
