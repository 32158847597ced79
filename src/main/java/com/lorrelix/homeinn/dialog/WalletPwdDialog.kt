/*
 * Shows a bottom dialog with a digit keypad that collects a six-digit code one tap at a time into
 * pwd. After each tap, setPwd shows one indicator child of pwd_shower_container per entered digit.
 * A full entry is passed to lis, and then the input and indicators are reset. The left button
 * clears everything and dismisses. Callers can put a message under the keypad with showTip.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.toast.BaseDialog

/**
 * lis defaults to a no-op, so without a callback a complete code is dropped when the input resets.
 */
class WalletPwdDialog (context: Context, theme: Int = R.style.AppDialog_tans_Bottom,
                       val lis: (String) -> Unit = {}):
        BaseDialog(context,theme){
    // Shared by the key handlers, the left button and setPwd. Its length stays between 0 and 6
    // because it resets on reaching six.
    private var pwd = ""
    private val contentView:View

    init {
        setBottomStyle()
        contentView = inflater.inflate(R.layout.dialog_wallet_pwd,null,false)
        setContentViews(contentView)
        // Runs after setContentViews so that contentView already holds the keypad being wired.
        initView()
    }

    private fun initView() {
        // Each key gets its own PwdInputClick. Because it is an inner class, every instance edits
        // this dialog's single pwd.
        contentView.findViewById<View>(R.id.pwd_0).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_1).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_2).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_3).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_4).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_5).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_6).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_7).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_8).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_9).setOnClickListener(PwdInputClick())
        contentView.findViewById<View>(R.id.pwd_del).setOnClickListener(PwdInputClick())
        // pwd is empty here, so all indicators start hidden.
        setPwd(pwd.length)
        contentView.findViewById<View>(R.id.btn_left)
                .setOnClickListener {
                    // Clearing before dismiss means a reshown instance starts with no digits and
                    // no tip.
                    pwd = ""
                    setPwd(0)
                    showTip("")
                    dismiss()
                }
    }

    // With size 3 and six children, indices 0–2 become VISIBLE and 3–5 INVISIBLE. INVISIBLE keeps
    // their space, so the row does not shift.
    private fun setPwd(size:Int){
        val container = contentView
                .findViewById<LinearLayout>(R.id.pwd_shower_container)
        val childCount = container.childCount
        for (index in 0 until childCount){
            if (index < size)
                container.getChildAt(index).visibility = View.VISIBLE
            else container.getChildAt(index).visibility = View.INVISIBLE
        }
    }

    fun showTip(tip:String?) {
        contentView.findViewById<TextView>(R.id.pwd_tip_text)
                .text = tip
    }


    private inner class PwdInputClick: View.OnClickListener {
        override fun onClick(v: View?) {
            // A null view maps to -1, matches no branch, and only refreshes the indicators.
            when (v?.id ?: -1) {
                R.id.pwd_1 -> pwd += "1"
                R.id.pwd_2 -> pwd += "2"
                R.id.pwd_3 -> pwd += "3"
                R.id.pwd_4 -> pwd += "4"
                R.id.pwd_5 -> pwd += "5"
                R.id.pwd_6 -> pwd += "6"
                R.id.pwd_7 -> pwd += "7"
                R.id.pwd_8 -> pwd += "8"
                R.id.pwd_9 -> pwd += "9"
                R.id.pwd_0 -> pwd += "0"
                // Deleting from "123" keeps subSequence(0, 2), which is "12". Deleting from an
                // empty code does nothing.
                R.id.pwd_del -> if (pwd.isNotEmpty()) {
                    pwd = pwd.subSequence(0,pwd.lastIndex).toString()
                }
            }
            // This runs before the length check, so the sixth indicator is shown and then hidden
            // again by the reset below.
            setPwd(pwd.length)
            // a complete six-digit entry is handed to the listener, then the input is reset
            if (pwd.length == 6){
                lis.invoke(pwd)
                pwd = ""
                setPwd(0)
            }
        }
    }

}
