/*
 * Function object that takes a String and discards it without effect.
 */
package com.lorrelix.homeinn.adapter

object NoOpStringAction1 : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
