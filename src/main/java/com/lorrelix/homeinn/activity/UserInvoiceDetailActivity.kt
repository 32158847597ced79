/*
 * Lets the user edit a saved invoice record, passed in through the intent under "invoice_data",
 * and send the changes to the server. onCreate works out the invoice kind from the record's type
 * and tax code. It then fills and shows only the fields that kind needs, and wires the save
 * button, which checks the visible fields and calls one of the postUpdateInvoice overloads with
 * the shared InvoiceUpdateCallback. For company invoices, tapping the special-invoice row switches
 * invoiceType between CompanySpecial and CompanyNormal and shows or hides the extra rows. The
 * bank-account field keeps its digits in groups of four through InvoiceNumberKeyListener and
 * formatBankCode, which coordinate through the formatting flag.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.UserInvoiceAddActivity.InvoiceType
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.InvoiceInfo
import com.lorrelix.homeinn.util.AppPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Edit screen for one invoice; the current invoiceType decides which rows are visible and which
 * fields the save button checks and sends.
 */
class UserInvoiceDetailActivity : BaseActivity() {
    /**
     * The record being edited; its invoice_id goes into every update request and its values seed
     * the input fields.
     */
    private var invoice: InvoiceInfo? = null
    /**
     * Kept in step with the visible rows by onCreate and toggleSpecialInvoice, and read by the
     * save button to pick which fields to check and send.
     */
    private var invoiceType: InvoiceType = InvoiceType.CompanyNormal
    private lateinit var userApi: UserAPIService
    /**
     * A single instance serves all three update requests, so every result follows the same path of
     * re-enabling the button and showing the server's message.
     */
    private val updateCallback = InvoiceUpdateCallback()
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog

