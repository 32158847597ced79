/*
 * Function object accepting a String; its invoke does nothing with it.
 */
package com.lorrelix.homeinn.adapter

object NoOpStringAction2 : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
