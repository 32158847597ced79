/*
 * Runs a gift card invoice form that is prefilled from the launching Intent's extras and returns
 * the edited values to the caller as result extras. onCreate copies the extras into the string
 * fields and the views. Each InputWatcher then writes trimmed text back into its field, and the
 * city picker callback sets province, city and district. The done button checks the fields with
 * isFormValid, sets confirmed and calls onBackPressed, which returns RESULT_OK with every field
 * only when confirmed is true and RESULT_CANCELED otherwise. invoiceType "C" shows the tax code
 * row and makes the tax code required; "P" hides it.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.model.CnCity
import com.lorrelix.homeinn.model.CnDistrict
import com.lorrelix.homeinn.model.CnProvince
import com.lorrelix.homeinn.util.LocalDataStore

class GiftCardInvoiceActivity : BaseActivity() {
    private lateinit var toastHelper: ToastDialog

    private var provinceData: CnProvince? = null
    private var cityData: CnCity? = null
    private var countyData: CnDistrict? = null

    /**
     * Decides in onBackPressed whether the caller gets the entered values. Only the done button
     * sets it to true, after validation passes, so the system back key and the no-invoice button
     * both cancel.
     */
    private var confirmed = false

    /**
     * Only "C" and "P" are handled. onCreate turns any incoming value other than "P", including a
     * missing extra, into "C".
     */
    private var invoiceType: String? = ""
    private var title: String? = ""
    private var taxCode: String? = ""

    private var invoiceName: String? = ""
    private var invoiceTel: String? = ""
    private var invoiceAddress: String? = ""
    private var city: String? = ""
    private var province: String? = ""
    private var district: String? = ""

    private lateinit var cityDialog: CityPickerDialog

    /**
     * Passes only when all seven of name, phone, address, district, city, province and title are
     * non-null and non-empty. The tax code is also required only for type "C", so type "P" with an
     * empty taxCode passes.
     */
    private fun isFormValid(): Boolean {
        if (invoiceName.isNullOrEmpty() || invoiceTel.isNullOrEmpty() || invoiceAddress.isNullOrEmpty() || district.isNullOrEmpty() || city.isNullOrEmpty() || province.isNullOrEmpty() || title.isNullOrEmpty()) {
            return false
        } else if (invoiceType == "C" && taxCode.isNullOrEmpty()) {
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_invoice)
        toastHelper = ToastDialog(this)

        // Shows the invoice delivery section and the no-invoice button, and hides the wallet
        // delivery and invoice content sections of the shared layout.
        findViewById<Button>(R.id.btn_no_invoice).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_wallet_delivery).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_invoice_delivery).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layout_invoice_content).visibility = View.GONE
        findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        // Leaves with RESULT_CANCELED, because confirmed is false when onBackPressed runs.
        findViewById<Button>(R.id.btn_no_invoice).setOnClickListener {
            MobclickAgent.onEvent(this, "gift_invoice_no_need")
            confirmed = false
            onBackPressed()
        }

        // After onCreate, this callback is the only place the province, city and district names
        // change. It overwrites the area label and all three names with the picked values.
        cityDialog = CityPickerDialog(this, R.style.AppDialog_tans_Bottom) { selectProvince, selectCity, selectCounty ->
            findViewById<TextView>(R.id.invoice_area_text).text = "$selectProvince $selectCity $selectCounty"
            provinceData = LocalDataStore.findProvinceByName(this, selectProvince)
            cityData = LocalDataStore.findCityByName(this, selectCity)
            countyData = LocalDataStore.findDistrictByName(this, selectCounty)
            city = selectCity
            province = selectProvince
            district = selectCounty
        }

        // Yields null when the extra is absent. The normalization below then maps null to "C".
        invoiceType = intent.getStringExtra("invoice_type")

        // Preselects the company option. The branch that follows the extras reads re-applies
        // either option, so this is only the starting state.
        findViewById<ImageView>(R.id.invoice_special_check).isSelected = false
        findViewById<ImageView>(R.id.invoice_normal_check).isSelected = false
        findViewById<ImageView>(R.id.invoice_special_check).isSelected = true
        findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
        findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)

        // Keep invoiceType in step with the company option selected above, unless a personal
        // invoice was handed back in: the "P" branch below then selects the personal option.
        if (invoiceType != "P") invoiceType = "C"

        // Selects the personal option, hides the tax code row and switches the header hint. A tax
        // code already typed stays in taxCode but is no longer required.
        findViewById<LinearLayout>(R.id.invoice_normal_layout).setOnClickListener {
            HashMap<String, String>().put("type", "self")
            findViewById<ImageView>(R.id.invoice_special_check).isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check).isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check).isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.GONE
            findViewById<View>(R.id.invoice_tax_split).visibility = View.GONE
            findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_self)
            invoiceType = "P"
        }

        findViewById<LinearLayout>(R.id.invoice_special_layout).setOnClickListener {
            HashMap<String, String>().put("type", "company")
            findViewById<ImageView>(R.id.invoice_special_check).isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check).isSelected = false
            findViewById<ImageView>(R.id.invoice_special_check).isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
            findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)
            invoiceType = "C"
        }

        // Each watcher carries a key that onTextChanged maps to one field: name, mobile, address,
        // head (title) and tax (taxCode).
        findViewById<EditText>(R.id.invoice_name_input).addTextChangedListener(InputWatcher("name"))
        findViewById<EditText>(R.id.invoice_contact_input).addTextChangedListener(InputWatcher("mobile"))
        findViewById<EditText>(R.id.invoice_address_input).addTextChangedListener(InputWatcher("address"))
        findViewById<EditText>(R.id.invoice_header_input).addTextChangedListener(InputWatcher("head"))
        findViewById<EditText>(R.id.invoice_tag_input).addTextChangedListener(InputWatcher("tax"))

        // When validation fails, the first matching check picks the message. Example: title
        // "Acme", type "C" and an empty taxCode give the no-tax-code toast. A filled title and tax
        // code with an empty phone give the general delivery warning.
        findViewById<Button>(R.id.btn_done).setOnClickListener {
            if (isFormValid()) {
                confirmed = true
                onBackPressed()
            } else {
                if (title.isNullOrEmpty()) {
                    toastHelper.showMessageRes(com.lorrelix.homeinn.R.string.invoice_no_header)
                } else if (invoiceType == "C" && taxCode.isNullOrEmpty()) {
                    toastHelper.showMessageRes(com.lorrelix.homeinn.R.string.invoice_no_tax_code)
                } else {
                    toastHelper.showMessageRes(com.lorrelix.homeinn.R.string.invoice_delivery_input_warning)
                }
            }

        }

        // These reads happen after the watchers are attached. The setText calls below therefore go
        // through InputWatcher, and the text fields end up holding the trimmed text.
        invoiceName = intent.getStringExtra("invoice_name")
        invoiceAddress = intent.getStringExtra("invoice_address")
        invoiceTel = intent.getStringExtra("invoice_tel")
        district = intent.getStringExtra("district")
        city = intent.getStringExtra("city")
        province = intent.getStringExtra("province")
        title = intent.getStringExtra("title")
        taxCode = intent.getStringExtra("tax_code")

        findViewById<EditText>(R.id.invoice_name_input)?.setText(invoiceName)
        findViewById<EditText>(R.id.invoice_contact_input)?.setText(invoiceTel)
        findViewById<TextView>(R.id.invoice_area_text)?.text = ("$province $city $district")
        findViewById<EditText>(R.id.invoice_address_input)?.setText(invoiceAddress)
        findViewById<EditText>(R.id.invoice_tag_input)?.setText(taxCode)
        findViewById<EditText>(R.id.invoice_header_input)?.setText(title)
        // The launching Intent must supply the province, city and district extras, because !!
        // throws on null.
        provinceData = LocalDataStore.findProvinceByName(this, province!!)
        cityData = LocalDataStore.findCityByName(this, city!!)
        countyData = LocalDataStore.findDistrictByName(this, district!!)
        // Syncs the radio images, the tax row and the header hint with the normalized invoiceType,
        // so a "P" handed in by the caller shows as personal.
        if (invoiceType == "P") {
            findViewById<ImageView>(R.id.invoice_special_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.GONE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.GONE
            findViewById<EditText>(R.id.invoice_header_input)?.setHint(getString(com.lorrelix.homeinn.R.string.invoice_header_self))
        } else {
            findViewById<ImageView>(R.id.invoice_special_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_special_check)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.VISIBLE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.invoice_header_input)?.hint = getString(com.lorrelix.homeinn.R.string.invoice_header_comp)
        }
        // The region dialog opens only from this row. Its callback fills the area fields.
        findViewById<LinearLayout>(R.id.invoice_province_layout)?.setOnClickListener {
            cityDialog.show()
        }
    }

    /**
     * Pushes each edit straight into the activity's fields, so isFormValid and onBackPressed read
     * the latest text without querying the views. Text is trimmed first, so whitespace-only input
     * counts as empty. An unknown key changes nothing.
     */
    private inner class InputWatcher(private val mType: String) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            when (mType) {
                "address" -> invoiceAddress = s.toString().trim()
                "mobile" -> invoiceTel = s.toString().trim()
                "tax" -> taxCode = s.toString().trim()
                "head" -> title = s.toString().trim()
                "name" -> invoiceName = s.toString().trim()
            }
        }

        override fun afterTextChanged(s: Editable) {

        }
    }


    /**
     * setResult must run before super.onBackPressed finishes the activity, or the caller will not
     * see the result. The extras use the same keys onCreate reads, so the caller can pass the
     * returned Intent's values back in unchanged.
     */
    override fun onBackPressed() {
        if (confirmed) {
            val intent = Intent()
            intent.putExtra("invoice_name", invoiceName)
            intent.putExtra("invoice_tel", invoiceTel)
            intent.putExtra("invoice_address", invoiceAddress)
            intent.putExtra("district", district)
            intent.putExtra("city", city)
            intent.putExtra("province", province)
            intent.putExtra("title", title)
            intent.putExtra("invoice_type", invoiceType)
            intent.putExtra("tax_code", taxCode)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        super.onBackPressed()
    }

    /**
     * Reports the screen resume to the analytics SDK. It is paired with the onPause call below.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
