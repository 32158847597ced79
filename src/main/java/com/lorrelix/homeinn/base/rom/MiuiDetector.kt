/*
 * Detects whether the device runs MIUI by loading the system build.prop into a Properties object
 * and looking for any of three MIUI-specific keys. BuildPropReader reads the whole file once in
 * its constructor and throws if the file cannot be opened or parsed. isMiui builds a fresh reader
 * on every access, so each check reads the file again.
 */
package com.lorrelix.homeinn.base.rom

import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties

object MiuiDetector {

    class BuildPropReader @Throws(IOException::class)
    constructor() {
        private val props: Properties

        init {
            props = Properties()
            FileInputStream(File(Environment.getRootDirectory(), "build.prop")).use { props.load(it) }
        }

        fun getProperty(name: String, defaultValue: String?): String? {
            return props.getProperty(name, defaultValue)
        }
    }

    private var VERSION_CODE_KEY = "ro.miui.ui.version.code"
    private var VERSION_NAME_KEY = "ro.miui.ui.version.name"
    private var STORAGE_KEY = "ro.miui.internal.storage"

    // A missing key yields null, so any key being present marks a MIUI build
    @JvmStatic
    val isMiui: Boolean
        get() {
            try {
                val prop = BuildPropReader()
                return prop.getProperty(VERSION_CODE_KEY, null) != null || prop.getProperty(VERSION_NAME_KEY, null) != null || prop.getProperty(STORAGE_KEY, null) != null
            } catch (e: Exception) {
                // Any failure, including a missing or unreadable build.prop, is reported as not
                // MIUI.
                return false
            }

        }
}
