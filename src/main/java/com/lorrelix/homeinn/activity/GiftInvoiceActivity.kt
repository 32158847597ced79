/*
 * Collects invoice and delivery details for an order and submits them to the server. The order
 * number and price come from the launching intent. Company type "C" is preselected. Text watchers
 * copy each input into a field, and the area picker fills province, city and county. The done
 * button checks those fields in isFormValid and then sends one supplementInvoice request.
 * responseCallback hides the progress dialog and shows the server's message, finishing the
 * activity only on a successful response.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CnCity
import com.lorrelix.homeinn.model.CnDistrict
import com.lorrelix.homeinn.model.CnProvince
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_wallet_invoice.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Collects invoice and delivery details for a gift order and submits them.
 */

class GiftInvoiceActivity : BaseActivity() {

    private lateinit var cityDialog: CityPickerDialog
    /**
     * Province, city and district records looked up by the names chosen in the area picker; they
     * are only assigned in the picker callback.
     */
    private var invoiceOrder: CnProvince? = null
    private var invoiceDetail: CnCity? = null
    private var invoiceConfig: CnDistrict? = null
    /**
     * Read from the "price" extra, 0 when absent, and passed unchanged to supplementInvoice.
     */
    private var price = 0
    /**
     * "C" (company) makes the tax code required; "P" (personal) does not. Set at startup and by
     * the two type-row click listeners.
     */
    private var invoiceType = ""
    /**
     * This field and the next four always hold the trimmed current text of their inputs, written
     * by FieldTextWatcher.
     */
    private var invoiceHeader = ""
    private var taxCode = ""
    private var name = ""
    private var mobile = ""
    private var address = ""
    /**
     * These three stay empty until the user picks an area, which keeps isFormValid false.
     */
    private var city = ""
    private var province = ""
    private var county = ""

    private var orderNo = ""

