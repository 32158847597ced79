/*
 * Zero-argument function object whose invoke body is empty, doing nothing.
 */
package com.lorrelix.homeinn.adapter

object NoOpAction4 : () -> Unit {
    override fun invoke() {
    }
}
