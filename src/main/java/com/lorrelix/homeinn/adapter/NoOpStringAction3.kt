/*
 * Function object taking a String argument and ignoring it, returning Unit.
 */
package com.lorrelix.homeinn.adapter

object NoOpStringAction3 : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
