/*
 * Bottom sheet listing service icons with their names for an array of service keys passed to show.
 * Keys are looked up in the map from LocalDataStore.getServiceItems(), and the private adapter
 * draws each entry's y as the image resource and x as the name string resource.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.util.LocalDataStore

class ServiceDetailDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    private val map = LocalDataStore.getServiceItems()
    private val adapter = ServiceAdapter()

    init {
        setBottomStyle()
        val view = inflater.inflate(R.layout.dialog_service_detail, null, false)
        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener {
            dismiss()
        }
        view.findViewById<ListView>(R.id.service_list).adapter = adapter
        setContentViews(view)
    }

    /**
     * Sets the adapter data before showing, so the list reflects the new keys when it appears.
     */
    fun show(ics: Array<String>) {
        adapter.setData(ics)
        show()
    }

    private inner class ServiceAdapter : BaseAdapter() {
        private var icons: Array<String> = emptyArray()
        /**
         * A null array becomes empty, giving zero rows.
         */
        fun setData(ss: Array<String>?) {
            this@ServiceAdapter.icons = ss ?: emptyArray()
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return icons.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View {
            // Reuses the recycled row when the list passes one in.
            val convertView = convertView1 ?: inflater.inflate(R.layout.item_service_icon, null)
            val point = map.get(icons[position])
            // A key missing from the map falls back to image resource 0 and the no-content label.
            convertView.findViewById<ImageView>(R.id.service_icon).setImageResource(point?.y ?: 0)
            convertView.findViewById<TextView>(R.id.service_name).setText(point?.x ?: R.string.label_no_content)
            return convertView
        }

    }
}
