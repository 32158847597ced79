/*
 * Describes one channel entry whose urls array can hold child channels of the same type; six
 * constructor arguments are copied into properties and the rest keep defaults.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Channel(ic: String = "", nam: String = "",
              ul: String = "", coe: String = "", re: Int = 0, uri: String = "") : Serializable {
    var urls: Array<Channel>? = emptyArray()
    var code = ""
    var name = ""
    var icon: String? = ""
    var id = ""
    var android_url = ""
    var res = 0
    var picture: String? = ""
    var pic: String? = ""
    var image: String? = ""
    var cover: String? = ""
    var title = ""
    var desc = ""
    var redirect_type = ""
    var hierarchy = false
    var priority = 0
    var localURI = ""

    /**
     * Property initializers run before init, so these assignments overwrite the defaults with the
     * constructor values.
     */
    init {
        icon = ic
        name = nam
        android_url = ul
        code = coe
        res = re
        localURI = uri
    }
}