    /**
     * Reads the record, picks the invoice kind, inflates the layout, prepares the bank-account
     * formatting, fills the fields for that kind and installs the save handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        invoice = intent.getSerializableExtra("invoice_data") as InvoiceInfo
        if (invoice == null) {
            finish()
        }
        // Type 0 maps to CompanySpecial; type 1 maps to CompanyNormal when a tax code exists and
        // to PersonNormal when it is empty; any other type keeps the CompanyNormal default.
        if (invoice!!.type == 0) {
            invoiceType = InvoiceType.CompanySpecial
        } else if (invoice!!.type == 1 && invoice!!.tax_code.isNotEmpty()) {
            invoiceType = InvoiceType.CompanyNormal
        } else if (invoice!!.type == 1 && invoice!!.tax_code.isEmpty()) {
            invoiceType = InvoiceType.PersonNormal
        }
        // The layout is set only after the kind is known; every findViewById below depends on it.
        setContentView(R.layout.activity_user_invoice_detail)
        userApi = ServiceFactory.getUserService()
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)
        setTitleText("编辑发票信息")
        val bank_code = findViewById(R.id.invoice_bank_code_text) as EditText
        // Restricts typed input to digits and spaces, caps the whole text at 39 characters and
        // turns away spaces the user types directly.
        bank_code.filters = arrayOf<InputFilter>(InvoiceNumberKeyListener())
        // After each edit the watcher rewrites the bank-account text into groups of four, starting
        // from the position recorded before the change.
        bank_code.addTextChangedListener(object : TextWatcher {
            // Edit position recorded in beforeTextChanged; formatBankCode uses it to decide where
            // surplus characters are deleted.
            private var start: Int = 0

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                this.start = start
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // formatBankCode changes the Editable, which fires this watcher again; the formatting
            // flag stops that recursion and also lets the key listener accept the spaces the
            // formatter inserts.
            override fun afterTextChanged(s: Editable) {
                if (!formatting) {
                    formatting = true
                    formatBankCode(s, start)
                    formatting = false
                }
            }
        })
        // A person invoice needs only a header, so the tax, bank, address, phone and
        // special-invoice rows, plus their dividers, are all hidden.
        if (invoiceType == InvoiceType.PersonNormal) {
            (findViewById(R.id.rg_invoice_type) as RadioGroup).check(R.id.btn_invoice_normal_person)
            val header = findViewById(R.id.invoice_header_text) as EditText
            header.setText(invoice!!.invoice_head)
            header.setSelection(invoice!!.invoice_head.length)
            (findViewById(R.id.invoice_tax_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.tax_split).visibility = View.GONE
            (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.bank_split).visibility = View.GONE
            (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.bank_code_split).visibility = View.GONE
            (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.address_split).visibility = View.GONE
            (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.phone_split).visibility = View.GONE
            (findViewById(R.id.layout_invoice_special) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.view_split).visibility = View.GONE
        } else {
            (findViewById(R.id.rg_invoice_type) as RadioGroup).check(R.id.btn_invoice_normal_company)
            (findViewById(R.id.layout_invoice_special) as LinearLayout).setOnClickListener { toggleSpecialInvoice() }
            (findViewById(R.id.btn_invoice_special) as ImageButton).setOnClickListener { toggleSpecialInvoice() }
            // Only header and tax code are filled; the bank, address and phone rows stay in their
            // layout default state, and the toggle icon shows the closed state.
            if (invoiceType == InvoiceType.CompanyNormal) {
                var header = findViewById(R.id.invoice_header_text) as EditText
                header.setText(invoice!!.invoice_head)
                header.setSelection(invoice!!.invoice_head.length)
                (findViewById(R.id.invoice_tax_layout) as LinearLayout).visibility = View.VISIBLE
                var taxCode = findViewById(R.id.invoice_tax_text) as EditText
                taxCode.setText(invoice!!.tax_code)
                (findViewById(R.id.btn_invoice_special) as ImageButton).setImageResource(R.drawable.check_btn_close)
                findViewById<View>(R.id.view_split).visibility = View.VISIBLE
            } else if (invoiceType == InvoiceType.CompanySpecial) {
                val header = findViewById(R.id.invoice_header_text) as EditText
                header.setText(invoice!!.invoice_head)
                header.setSelection(invoice!!.invoice_head.length)
                (findViewById(R.id.invoice_tax_layout) as LinearLayout).visibility = View.VISIBLE
                val taxCode = findViewById(R.id.invoice_tax_text) as EditText
                taxCode.setText(invoice!!.tax_code)
                findViewById<View>(R.id.tax_split).visibility = View.VISIBLE
                (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.VISIBLE
                val bankName = findViewById(R.id.invoice_bank_text) as EditText
                bankName.setText(invoice!!.bank_name)
                findViewById<View>(R.id.bank_split).visibility = View.VISIBLE
                (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.VISIBLE
                val bankCode = findViewById(R.id.invoice_bank_code_text) as EditText
                bankCode.setText(invoice!!.bank_acc)
                findViewById<View>(R.id.bank_code_split).visibility = View.VISIBLE
                (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.VISIBLE
                val address = findViewById(R.id.invoice_address_text) as EditText
                address.setText(invoice!!.address)
                findViewById<View>(R.id.address_split).visibility = View.VISIBLE
                (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.VISIBLE
                val phone = findViewById(R.id.invoice_phone_text) as EditText
                phone.setText(invoice!!.mobile)
                findViewById<View>(R.id.phone_split).visibility = View.VISIBLE
                (findViewById(R.id.layout_invoice_special) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.btn_invoice_special) as ImageButton).setImageResource(R.drawable.check_btn_open)
                findViewById<View>(R.id.view_split).visibility = View.VISIBLE
            }
        }
        (findViewById(R.id.right_btn) as Button).setOnClickListener {
            // Each branch reads and cleans only the fields its kind shows, disables the save
            // button before the request so it cannot be sent twice, and shows a warning instead
            // when any required value is empty.
            when (invoiceType) {
                InvoiceType.CompanySpecial -> {
                    val headerText = findViewById(R.id.invoice_header_text) as EditText
                    val invoiceHead = headerText.text.toString()
                    // For company invoices every space is removed from the header, not only the
                    // leading and trailing ones.
                    val invoiceHeadFinal = invoiceHead.replace(" ".toRegex(), "")
                    val taxCodeText = findViewById(R.id.invoice_tax_text) as EditText
                    val taxCode = taxCodeText.text.toString()
                    // Trims characters at or below ' ' from both ends: start moves right past
                    // them, then end moves left. For "  ab " start stops at 2 and end at 3, giving
                    // "ab"; an empty string leaves end at -1 and gives "".
                    var start = 0
                    var end = taxCode.length - 1
                    var startFlag = true
                    var endFlag = true
                    while (start <= end) {
                        val c = taxCode[if (startFlag) start else end]
                        if (startFlag) {
                            if (c <= ' ') {
                                start++
                            } else {
                                startFlag = false
                            }
                        } else if (endFlag) {
                            if (c <= ' ') {
                                end--
                            } else {
                                endFlag = false
                            }
                        }
                        if (!startFlag && !endFlag) {
                            break
                        }
                    }
                    // subSequence ends at end + 1 because end is the index of the last kept
                    // character.
                    val taxCodeFinal = taxCode.subSequence(start, end + 1).toString()
                    val bankNameText = findViewById(R.id.invoice_bank_text) as EditText
                    val bankName = bankNameText.text.toString()
                    start = 0
                    end = bankName.length - 1
                    startFlag = true
                    endFlag = true
                    while (start <= end) {
                        val c = bankName[if (startFlag) start else end]
                        if (startFlag) {
                            if (c <= ' ') {
                                start++
                            } else {
                                startFlag = false
                            }
                        } else if (endFlag) {
                            if (c <= ' ') {
                                end--
                            } else {
                                endFlag = false
                            }
                        }
                        if (!startFlag && !endFlag) {
                            break
                        }
                    }
                    val bankNameFinal = bankName.subSequence(start, end + 1).toString()
                    val bankAccText = findViewById(R.id.invoice_bank_code_text) as EditText
                    val bankAcc = bankAccText.text.toString()
                    // Spaces inserted by formatBankCode are removed, so only the digits are sent.
                    val bankAccFinal = bankAcc.replace(" ".toRegex(), "")
                    val addressText = findViewById(R.id.invoice_address_text) as EditText
                    val address = addressText.text.toString()
                    start = 0
                    end = address.length - 1
                    startFlag = true
                    endFlag = true
                    while (start <= end) {
                        val c = address[if (startFlag) start else end]
                        if (startFlag) {
                            if (c <= ' ') {
                                start++
                            } else {
                                startFlag = false
                            }
                        } else if (endFlag) {
                            if (c <= ' ') {
                                end--
                            } else {
                                endFlag = false
                            }
                        }
                        if (!startFlag && !endFlag) {
                            break
                        }
                    }
                    val addressFinal = address.subSequence(start, end + 1).toString()
                    val phoneText = findViewById(R.id.invoice_phone_text) as EditText
                    val phone = phoneText.text.toString()
                    start = 0
                    end = phone.length - 1
                    startFlag = true
                    endFlag = true
                    while (start <= end) {
                        val c = phone[if (startFlag) start else end]
                        if (startFlag) {
                            if (c <= ' ') {
                                start++
                            } else {
                                startFlag = false
                            }
                        } else if (endFlag) {
                            if (c <= ' ') {
                                end--
                            } else {
                                endFlag = false
                            }
                        }
                        if (!startFlag && !endFlag) {
                            break
                        }
                    }
                    val phoneFinal = phone.subSequence(start, end + 1).toString()
                    // All six values must be non-empty after cleaning; a field holding only spaces
                    // counts as empty.
                    if (invoiceHeadFinal.isNotEmpty() && taxCodeFinal.isNotEmpty() && bankNameFinal.isNotEmpty() && bankAccFinal.isNotEmpty() && addressFinal.isNotEmpty() && phoneFinal.isNotEmpty()) {
                        (findViewById(R.id.right_btn) as Button).isEnabled = false
                        // The special-invoice overload takes the header, type value, tax code,
                        // bank name, bank account, address and phone in that order.
                        userApi.postUpdateInvoice(invoice!!.invoice_id, AppPreferences.getAuthToken(), invoiceHeadFinal, invoiceType.value, taxCodeFinal, bankNameFinal, bankAccFinal, addressFinal, phoneFinal).enqueue(updateCallback)
                    } else {
                        toast.showMessageRes(R.string.warning_not_complete_input)
                    }
                }
                InvoiceType.CompanyNormal -> {
                    val headerText = findViewById(R.id.invoice_header_text) as EditText
                    val invoiceHead = headerText.text.toString()
                    // Same cleaning as in the special case: spaces removed from the header and the
                    // tax code trimmed at both ends.
                    val invoiceHeadFinal = invoiceHead.replace(" ".toRegex(), "")
                    val taxCodeText = findViewById(R.id.invoice_tax_text) as EditText
                    val taxCode = taxCodeText.text.toString()
                    var start = 0
                    var end = taxCode.length - 1
                    var startFlag = true
                    var endFlag = true
                    while (start <= end) {
                        val c = taxCode[if (startFlag) start else end]
                        if (startFlag) {
                            if (c <= ' ') {
                                start++
                            } else {
                                startFlag = false
                            }
                        } else if (endFlag) {
                            if (c <= ' ') {
                                end--
                            } else {
                                endFlag = false
                            }
                        }
                        if (!startFlag && !endFlag) {
                            break
                        }
                    }
                    val taxCodeFinal = taxCode.subSequence(start, end + 1).toString()
                    // Only the header and tax code are required here; the hidden bank, address and
                    // phone fields are ignored.
                    if (invoiceHeadFinal.isNotEmpty() && taxCodeFinal.isNotEmpty()) {
                        (findViewById(R.id.right_btn) as Button).isEnabled = false
                        // In this overload the tax code comes before the type value.
                        userApi.postUpdateInvoice(invoice!!.invoice_id, AppPreferences.getAuthToken(), invoiceHeadFinal, taxCodeFinal, invoiceType.value).enqueue(updateCallback)
                    } else {
                        toast.showMessageRes(R.string.warning_not_complete_input)
                    }
                }
                InvoiceType.PersonNormal -> {
                    val headerText = findViewById(R.id.invoice_header_text) as EditText
                    val invoiceHead = headerText.text.toString()
                    // For a person invoice the header is only trimmed at both ends, so spaces
                    // inside it are kept.
                    var start = 0
                    var end = invoiceHead.length - 1
                    var startFlag = true
                    var endFlag = true
                    while (start <= end) {
                        val c = invoiceHead[if (startFlag) start else end]
                        if (startFlag) {
                            if (c <= ' ') {
                                start++
                            } else {
                                startFlag = false
                            }
                        } else if (endFlag) {
                            if (c <= ' ') {
                                end--
                            } else {
                                endFlag = false
                            }
                        }
                        if (!startFlag && !endFlag) {
                            break
                        }
                    }
                    val invoiceHeadFinal = invoiceHead.subSequence(start, end + 1).toString()
                    // A header made only of spaces or control characters trims down to empty and
                    // is rejected.
                    if (invoiceHeadFinal.isEmpty()) {
                        toast.showMessageRes(R.string.warning_not_complete_input)
                    } else {
                        (findViewById(R.id.right_btn) as Button).isEnabled = false
                        // Person invoices send only the id, token, header and type value.
                        userApi.postUpdateInvoice(invoice!!.invoice_id, AppPreferences.getAuthToken(), invoiceHeadFinal, invoiceType.value).enqueue(updateCallback)
                    }
                }
            }
        }
    }

    /**
     * True only while formatBankCode is running, and set only by the bank-account watcher. The key
     * listener reads it to tell formatter-inserted spaces from typed ones.
     */
    private var formatting: Boolean = false

