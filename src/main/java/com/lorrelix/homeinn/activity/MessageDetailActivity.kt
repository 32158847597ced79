/*
 * Shows the message passed as the Serializable extra message_item. Its title becomes the screen
 * title, with a fixed fallback title when the message or its title is missing. Its text fills
 * message_body, which gets an empty string when there is no text.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.Message2

class MessageDetailActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        val messageItem: Message2? = intent.getSerializableExtra("message_item") as Message2?
        if (messageItem != null) {
            if (!messageItem.title.isNullOrEmpty()) {
                setTitleText(messageItem.title!!)
            } else {
                setTitleText("消息详情")
            }
        } else {
            setTitleText("消息详情")
        }
        findViewById<TextView>(R.id.message_body).text = if (messageItem?.text.isNullOrEmpty()) "" else messageItem?.text
    }
}
