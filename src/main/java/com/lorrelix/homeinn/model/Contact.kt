package com.lorrelix.homeinn.model

import java.io.Serializable

/**
 * A frequent guest of the member.
 */
class Contact : Serializable {
    var name = ""
    var phone = ""
}
