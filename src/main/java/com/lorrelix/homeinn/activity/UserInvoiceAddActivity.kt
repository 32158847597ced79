/*
 * Collects invoice title details for one of three invoice kinds and submits them through the user
 * API. The radio group and the special-invoice switch together decide invoiceType, and
 * setInvoiceType and toggleSpecialInvoice show or hide the tax, bank, address and phone rows to
 * match it. On submit, the fields the current type needs are read and checked for emptiness, then
 * one of three postAddInvoice overloads is enqueued with the shared callback. The callback
 * restores the screen and either finishes on result_code 0 or shows a message. The bank code field
 * is regrouped into blocks of four digits by a TextWatcher that calls formatBankCode, while
 * InvoiceDigitsFilter limits what may be typed; the submitting flag couples the two.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager

import kotlinx.android.synthetic.main.activity_user_invoice_add.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserInvoiceAddActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    /**
     * Set only while formatBankCode runs, not during a network request. It stops the watcher from
     * re-entering on its own edits and is the one condition under which InvoiceDigitsFilter lets a
     * space through.
     */
    private var submitting = false
    /**
     * Survives switches of the radio group, so choosing person and then company again brings back
     * the special layout if the switch was left on.
     */
    private var specialEnabled = false
    /**
     * The value field is what gets sent to the server; which postAddInvoice overload is called,
     * and so which fields are sent, depends on the constant itself.
     */
    private var invoiceType = InvoiceType.CompanyNormal
    /**
     * One instance serves every submission; each enqueue re-enables right_btn through it when the
     * call ends.
     */
    private val callback = InvoiceResultCallback()

    enum class InvoiceType(val value: Int) {
        PersonNormal(1),
        CompanyNormal(1),
        CompanySpecial(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_invoice_add)
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        val bankCodeText = findViewById<EditText>(R.id.invoice_bank_code_text)
        // The filter added next narrows the field to digits and spaces.
        bankCodeText.inputType = InputType.TYPE_CLASS_DATETIME
        bankCodeText.filters = bankCodeText.filters.plus(InvoiceDigitsFilter())
        // beforeTextChanged records where the edit began, so afterTextChanged can tell
        // formatBankCode where surplus characters should be removed.
        bankCodeText.addTextChangedListener(object : TextWatcher {
            private var lastStart = 0
            override fun afterTextChanged(s: Editable) {
                // formatBankCode edits the same Editable, which fires this watcher again; the flag
                // turns those nested calls into no-ops.
                if(!submitting){
                    submitting = true
                    formatBankCode(s, lastStart)
                    submitting = false
                }
            }

            override fun beforeTextChanged(p0: CharSequence, start: Int, p2: Int, p3: Int) {
                lastStart = start;
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

        })

        // Each branch validates only the fields visible for its type. It disables the button and
        // shows loading before enqueueing, and the callback undoes both.
        findViewById<Button>(R.id.right_btn).setOnClickListener {
            when (invoiceType) {
                InvoiceType.CompanySpecial -> {
                    // All spaces are stripped from the header here, while the normal branches only
                    // trim the ends.
                    val headText = findViewById<EditText>(R.id.invoice_header_text).text.toString().replace(" ".toRegex(), "")
                    val taxNum = findViewById<EditText>(R.id.invoice_tax_text).text.toString().trim()
                    val bankName = findViewById<EditText>(R.id.invoice_bank_text).text.toString().trim()
                    // Removes the grouping spaces inserted by formatBankCode, so the server
                    // receives the raw digits.
                    val bankCode = findViewById<EditText>(R.id.invoice_bank_code_text).text.toString().replace(" ".toRegex(), "")
                    val bankAddress = findViewById<EditText>(R.id.invoice_address_text).text.toString().trim()
                    val phoneNumber = findViewById<EditText>(R.id.invoice_phone_text).text.toString().trim()
                    if (headText.isNotEmpty() && taxNum.isNotEmpty() && bankName.isNotEmpty() && bankCode.isNotEmpty()
                            && bankAddress.isNotEmpty() && phoneNumber.isNotEmpty()) {
                        showState(STATE_LOADING)
                        right_btn.isEnabled = false
                        userApi.postAddInvoice(PreferenceManager.getAuthToken(), headText, invoiceType.value,
                                taxNum, bankName, bankCode, bankAddress, phoneNumber).enqueue(callback)
                    } else
                        toast.showMessageRes(R.string.warning_not_complete_input)
                }
                InvoiceType.CompanyNormal -> {
                    // The trim predicate drops leading and trailing characters up to and including
                    // space, such as tabs and newlines.
                    val headText = findViewById<EditText>(R.id.invoice_header_text).text.toString().trim { it <= ' ' }
                    val taxNum = findViewById<EditText>(R.id.invoice_tax_text).text.toString().trim()
                    if (headText.isNotEmpty() && taxNum.isNotEmpty()) {
                        showState(STATE_LOADING)
                        right_btn.isEnabled = false
                        userApi.postAddInvoice(PreferenceManager.getAuthToken(), headText, taxNum, invoiceType.value)
                                .enqueue(callback)
                    } else
                        toast.showMessageRes(R.string.warning_not_complete_input)
                }
                InvoiceType.PersonNormal -> {
                    val headText = findViewById<EditText>(R.id.invoice_header_text).text.toString().trim { it <= ' ' }
                    if (headText.isEmpty())
                        toast.showMessageRes(R.string.warning_not_complete_input)
                    else {
                        showState(STATE_LOADING)
                        right_btn.isEnabled = false
                        userApi.postAddInvoice(PreferenceManager.getAuthToken(), headText, invoiceType.value)
                                .enqueue(callback)
                    }
                }
            }

        }
        // The radio group picks one of the two normal types; the company type becomes
        // CompanySpecial while the special switch is on.
        rg_invoice_type.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.btn_invoice_normal_company -> setInvoiceType(InvoiceType.CompanyNormal)
                R.id.btn_invoice_normal_person -> setInvoiceType(InvoiceType.PersonNormal)
            }
        }
        // Calling check after the listener is attached runs setInvoiceType(CompanyNormal) once,
        // which sets up the initial visibility of every row.
        rg_invoice_type.check(R.id.btn_invoice_normal_company)
        // Both the row and its icon flip the same switch.
        layout_invoice_special.setOnClickListener {
            toggleSpecialInvoice()
        }
        btn_invoice_special.setOnClickListener {
            toggleSpecialInvoice()
        }

    }

    /**
     * Company mode always shows the tax row and the special switch. Person mode hides every
     * optional row and the switch but leaves specialEnabled untouched.
     */
    private fun setInvoiceType(invoiceType: InvoiceType) {
        this.invoiceType = invoiceType
        if (InvoiceType.CompanyNormal == this.invoiceType) {
            findViewById<EditText>(R.id.invoice_header_text).setHint(R.string.label_invoice_header_special_hint)
            findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.tax_split).visibility = View.VISIBLE
            // With the switch already on, the company choice is promoted to CompanySpecial so the
            // submit handler asks for the bank fields.
            if(specialEnabled) {
                this.invoiceType = InvoiceType.CompanySpecial
                findViewById<LinearLayout>(R.id.invoice_bank_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.bank_split).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.invoice_bank_code_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.bank_code_split).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.invoice_address_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.address_split).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.invoice_phone_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.phone_split).visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.layout_invoice_special).visibility = View.VISIBLE
            findViewById<View>(R.id.view_split).visibility = View.VISIBLE
        } else {
            findViewById<EditText>(R.id.invoice_header_text).setHint(R.string.label_invoice_header_normal_hint)
            findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.GONE
            findViewById<View>(R.id.tax_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_bank_layout).visibility = View.GONE
            findViewById<View>(R.id.bank_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_bank_code_layout).visibility = View.GONE
            findViewById<View>(R.id.bank_code_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_address_layout).visibility = View.GONE
            findViewById<View>(R.id.address_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_phone_layout).visibility = View.GONE
            findViewById<View>(R.id.phone_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_invoice_special).visibility = View.GONE
            findViewById<View>(R.id.view_split).visibility = View.GONE
        }
    }

    /**
     * Sets invoiceType straight to CompanySpecial or CompanyNormal. Its row is hidden in person
     * mode, so it acts only when the company type is selected.
     */
    private fun toggleSpecialInvoice() {
        specialEnabled = !specialEnabled
        btn_invoice_special.setImageResource(
                if (specialEnabled) R.drawable.check_btn_open else R.drawable.check_btn_close
        )
        if(specialEnabled) {
            invoiceType = InvoiceType.CompanySpecial
            findViewById<LinearLayout>(R.id.invoice_bank_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.bank_split).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.invoice_bank_code_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.bank_code_split).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.invoice_address_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.address_split).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.invoice_phone_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.phone_split).visibility = View.VISIBLE
        } else {
            invoiceType = InvoiceType.CompanyNormal
            findViewById<LinearLayout>(R.id.invoice_bank_layout).visibility = View.GONE
            findViewById<View>(R.id.bank_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_bank_code_layout).visibility = View.GONE
            findViewById<View>(R.id.bank_code_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_address_layout).visibility = View.GONE
            findViewById<View>(R.id.address_split).visibility = View.GONE
            findViewById<LinearLayout>(R.id.invoice_phone_layout).visibility = View.GONE
            findViewById<View>(R.id.phone_split).visibility = View.GONE
        }
    }

    // Accepts digits and spaces up to maxLength characters; spaces only while the text is being regrouped
    private inner class InvoiceDigitsFilter : NumberKeyListener() {
        /**
         * The length is checked against the whole resulting text, grouping spaces included.
         */
        private val maxLength = 39

        override fun getAcceptedChars(): CharArray {
            return charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')
        }
        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        /**
         * Whole insertions are kept or rejected; partial input is never trimmed to fit.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
            var filtered = super.filter(source, start, end, dest, dstart, dend)

            // Under the InputFilter contract a null result means the source is accepted unchanged,
            // so it is made explicit here so the checks below can inspect it.
            if (filtered == null) {
                filtered = source.subSequence(start, end)
            }

            // The full text as it would read after the edit, used only for the length check.
            val destStart = dest.subSequence(0, dstart).toString() + filtered + dest.subSequence(dend, dest.length)

            if(destStart.length > maxLength)
                // An insertion that would push the text past maxLength is dropped entirely, e.g.
                // pasting 10 digits into a 35-character field.
                filtered = ""
            else if (filtered == " " && !submitting)
                filtered = ""

            return filtered
        }
    }

    /**
     * Each outcome returns the screen to content and re-enables submit before reporting, so the
     * user can retry after any result.
     */
    inner class InvoiceResultCallback : Callback<ApiResponse<Any>> {

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showState(STATE_CONTENT)
            right_btn.isEnabled = true
            // An HTTP error or a null response is treated the same as a network failure.
            if (response != null && response.isSuccessful)
                // result_code 0 means accepted: the server's message is shown and finish is passed
                // as the lambda to run after it, so any other code leaves the form open for
                // correction.
                if (response.body()?.result_code == 0) {
                    toast.showMessage(response.body()?.result) {
                        finish()
                    }
                } else
                    toast.showMessage(response.body()?.result)
            else
                toast.showMessageRes(R.string.label_api_no_response)
        }

        /**
         * Network or conversion errors give the generic no-response message.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            right_btn.isEnabled = true
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }

    /**
     * Pairs with onPause so the analytics SDK can record time spent on this screen.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        // Regroups the digits into blocks of four separated by spaces, removing surplus characters at the edit position
        fun formatBankCode(editable: Editable, from: Int){
            // Works from the bare digits, so any spaces the user left in odd places are discarded
            // before regrouping.
            var text = editable.toString().replace(" ".toRegex(), "")
            // w is the number of separators n digits need: for n = 9, (9-1)/4 = 2, giving "1234
            // 5678 9" of length 11; for n of 0 or 1 it is 0.
            val w = if(text.length - 1 > 0) (text.length - 1)/4 else 0
            val sb = StringBuilder()
            // Pads the Editable up to the target length n + w; if it is already long enough the
            // range is empty and nothing is appended.
            for(i in 0..(text.length + w - editable.length - 1))
                sb.append(" ")
            editable.append(sb)
            // Only true when the text is longer than the target. Padding above makes the
            // difference zero, so padding and deleting never both happen.
            if(text.length + w - editable.length < 0){
                val dl = editable.length - text.length - w
                // Deletes dl characters at the edit position; if that lies at or past the end,
                // they come off the tail instead. E.g. deleting '5' from "1234 5" leaves "1234 "
                // with lastStart 5, so f = 4 and the trailing space goes.
                val f = if(from >= editable.length) editable.length - dl else from
                editable.delete(f, f + dl)
            }
            // Rewrites every position in place: index 4, 9, 14 and so on become spaces, and other
            // indices take digit i - i/5, e.g. index 5 takes text[4]. These replaces pass through
            // InvoiceDigitsFilter, which accepts the spaces because submitting is set.
            for(i in 0..(editable.length - 1))
                if(i % 5 == 4){
                    editable.replace(i, i + 1, " ")
                } else {
                    editable.replace(i, i + 1, text[i - i / 5].toString())
                }

        }
    }


}
