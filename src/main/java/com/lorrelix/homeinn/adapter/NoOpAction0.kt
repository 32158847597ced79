/*
 * Zero-argument function object whose invoke does nothing and returns Unit.
 */
package com.lorrelix.homeinn.adapter

object NoOpAction0 : () -> Unit {
    override fun invoke() {
    }
}
