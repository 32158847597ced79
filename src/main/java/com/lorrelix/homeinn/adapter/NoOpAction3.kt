/*
 * Zero-argument function object with an empty invoke and no side effects.
 */
package com.lorrelix.homeinn.adapter

object NoOpAction3 : () -> Unit {
    override fun invoke() {
    }
}
