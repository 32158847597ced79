/*
 * Shows a full-style dialog with a close button and three choice buttons (hotel, plane, train);
 * each choice button runs its stored callback and then dismisses the dialog. Callers set the
 * callbacks with the chainable hotel, plane and train methods. The click handlers read the fields
 * only when a button is clicked, so a callback set after construction still takes effect.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

class AddTravelDialog(con: Context, theme: Int = R.style.FullDialog) : BaseDialog(con, theme) {

    /**
     * Each default is a no-op, so a button whose callback was never set only dismisses the dialog.
     */
    private var hotelHit: () -> Unit = {}
    private var planeHit: () -> Unit = {}
    private var trainHit: () -> Unit = {}

    init {
        setFullStyle()
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_travel, null, false)
        setContentViews(view)

        view.findViewById<View>(R.id.close_add_btn).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.add_hotel_btn).setOnClickListener {
            hotelHit()
            dismiss()
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.add_plane_btn).setOnClickListener {
            planeHit()
            dismiss()
        }
        view.findViewById<View>(com.bthhotels.rulv.R.id.add_train_btn).setOnClickListener {
            trainHit()
            dismiss()
        }
    }

    fun hotel(lis: () -> Unit): AddTravelDialog {
        hotelHit = lis
        return this
    }

    fun plane(lis: () -> Unit): AddTravelDialog {
        planeHit = lis
        return this
    }

    fun train(lis: () -> Unit): AddTravelDialog {
        trainHit = lis
        return this
    }
}