    private lateinit var userApi: UserAPIService

    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_invoice)
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        userApi = ServiceFactory.getUserService()


        layout_wallet_delivery.visibility = View.GONE

        layout_invoice_delivery.visibility = View.VISIBLE

        layout_invoice_content.visibility = View.GONE
        view_line.visibility = View.VISIBLE

        // Sent as the order identifier in the submission.
        orderNo = intent.getStringExtra("order_no")

        price = intent.getIntExtra("price", 0)

        btn_no_invoice.setOnClickListener {
            finish()
        }

        // The callback receives three names, shows them separated by spaces and keeps the raw
        // names for the address string built on submit.
        cityDialog = CityPickerDialog(this, R.style.AppDialog_tans_Bottom, { selectProvince, selectCity, selectCounty ->
            invoice_area_text.text = "$selectProvince $selectCity $selectCounty"
            invoiceOrder = LocalDataStore.findProvinceByName(this, selectProvince)
            invoiceDetail = LocalDataStore.findCityByName(this, selectCity)
            invoiceConfig = LocalDataStore.findDistrictByName(this, selectCounty)
            city = selectCity
            province = selectProvince
            county = selectCounty
        })

        invoice_delivery_tip.text = "快递（配送费到付）"

        // Clearing both marks before setting one keeps the two type rows exclusive; this repeats
        // the company click handler so the screen opens as type "C" with the tax row shown.
        invoice_special_check.isSelected = false
        invoice_normal_check.isSelected = false
        invoice_special_check.isSelected = true
        invoice_tax_layout.visibility = View.VISIBLE
        invoice_tax_split.visibility = View.VISIBLE
        invoice_header_input.hint = getString(R.string.invoice_header_comp)
        invoiceType = "C"


        // Switching to personal hides the tax row and stops requiring a tax code, but any typed
        // taxCode is kept and still sent.
        invoice_normal_layout.setOnClickListener {
            val param = HashMap<String, String>()
            param["type"] = "self"
            invoice_special_check.isSelected = false
            invoice_normal_check.isSelected = false

            invoice_normal_check.isSelected = true
            invoice_tax_layout.visibility = View.GONE
            invoice_tax_split.visibility = View.GONE
            invoice_header_input.hint = getString(R.string.invoice_header_self)
            invoiceType = "P"
        }

        invoice_special_layout.setOnClickListener {
            val param = HashMap<String, String>()
            param["type"] = "company"
            invoice_special_check.isSelected = false
            invoice_normal_check.isSelected = false
            invoice_special_check.isSelected = true
            invoice_tax_layout.visibility = View.VISIBLE
            invoice_tax_split.visibility = View.VISIBLE
            invoice_header_input.hint = getString(R.string.invoice_header_comp)
            invoiceType = "C"
        }

        // Each watcher's key selects which field its onTextChanged writes.
        invoice_name_input.addTextChangedListener(FieldTextWatcher("name"))
        invoice_contact_input.addTextChangedListener(FieldTextWatcher("mobile"))
        invoice_address_input.addTextChangedListener(FieldTextWatcher("address"))
        invoice_header_input.addTextChangedListener(FieldTextWatcher("head"))
        invoice_tag_input.addTextChangedListener(FieldTextWatcher("tax"))

        btn_done.setOnClickListener {

            if (isFormValid()) {
                // Parts are joined with no separator: province "A", city "B", county "C", address
                // "D" gives "ABCD".
                val addr = "$province$city$county$address"
                progressDialog.show()
                userApi.supplementInvoice(PreferenceManager.getAuthToken(), orderNo, invoiceType, invoiceHeader, taxCode, name, mobile, addr, price)
                        .enqueue(responseCallback)
            } else {
                // The checks run in the same order as isFormValid: header first, then the tax code
                // for type "C", otherwise a general warning that covers name, mobile, address and
                // area.
                if (invoiceHeader.isEmpty()) {
                    toast.showMessageRes(R.string.invoice_no_header)
                } else if (invoiceType == "C" && taxCode.isEmpty()) {
                    toast.showMessageRes(R.string.invoice_no_tax_code)
                } else {
                    toast.showMessageRes(R.string.invoice_delivery_input_warning)
                }
            }
        }

        invoice_province_layout.setOnClickListener {
            cityDialog.show()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Returns true only when all seven strings are non-empty and, for type "C", taxCode is also
     * non-empty; for example, type "P" with an empty tax code passes.
     */
    private fun isFormValid(): Boolean {
        if (name.isNotEmpty() && mobile.isNotEmpty() && address.isNotEmpty() && county.isNotEmpty()
                && city.isNotEmpty() && province.isNotEmpty() && invoiceHeader.isNotEmpty()) {
            if (invoiceType == "C" && taxCode.isEmpty())
                return false
            return true
        }
        return false
    }

    /**
     * Dismisses both dialogs so they are not left attached to the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    private inner class FieldTextWatcher constructor(private val mType: String) : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        /**
         * Runs on every edit, so the fields always match the inputs; a key with no branch leaves
         * every field unchanged.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            when (mType) {
                "name" -> name = s.toString().trim()
                "mobile" -> mobile = s.toString().trim()
                "address" -> address = s.toString().trim()
                "head" -> invoiceHeader = s.toString().trim()
                "tax" -> taxCode = s.toString().trim()
            }
        }

    }

    /**
     * One callback serves every submission; both outcomes restore the content state and hide the
     * progress dialog before showing a message.
     */
    private val responseCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showState(STATE_CONTENT)
            progressDialog.dismiss()
            invoice_content_layout?.visibility = View.VISIBLE
            // On success the server's result text is shown, and finish is passed as the toast's
            // trailing lambda, so closing the screen is tied to that message.
            if (response != null && response.isSuccessful) {
                toast.showMessage(response.body()!!.result){
                    finish()
                }
            } else {
                // error responses usually carry no parsed body
                val body = response?.body()
                // Shows the server's text when a body was parsed, otherwise a generic no-response
                // message.
                if (body != null) {
                    toast.showMessage(body.result)
                } else {
                    toast.showMessageRes(R.string.label_api_no_response)
                }
            }
        }

        // Covers network or conversion failures; the activity stays open with its inputs intact so
        // the user can submit again.
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            progressDialog.dismiss()
            invoice_content_layout?.visibility = View.VISIBLE
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }
}
