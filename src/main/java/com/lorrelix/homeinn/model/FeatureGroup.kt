/*
 * Group of feature items under a code and icon; traits stays null until set.
 */
package com.lorrelix.homeinn.model

class FeatureGroup {
    var code = ""
    var icon = ""
    var traits: Array<FeatureItem>? = null

    inner class FeatureItem {
        var picture = ""
        var title = ""
        var desc = ""
    }
}
