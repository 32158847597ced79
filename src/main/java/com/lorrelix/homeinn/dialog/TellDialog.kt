/*
 * Bottom sheet with a company phone row and an optional hotel phone row. Tapping either row logs
 * an analytics event, opens the dialer with the number filled in through ACTION_DIAL, and closes
 * the sheet.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class TellDialog(context: Context, theme:Int = R.style.AppDialog_tans_Bottom):BaseDialog(context,theme){

    private val view:View

    init {
        setBottomStyle()
        view = inflater.inflate(R.layout.dialog_tell,null,false)
        setContentViews(view)
        view.findViewById<View>(R.id.homeinn_tell_layout).setOnClickListener {
            MobclickAgent.onEvent(mContext, "tell_company")
            // The number is read from a string resource and put after tel: as written there.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${mContext.getString(R.string.label_homeinn_tell)}"))
            mContext.startActivity(intent)
            dismiss()
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener {
            dismiss()
        }
    }

    fun setHotelTell(tell:String?):TellDialog{
        // A null or empty value leaves the hotel row and its divider as the layout defines them.
        // Otherwise the number is shown, the row and divider are made visible, and the row is
        // wired to dial that same string. A later call replaces this listener.
        if(!tell.isNullOrEmpty()){
            view.findViewById<TextView>(R.id.hotel_tell_text).setText(tell)
            view.findViewById<View>(R.id.hotel_phone_split).visibility = View.VISIBLE
            view.findViewById<View>(R.id.hotel_tell_layout).visibility = View.VISIBLE
            view.findViewById<View>(R.id.hotel_tell_layout).setOnClickListener {
                MobclickAgent.onEvent(mContext, "tell_hotel")
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${tell}"))
                mContext.startActivity(intent)
                dismiss()
            }
        }
        return this
    }

}
