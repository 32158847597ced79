/*
 * Feeds a banner: one a() override reports the size of c(), another inflates item_top_ads views,
 * and the third loads the c() entry at an index into a RoundImageView through Glide.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerAdapter
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.view.RoundImageView

class ScenicBannerAdapter(context: Context) : BannerAdapter(context) {

    override fun a(): Int {
        return c().size
    }

    override fun a(data: List<Any?>?): List<View> {
        val list = arrayListOf<View>()

        return if (data != null && data.size > 0) {
            // Inflates two more views than there are items, so 3 items give 5 views; null or empty
            // data gives none.
            repeat(data.size + 2) {
                list.add(d().inflate(R.layout.item_top_ads, null, false))
            }

            list
        } else {
            list
        }

    }

    override fun a(imageView: View?, level: Int) {
        val context = b() as Activity?

        if (context == null
            || context.isFinishing
            || imageView == null) {
            return
        }
        // Out-of-range indexes return before the cast and load, leaving the view unchanged.
        if (level < 0 || level >= c().size) {
            return
        }
        val image = imageView as RoundImageView

        image.setCornerRadii(0f, 0f, 0f, 0f)

        Glide.with(context).load(c()[level]).placeholder(R.drawable.default_homeinns_icon).into(image)
    }

}