    /**
     * Reports this screen's resume and pause to the analytics agent so usage time is tracked.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Dismisses the toast so it does not stay attached to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    /**
     * Switches between the two company kinds and updates the icon and the bank, address and phone
     * rows. It is wired only in the company branch of onCreate, so it is never reached from
     * PersonNormal.
     */
    private fun toggleSpecialInvoice() {
        // Any kind other than CompanySpecial turns special mode on; CompanySpecial falls back to
        // CompanyNormal.
        if (InvoiceType.CompanySpecial != invoiceType) {
            (findViewById(R.id.btn_invoice_special) as ImageButton).setImageResource(R.drawable.check_btn_open)
            invoiceType = InvoiceType.CompanySpecial
            (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.bank_split).visibility = View.VISIBLE
            (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.bank_code_split).visibility = View.VISIBLE
            (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.address_split).visibility = View.VISIBLE
            (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.phone_split).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.btn_invoice_special) as ImageButton).setImageResource(R.drawable.check_btn_close)
            invoiceType = InvoiceType.CompanyNormal
            (findViewById(R.id.invoice_bank_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.bank_split).visibility = View.GONE
            (findViewById(R.id.invoice_bank_code_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.bank_code_split).visibility = View.GONE
            (findViewById(R.id.invoice_address_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.address_split).visibility = View.GONE
            (findViewById(R.id.invoice_phone_layout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.phone_split).visibility = View.GONE
        }
    }

    /**
     * Handles the result of every update request. Both paths dismiss the progress dialog and
     * re-enable the save button disabled before sending.
     */
    private inner class InvoiceUpdateCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            (findViewById(R.id.right_btn) as Button).isEnabled = true
            // A response counts as a success only when the HTTP call succeeded, a body is present
            // and its result_code is 0.
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    // The server's message is shown either way; only on success is finish() passed
                    // along with it, so the screen closes when the message is done.
                    toast.showMessage(response.body()?.result) {
                        finish()
                    }
                } else {//失败
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        /**
         * Network errors and other call failures show the generic no-response message and leave
         * the screen open for another try.
         */
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            (findViewById(R.id.right_btn) as Button).isEnabled = true
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Input filter for the bank-account field: allows digits and spaces, caps the whole text at
     * maxLength and lets spaces through only while formatting is true.
     */
    private inner class InvoiceNumberKeyListener : NumberKeyListener() {
        /**
         * Reports a numeric input type, so a number keyboard is requested.
         */
        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        /**
         * The space is accepted here so the formatter can insert it; filter blocks it when typed.
         */
        override fun getAcceptedChars(): CharArray {
            return digitChars
        }

        /**
         * Builds the text the field would hold after the edit and turns the edit away by returning
         * "" when it is too long or is a space typed outside formatting.
         */
        override fun filter(source: CharSequence, start: Int, end: Int,
                            dest: Spanned, dstart: Int, dend: Int): CharSequence {
            // NumberKeyListener returns null when every character in the source is accepted, and
            // otherwise returns the source with rejected characters removed.
            var filtered = super.filter(source, start, end, dest, dstart, dend)

            // Null means the source passed unchanged, so the inserted range is used as is.
            if (filtered == null) {
                filtered = source.subSequence(start, end)
            }

            // The prospective text is the old text up to dstart, the new characters, then the old
            // text from dend on.
            val builder = dest.subSequence(0, dstart).toString() + filtered + dest.subSequence(dend, dest.length)
            // Spaces may only be inserted by the formatter, not typed
            return if (builder.length > maxLength) {
                ""
            } else if (filtered == " " && !formatting) {
                ""
            } else {
                filtered
            }
        }

        /**
         * 39 characters fit exactly 32 digits in eight groups of four plus the seven spaces
         * between them.
         */
        private val maxLength = 39

        private val digitChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')
    }

    companion object {

        // Regroups the digits into blocks of four separated by single spaces
        fun formatBankCode(s: Editable, start: Int) {
            // Only digits remain here; every position of s is rewritten from this string further
            // down.
            val sourceStr = s.toString().replace(" ".toRegex(), "")
            // Separator count: one per full group of four after the first digit. 9 digits give (9
            // - 1) / 4 = 2 spaces; 1 digit gives 0.
            val space = if (sourceStr.length - 1 > 0) (sourceStr.length - 1) / 4 else 0
            val sb = StringBuilder()
            // Number of characters s lacks to reach the target length minus one; the loop runs
            // maxSpace + 1 times, so s is padded exactly up to sourceStr.length + space.
            val maxSpace = sourceStr.length + space - s.length - 1
            var count = 0
            // Example: "1234 56789" has 9 digits, space 2 and length 10, so maxSpace is 0 and one
            // space is appended, giving length 11.
            while (count <= maxSpace) {
                sb.append(" ")
                count++
            }
            // The padding only sets the length; its contents are overwritten in the rewrite loop
            // below.
            s.append(sb)
            //多删除空格
            val realSpace = s.length - sourceStr.length - space
            // True when s is still longer than the target, as after deleting a digit. The surplus
            // characters can come from any position because everything is rewritten afterwards.
            if (sourceStr.length + space - s.length < 0) {
                var i = start
                // When the edit position lies past the end, the surplus is cut from the tail
                // instead. Example: "1234 678 9" (length 10, 8 digits, 1 space) has realSpace 1,
                // so one character is removed, leaving 9.
                if (start >= s.length) {
                    i = s.length - realSpace
                }
                s.delete(i, i + realSpace)
            }
            // j walks sourceStr while i walks s; j moves only on digit slots, so each digit is
            // used once and in order.
            var j = 0
            var i = 0
            val max = s.length - 1
            while (i <= max) {
                // Every fifth slot (indices 4, 9, 14, ...) holds a space, so 9 digits become "1234
                // 5678 9".
                if (i % 5 == 4) {
                    s.replace(i, i + 1, " ")
                } else {
                    s.replace(i, i + 1, sourceStr.substring(j, j + 1))
                    j++
                }
                i++
            }
        }
    }
}
