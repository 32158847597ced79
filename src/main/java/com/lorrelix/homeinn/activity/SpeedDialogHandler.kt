/*
 * Fills the activity's shared speed dialog, then shows it with a SpeedToggleAction holding the
 * same state.
 */
package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.R

/**
 * Speed-up toggle callback: shows the speed dialog with the user's speed factor.
 */
internal class SpeedDialogHandler(private val activity: OrderSubmitActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The user must be non-null here, or !! throws; a factor of 1.26 is formatted as "1.3".
        activity.speedDialog
                .title(activity.getString(R.string.label_speed_desp_til))
                .content(activity.getString(R.string.label_speed_desp_cont,
                        String.format("%.1f", activity.adapter.user!!.score_speed_times)))
                .speed(value, SpeedToggleAction(activity, value))
                .show()
    }
}
