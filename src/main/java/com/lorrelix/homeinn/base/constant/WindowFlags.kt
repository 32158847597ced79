/*
 * Holds integer flag constants on a companion object named Flags; most are var, so any caller can
 * reassign them.
 */
package com.lorrelix.homeinn.base.constant

interface WindowFlags {

    companion object Flags {
        val FLAG_NONE = 0
        var FLAG_MASK_LOW = 0x0001 shl 12
        var FLAG_MASK_HIGH = (0x0001 shl 13).toInt()
        private val FLAG_PRIVATE = 0x00000002
        var FLAG_FIRST = 0x400100
        var FLAG_SECOND = 0x400101
        var FLAG_THIRD = 0x400102
        var FLAG_FOURTH = 0x400103
    }

}
