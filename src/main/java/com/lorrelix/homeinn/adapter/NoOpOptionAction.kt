/*
 * Function object that takes a Channel and does nothing with it.
 */
package com.lorrelix.homeinn.adapter

import com.lorrelix.homeinn.model.Channel

object NoOpOptionAction : (Channel) -> Unit {
    override fun invoke(it: Channel) {
    }
}
