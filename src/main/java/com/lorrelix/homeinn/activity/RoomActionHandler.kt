/*
 * Decides what happens when a room is chosen in HotelRoomActivity, called as a function with the
 * room, its position and index. Nothing happens while the activity is booking, a missing user gets
 * the login alert, and a user with a ctf_code goes straight to onRoomSelected. A user without one
 * sees an ID prompt whose two buttons both store today's day of year, then either continue the
 * selection or open UpdateCtfActivity.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.text.TextUtils
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.RoomInfo
import com.lorrelix.homeinn.util.AppPreferences
import java.util.Calendar

class RoomActionHandler(private val activity: HotelRoomActivity) : (RoomInfo, Int, Int) -> Unit {
    override fun invoke(room: RoomInfo, position: Int, index: Int) {
        if (!activity.booking) {
            if (activity.user != null) {
                val user: MemberInfo = activity.user!!
                if (TextUtils.isEmpty(user.ctf_code)) {
                    // The dialog is built and stored on the activity each time, even when the
                    // daily check below leads straight to the selection.
                    activity.dialog = HomeInnAlertDialog(activity, R.style.AppDialog, R.layout.dialog_ctf)
                            .setTitles(R.string.label_ctf_title)
                            .setContent(R.string.label_ctf_tips)
                            .setFirstButton(R.string.label_ctf_cancel, { v ->
                                MobclickAgent.onEvent(activity, "complete_ctf_later")
                                val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                                AppPreferences.setFirstShow(today)
                                // Choosing later still continues with the room the user picked.
                                activity.onRoomSelected(room, position, index)
                            })
                            .setSecondButton(R.string.label_ctf_ok, { v ->
                                MobclickAgent.onEvent(activity, "complete_ctf_now")
                                val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                                AppPreferences.setFirstShow(today)
                                activity.startActivity(Intent(activity, UpdateCtfActivity::class.java))
                            })
                    // The ID prompt is shown at most once per day
                    val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                    // -1 means no day is stored yet; a stored 45 with today 46 shows the prompt,
                    // while 45 and 45 go straight to the selection.
                    if (AppPreferences.getFirstShow() == -1 || today != AppPreferences.getFirstShow()) {
                        activity.dialog.show()
                    } else {
                        activity.onRoomSelected(room, position, index)
                    }

                } else {
                    activity.onRoomSelected(room, position, index)
                }
            } else {
                activity.loginAlert.show()
            }
        }
    }
}
