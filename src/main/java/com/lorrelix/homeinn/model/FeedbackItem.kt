package com.lorrelix.homeinn.model

import java.io.Serializable

/**
 * A feedback category with the advice options the user can tick.
 */
class FeedbackItem : Serializable {
    var id = 0
    var title: String? = ""
    var desp: String? = ""
    var advice_items: Array<AdviceItem>? = emptyArray()

    class AdviceItem : Serializable {
        var id = 0
        var title: String? = ""
    }
}
