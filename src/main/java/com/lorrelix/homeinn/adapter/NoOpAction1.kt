/*
 * Zero-argument function object whose invoke has no effect at all.
 */
package com.lorrelix.homeinn.adapter

object NoOpAction1 : () -> Unit {
    override fun invoke() {
    }
}
