package com.lorrelix.homeinn.activity

/**
 * Credit toggle callback: shows the credit dialog for the given state.
 */
internal class CreditToggleHandler(private val activity: OrderSubmitActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The same toggle value goes to both the dialog and its confirm action.
        activity.creditDialog
                .credit(value, CreditValidationAction(activity, value))
                .show()
    }
}
