package com.lorrelix.homeinn.model

class LandingResponse {
    var landing: LandingInfo? = null
    var result: String? = null
    /**
     * Inferred as Int; -1 stands until a result code is assigned.
     */
    var result_code = -1
}
