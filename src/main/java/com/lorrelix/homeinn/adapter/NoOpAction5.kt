/*
 * Zero-argument function object; invoking it performs no work at all.
 */
package com.lorrelix.homeinn.adapter

object NoOpAction5 : () -> Unit {
    override fun invoke() {
    }
}
