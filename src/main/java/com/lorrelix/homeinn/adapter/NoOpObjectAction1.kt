/*
 * Function object accepting any value, including null, and ignoring it.
 */
package com.lorrelix.homeinn.adapter

object NoOpObjectAction1 : (Any?) -> Unit {
    override fun invoke(it: Any?) {
    }
}
