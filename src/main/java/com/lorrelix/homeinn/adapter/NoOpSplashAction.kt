/*
 * Function object that takes a Promotion and ignores it entirely, silently.
 */
package com.lorrelix.homeinn.adapter

import com.lorrelix.homeinn.model.Promotion

object NoOpSplashAction : (Promotion) -> Unit {
    override fun invoke(it: Promotion) {
    }
}
