/*
 * Exposes WXCallbackActivity's WeChat callback handling as an activity in this package.
 */
package com.lorrelix.homeinn.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity()
