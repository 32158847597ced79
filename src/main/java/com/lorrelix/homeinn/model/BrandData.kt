/*
 * Versioned collection of brand groups, each listing its BrandInfo entries.
 */
package com.lorrelix.homeinn.model

import java.util.ArrayList

class BrandData {

    var version = ""
    var brands_data: ArrayList<BrandGroup>? = null

    /**
     * Because it is an inner class, each instance needs an enclosing BrandData.
     */
    inner class BrandGroup {
        var sequence = 0
        var category = ""
        var brands: ArrayList<BrandInfo>? = null
    }
}
