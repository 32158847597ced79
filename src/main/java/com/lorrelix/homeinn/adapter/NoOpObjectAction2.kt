/*
 * Function object taking any nullable value and doing nothing with it.
 */
package com.lorrelix.homeinn.adapter

object NoOpObjectAction2 : (Any?) -> Unit {
    override fun invoke(it: Any?) {
    }
}
