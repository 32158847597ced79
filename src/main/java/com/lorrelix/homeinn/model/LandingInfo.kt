/*
 * Serializable landing-screen description; start and end times stay raw strings and are never
 * parsed here.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class LandingInfo : Serializable {
    // 展示时间
    var show_time: Float = 0.toFloat()
    // 版本号
    var version: Int = 0
    var title: String = ""
    var photo: String = ""
    var start_time: String = ""
    var end_time: String = ""
    var show_type: String = ""
    // 图片路径
    var img_path: String = ""
    var android_url: String = ""
    var redirect_type: String = ""
}
