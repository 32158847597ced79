package com.lorrelix.homeinn.activity

/**
 * Speed dialog confirmation: flips the speed-up state on the adapter,
 * notifies the price change and refreshes the list.
 */
internal class SpeedToggleAction(private val activity: OrderSubmitActivity, private val value: Boolean) : () -> Unit {
    override fun invoke() {
        val adapter = activity.adapter
        // Stores the opposite of the state shown in the dialog.
        adapter.speedEnabled = !value
        // The price callback runs before the list redraws with the new state.
        adapter.onPriceChanged.invoke()
        adapter.notifyDataSetChanged()
    }
}
