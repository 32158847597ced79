/*
 * Shows a bottom sheet with one toggle row per string in perfer and reports the confirmed picks to
 * lis as one comma-separated string. Taps edit strList. Only the done button commits: the dismiss
 * listener then copies strList into confirmList and calls lis. Any other dismissal rolls strList
 * and the rows back to confirmList.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

import java.util.Arrays

class PreferDialog(context: Context,perfer:List<String>,lis:(String)->Unit):BaseDialog(context, R.style.AppDialog_White_Bottom){

    private val strList:ArrayList<String> = ArrayList()
    private val confirmList:ArrayList<String> = ArrayList()
    private val view:View
    private val container:ViewGroup
    /**
     * Set only by the done button and reset after the callback, so any other dismissal counts as a
     * cancel.
     */
    private var change = false

    init{
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_submit_perfer,null,false)
        setContentViews(view)
        val inflater = LayoutInflater.from(mContext)
        container = view.findViewById<View>(R.id.prefer_container) as ViewGroup
        perfer.forEachIndexed { index, s ->
            val check = inflater.inflate(R.layout.item_checker,null,false)
            val checkLayout = check.findViewById<View>(com.bthhotels.rulv.R.id.check_layout)
            checkLayout.setTag(R.id.tag_first,s)
            // tag_first holds the row text and tag_second its checked flag; the click handler and
            // clearCheck read state from these tags, not from the icon.
            checkLayout.setTag(R.id.tag_second,false)
            checkLayout.setTag(R.id.tag_thread,index)
            val textView = checkLayout.findViewById<TextView>(R.id.check_text)
            textView.text = s
            checkLayout.setOnClickListener({
                val data = it.getTag(R.id.tag_first)as String
                // Flips the stored flag; the new value decides whether the text joins or leaves
                // strList, and is then written to both the icon and the tag.
                val c = (it.getTag(R.id.tag_second)as Boolean).not()
                if (c){
                    strList.add(data)
                }else{
                    strList.remove(data)
                }
                check.findViewById<ImageView>(R.id.check_tag).isSelected = c
                it.setTag(R.id.tag_second,c)
            })
            container.addView(check)
        }

        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener({
            change = true
            this.dismiss()
        })

        view.findViewById<View>(R.id.btn_left).setOnClickListener({
            // Empties both lists at once, so the cleared state survives a later cancel, though lis
            // is not called until done.
            strList.clear()
            confirmList.clear()
            clearCheck()
        })

        setOnDismissListener {
            if (change){
                confirmList.clear()
                confirmList.addAll(strList)
                // Arrays.toString yields e.g. "[A, C]" and the substring strips the brackets, so
                // picking A and C sends "A, C"; an empty pick sends an empty string.
                lis(Arrays.toString(confirmList.toTypedArray()).let {
                    it.substring(1,it.length-1)
                })
                change = false
            }else {
                strList.clear()
                strList.addAll(confirmList)
                clearCheck()
            }
        }
    }

    /**
     * Rewrites each row's tag flag from its membership in confirmList, then mirrors that flag onto
     * the check icon.
     */
    private fun clearCheck(){
        for (i in 0                  until container.childCount){
            val checkLayout = container.getChildAt(i).findViewById<View>(com.bthhotels.rulv.R.id.check_layout)
            checkLayout.setTag(R.id.tag_second,confirmList.contains(checkLayout.getTag(R.id.tag_first)as String))
            checkLayout.findViewById<ImageView>(R.id.check_tag).isSelected = checkLayout.getTag(R.id.tag_second) as Boolean
        }
    }
}
