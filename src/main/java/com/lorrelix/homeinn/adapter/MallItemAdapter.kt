/*
 * Shows an array of Recs.Rec as fixed-size cells, each with a 120dp image loaded by Glide and a
 * placeholder drawable. A tap logs a "store_open" analytics event with the item's code and name.
 * If the item has an android_url, the tap then opens WebViewActivity with that url and the item
 * name as title, and adds need_token when redirect_type is "oauth2". Display metrics are read
 * once, at construction, to convert dp sizes into pixels.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.model.Recs
import com.lorrelix.homeinn.view.RoundImageView

class MallItemAdapter(
		private val context: Context,
		private val items:Array<Recs.Rec>) : RecyclerView.Adapter<MallItemAdapter.MallItemViewHolder>() {
	private val inflater: LayoutInflater
	private val displayMetrics: DisplayMetrics
	init {
		inflater = LayoutInflater.from(context)
		// The context must be an Activity, because the window manager is read from it; any other
		// Context makes this cast throw.
		displayMetrics = DisplayMetrics()
		(context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
	}

	override fun onBindViewHolder(holder: MallItemViewHolder?, i: Int) {
		if (holder == null) return
		val item = items[i]
		val margin = 0f
		val size = 120f
		// Width is size minus margin and height is size, so with margin 0 both are 120dp: on a
		// display with density 3 that is 360 by 360 pixels.
		val params = LinearLayout.LayoutParams(
				TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, size - margin,
						displayMetrics).toInt(),
				TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, size,
						displayMetrics).toInt())
		holder.itemView?.layoutParams = params

		Glide.with(holder.itemView.context)
				.load(item.icon)
				.placeholder(R.drawable.default_homeinns_icon)
				.into(holder.itemView.findViewById(R.id.img_property_mail) as RoundImageView)

		holder.itemView.setOnClickListener { _ ->
			val map= HashMap<String,String>()
			map["code"]=item.code
			map["name"]=item.name
			MobclickAgent.onEvent(context,"store_open",map)
			if (!item.android_url.isNullOrEmpty()) {
				val intent = Intent(context, WebViewActivity::class.java)
				intent.putExtra("url_data", item.android_url)
				intent.putExtra("web_title", item.name)
				if (item.redirect_type == "oauth2") {
					intent.putExtra("need_token", true)
				}
				context.startActivity(intent)
			}
		}

	}

	override fun onCreateViewHolder(group: ViewGroup?, i: Int): MallItemViewHolder {
		// Inflating with no parent drops the root layout params from the XML, which is why
		// onBindViewHolder sets explicit params on every bind.
		val view = inflater.inflate(R.layout.mall_item, null, false)
		return MallItemViewHolder(view)
	}

	override fun getItemViewType(position: Int): Int {
		// Every position returns the same constant, so all rows share one kind of holder.
		return MallItemAdapter.viewType
	}
	override fun getItemCount(): Int {
		return items.size
	}

	companion object {
		private var viewType = 800
	}
	inner class MallItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
