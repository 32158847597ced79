/*
 * Home screen configuration holding an optional recommended action and an optional array of
 * orders; only the nested action class is Serializable.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HomeConfig {

    /**
     * Both fields start null, so readers must null-check them.
     */
    var rec_act: RecAction? = null
    var orders: Array<Order2>? = null

    class RecAction: Serializable {
        var name: String = ""
        var image: String = ""
        var icon: String = ""
        var android_url: String = ""
        var redirect_type: String = ""
    }
}
