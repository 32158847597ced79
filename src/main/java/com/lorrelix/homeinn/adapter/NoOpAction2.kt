/*
 * Zero-argument function object; calling it does nothing and returns Unit.
 */
package com.lorrelix.homeinn.adapter

object NoOpAction2 : () -> Unit {
    override fun invoke() {
    }
}
