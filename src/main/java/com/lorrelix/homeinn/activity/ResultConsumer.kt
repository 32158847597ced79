package com.lorrelix.homeinn.activity

/**
 * Passes the received string on to OrderSubmitActivity.submitOrderWithCode.
 */
internal class ResultConsumer(private val activity: OrderSubmitActivity) : (String) -> Unit {
    override fun invoke(result: String) {
        // The received string is passed unchanged as the code for the order submission.
        activity.submitOrder(result)
    }
}
