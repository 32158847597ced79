/*
 * Collects invoice and mailing details for one wallet trade record passed in the intent, then
 * submits them in two chained requests. onCreate wires click and text listeners that all write
 * into the shared delivery object, then starts a fetch of the saved details. deliveryCallback
 * replaces delivery with the server copy when there is one and calls updateViews to fill the form.
 * The done button checks delivery with isDeliveryComplete and posts it as the saved address. Only
 * when invoiceCallback sees result_code 0 does it post the invoice request carrying the trade's
 * value and log_seq, and resultCallback reports the outcome.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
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
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CnCity
import com.lorrelix.homeinn.model.CnDistrict
import com.lorrelix.homeinn.model.CnProvince
import com.lorrelix.homeinn.model.InvoiceInfo2
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.BillRecord as TradeData
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletInvoiceActivity : BaseActivity() {

    private lateinit var inflater: LayoutInflater
    private lateinit var toast: ToastDialog
    private lateinit var userApi: UserAPIService

    private lateinit var provinceAdapter: ProvinceAdapter
    private lateinit var cityAdapter: CityAdapter
    private lateinit var districtAdapter: DistrictAdapter
    private var province: CnProvince? = null
    private var city: CnCity? = null
    private var district: CnDistrict? = null

    /**
     * Single mutable form model read by validation and by both request builders. Watchers, the
     * picker lambda and the toggles read this property on each call, so when deliveryCallback
     * swaps in the server copy they all write to the new instance.
     */
    private lateinit var delivery: InvoiceInfo2
    /**
     * Read once from preferences; only its balance is used, to gate the second delivery option.
     */
    private var wallet: MemberInfo? = null
    private lateinit var cityDialog: CityPickerDialog
    /**
     * Its value and log_seq are read only when the second request is built in invoiceCallback.
     */
    private var tradeData: TradeData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The trade_item extra is required: a missing extra, or one of another type, makes this
        // non-null cast throw.
        tradeData = intent.getSerializableExtra("trade_item") as TradeData

        setContentView(R.layout.activity_wallet_invoice)

        inflater = LayoutInflater.from(this)
        userApi = ServiceFactory.getUserService()
        provinceAdapter = ProvinceAdapter()
        cityAdapter = CityAdapter()
        districtAdapter = DistrictAdapter()

        toast = ToastDialog(this)

        delivery = InvoiceInfo2()
        wallet = PreferenceManager.getUserData()

        // Runs with the three names the picker chose. The names go into delivery as they are,
        // while the store lookups fill province, city and district. The zip code comes from the
        // matched city, so if city is null zip_code becomes empty and isDeliveryComplete later
        // rejects the form.
        cityDialog = CityPickerDialog(this, R.style.AppDialog_tans_Bottom) { provinceName, cityName, districtName ->
            findViewById<TextView>(R.id.invoice_area_text).setText(provinceName + " " + cityName + " " + districtName)
            province = LocalDataStore.findProvinceByName(this@WalletInvoiceActivity, provinceName)
            city = LocalDataStore.findCityByName(this@WalletInvoiceActivity, cityName)
            district = LocalDataStore.findDistrictByName(this@WalletInvoiceActivity, districtName)
            delivery.city = cityName
            delivery.province = provinceName
            delivery.district = districtName
            delivery.zip_code = city?.zipcode ?: ""
        }

        // invoice_type: 0 = company invoice, 1 = personal invoice
        findViewById<ImageView>(R.id.invoice_special_check).isSelected = false
        findViewById<ImageView>(R.id.invoice_normal_check).isSelected = false
        // Clearing both marks before setting one leaves exactly one type marked; the toggles and
        // updateViews repeat the same steps.
        findViewById<ImageView>(R.id.invoice_special_check).isSelected = true
        // Company mode shows the tax row, because company invoices are the only ones whose tax
        // code is checked and sent.
        findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
        findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)
        // Default until the server reply; updateViews then shows whatever invoice_type the loaded
        // record holds.
        delivery.invoice_type = 0

        // Switching to personal hides the tax row but keeps any typed tax_code in delivery. While
        // invoice_type is 1, that code is neither checked nor sent.
        findViewById<LinearLayout>(R.id.invoice_normal_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val map = HashMap<String, String>()
                map.put("type", "self")
                // The analytics event records which tab was picked, "self" here and "company" in
                // the other toggle.
                MobclickAgent.onEvent(this@WalletInvoiceActivity, "wallet_invoice_tab", map)
                findViewById<ImageView>(R.id.invoice_special_check).isSelected = false
                findViewById<ImageView>(R.id.invoice_normal_check).isSelected = false
                findViewById<ImageView>(R.id.invoice_normal_check).isSelected = true
                findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.GONE
                findViewById<View>(R.id.invoice_tax_split).visibility = View.GONE
                findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_self)
                delivery.invoice_type = 1
            }
        })

        findViewById<LinearLayout>(R.id.invoice_special_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val map = HashMap<String, String>()
                map.put("type", "company")
                MobclickAgent.onEvent(this@WalletInvoiceActivity, "wallet_invoice_tab", map)
                findViewById<ImageView>(R.id.invoice_special_check).isSelected = false
                findViewById<ImageView>(R.id.invoice_normal_check).isSelected = false
                findViewById<ImageView>(R.id.invoice_special_check).isSelected = true
                findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
                findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)
                delivery.invoice_type = 0
            }
        })

        findViewById<Button>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Validation gates the whole chain; nothing is sent unless every required field is
                // non-empty.
                if (isDeliveryComplete()) {
                    val map = HashMap<String, String>()
                    map.put("name", delivery.name)
                    map.put("mobile", delivery.mobile)
                    map.put("province", delivery.province)
                    map.put("city", delivery.city)
                    map.put("district", delivery.district)
                    map.put("address", delivery.address)
                    map.put("express_type", delivery.express_type)
                    map.put("zip_code", delivery.zip_code)
                    map.put("invoice_head", delivery.invoice_head)
                    // tax_code is added only for company invoices. This first map carries no
                    // invoice_type field at all.
                    if (delivery.invoice_type == 0) {
                        map.put("tax_code", delivery.tax_code)
                    }
                    map.put("invoice_content", delivery.invoice_content)
                    map.put("auth_token", PreferenceManager.getAuthToken())

                    // The form stays hidden while the chain runs. Every callback path restores it
                    // except the one that starts the second request.
                    showState(STATE_LOADING)
                    findViewById<ScrollView>(R.id.invoice_content_layout).visibility = View.GONE
                    userApi.postAddDelivery(map).enqueue(invoiceCallback)
                } else {
                    // Picks the first specific message: an empty header first, then a company
                    // invoice missing its tax code. Any other gap, such as name, address, region,
                    // zip or content, gets the one general warning.
                    if (delivery.invoice_head.isNullOrEmpty()) {
                        toast.showMessageRes(R.string.invoice_no_header)
                    } else if (delivery.invoice_type == 0 && delivery.tax_code.isNullOrEmpty()) {
                        toast.showMessageRes(R.string.invoice_no_tax_code)
                    } else {
                        toast.showMessageRes(R.string.invoice_delivery_input_warning)
                    }
                }
            }
        })
        // Each watcher stores the trimmed text in its delivery field, so "  abc " is saved as
        // "abc" and an input of only spaces counts as empty.
        findViewById<EditText>(R.id.invoice_name_input).addTextChangedListener(TextChangeWatcher("name"))
        findViewById<EditText>(R.id.invoice_contact_input).addTextChangedListener(TextChangeWatcher("mobile"))
        findViewById<EditText>(R.id.invoice_address_input).addTextChangedListener(TextChangeWatcher("address"))
        findViewById<EditText>(R.id.invoice_header_input).addTextChangedListener(TextChangeWatcher("head"))
        findViewById<EditText>(R.id.invoice_tag_input).addTextChangedListener(TextChangeWatcher("tax"))

        findViewById<LinearLayout>(R.id.delivery_normal_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.sf_check).isSelected = false
                findViewById<ImageView>(R.id.normal_check).isSelected = false
                // Both options share the same two check images and differ only in the express_type
                // code they store.
                delivery.express_type = "01"
                findViewById<ImageView>(R.id.normal_check).isSelected = true
            }
        })
        // A balance of 9 leaves this option disabled and 10 or more enables it. updateViews also
        // greys its labels when the balance is below 10.
        findViewById<LinearLayout>(R.id.delivery_sf_layout).isEnabled = wallet!!.balance >= 10
        findViewById<LinearLayout>(R.id.delivery_sf_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.sf_check).isSelected = false
                findViewById<ImageView>(R.id.normal_check).isSelected = false
                delivery.express_type = "02"
                findViewById<ImageView>(R.id.sf_check).isSelected = true
            }
        })

        // The picked region is handled by the lambda passed to cityDialog above.
        findViewById<LinearLayout>(R.id.invoice_province_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cityDialog.show()
            }
        })

        // The initial fetch hides the form. deliveryCallback shows it again on success and on
        // failure, so the form can be used even when no details were saved before.
        showState(STATE_LOADING)
        findViewById<ScrollView>(R.id.invoice_content_layout).visibility = View.GONE
        userApi.getDelivery(PreferenceManager.getAuthToken()).enqueue(deliveryCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any message still showing when the activity is destroyed.
        toast.dismiss()
    }

    /**
     * Returns false at the first null or empty field, checked in this order. tax_code is required
     * only when invoice_type is 0: invoice_type 1 with an empty tax_code still passes.
     */
    private fun isDeliveryComplete(): Boolean {
        if (delivery.name.isNullOrEmpty()) {
            return false
        }
        if (delivery.mobile.isNullOrEmpty()) {
            return false
        }
        if (delivery.address.isNullOrEmpty()) {
            return false
        }
        if (delivery.district.isNullOrEmpty()) {
            return false
        }
        if (delivery.city.isNullOrEmpty()) {
            return false
        }
        if (delivery.province.isNullOrEmpty()) {
            return false
        }
        if (delivery.zip_code.isNullOrEmpty()) {
            return false
        }
        if (delivery.express_type.isNullOrEmpty()) {
            return false
        }
        if (delivery.invoice_head.isNullOrEmpty()) {
            return false
        }
        if (delivery.invoice_content.isNullOrEmpty()) {
            return false
        }
        if (delivery.invoice_type == 0 && delivery.tax_code.isNullOrEmpty()) {
            return false
        }
        return true
    }

    /**
     * Copies delivery into the inputs. Each setText fires the matching TextChangeWatcher, which
     * writes the trimmed text back into delivery, so loaded fields end up trimmed. The area line
     * joins the three names with spaces, and the lookups reset province, city and district to
     * match the loaded names.
     */
    private fun updateViews() {
        findViewById<EditText>(R.id.invoice_name_input)?.setText(delivery.name)
        findViewById<EditText>(R.id.invoice_contact_input)?.setText(delivery.mobile)
        findViewById<TextView>(R.id.invoice_area_text)?.setText(delivery.province + " " + delivery.city + " " + delivery.district)
        findViewById<EditText>(R.id.invoice_address_input)?.setText(delivery.address)

        findViewById<EditText>(R.id.invoice_tag_input)?.setText(delivery.tax_code)
        findViewById<EditText>(R.id.invoice_header_input)?.setText(delivery.invoice_head)

        province = LocalDataStore.findProvinceByName(this, delivery.province)
        city = LocalDataStore.findCityByName(this, delivery.city)
        district = LocalDataStore.findDistrictByName(this, delivery.district)

        // Any invoice_type other than 1 is shown as a company invoice.
        if (delivery.invoice_type == 1) {
            findViewById<ImageView>(R.id.invoice_special_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.GONE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.GONE
            findViewById<EditText>(R.id.invoice_header_input)?.hint = getString(R.string.invoice_header_self)
        } else {
            findViewById<ImageView>(R.id.invoice_special_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_normal_check)?.isSelected = false
            findViewById<ImageView>(R.id.invoice_special_check)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.VISIBLE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.invoice_header_input)?.hint = getString(R.string.invoice_header_comp)
        }


        findViewById<ImageView>(R.id.sf_check)?.isSelected = false
        findViewById<ImageView>(R.id.normal_check)?.isSelected = false
        // Reset to "01" on every call, whatever the loaded record held, so the first option is
        // always the one marked afterwards.
        delivery.express_type = "01"
        // Only disables; a balance of 10 or more leaves the option as onCreate set it.
        if (wallet!!.balance < 10) {
            findViewById<LinearLayout>(R.id.delivery_sf_layout)?.isEnabled = false
            findViewById<TextView>(R.id.sf_text)?.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
            findViewById<TextView>(R.id.sf_des_text)?.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
        }
        findViewById<ImageView>(R.id.normal_check)?.isSelected = true
    }

    /**
     * The key passed in picks which delivery field this watcher fills. A key outside the five
     * cases makes every change a no-op, and only onTextChanged does any work.
     */
    private inner class TextChangeWatcher(mType: String) : TextWatcher {

        private val type = mType

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            when (type) {
                "name" -> {
                    delivery.name = s.toString().trim()
                }
                "mobile" -> {
                    delivery.mobile = s.toString().trim()
                }
                "address" -> {
                    delivery.address = s.toString().trim()
                }
                "tax" -> {
                    delivery.tax_code = s.toString().trim()
                }
                "head" -> {
                    delivery.invoice_head = s.toString().trim()
                }
            }
        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    /**
     * Lists provinces by name in item_country rows and reuses a recycled row when one is given.
     * The list starts empty, so getCount is 0 until it is filled.
     */
    private inner class ProvinceAdapter : BaseAdapter() {
        private var provinces: MutableList<CnProvince>? = ArrayList()

        override fun getItem(position: Int): Any? {
            return provinces?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return provinces?.count() ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView

            // A new row is inflated only when no recycled view is offered. It is inflated with no
            // parent and is not attached.
            if (view == null) {
                view = inflater.inflate(R.layout.item_country, null, false)
            }

            // Non-null assertion: a position past the list's end throws rather than returning an
            // empty row.
            val item = provinces?.get(position)!!

            val textView = view!!.findViewById<TextView>(R.id.country_text)
            textView.text = item.provincename

            return view
        }
    }

    /**
     * Same row handling as ProvinceAdapter, showing cityname. The list starts null, so getCount
     * returns 0 through the elvis and getItem returns null.
     */
    private inner class CityAdapter : BaseAdapter() {
        private var cities: MutableList<CnCity>? = null

        override fun getItem(position: Int): Any? {
            return cities?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return cities?.count() ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView

            if (view == null) {
                view = inflater.inflate(R.layout.item_country, null, false)
            }

            val item = cities?.get(position)!!

            val textView = view!!.findViewById<TextView>(R.id.country_text)
            textView.text = item.cityname

            return view
        }
    }

    /**
     * Same row handling again, showing districtname. Its null list likewise gives a count of 0.
     */
    private inner class DistrictAdapter : BaseAdapter() {
        private var districts: MutableList<CnDistrict>? = null

        override fun getItem(position: Int): Any? {
            return districts?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return districts?.count() ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView

            if (view == null) {
                view = inflater.inflate(R.layout.item_country, null, false)
            }

            val item = districts?.get(position)!!

            val textView = view!!.findViewById<TextView>(R.id.country_text)
            textView.text = item.districtname

            return view
        }
    }

    /**
     * First step, the fetch of saved details. On a successful reply with non-null data, the server
     * record replaces the blank InvoiceInfo2 made in onCreate; otherwise the blank one stays.
     * Either way the form is shown and updateViews runs, so the express default and the balance
     * check always apply.
     */
    private val deliveryCallback = object : Callback<ApiResponse<InvoiceInfo2>> {
        override fun onResponse(call: Call<ApiResponse<InvoiceInfo2>>?, response: Response<ApiResponse<InvoiceInfo2>>?) {
            showState(STATE_CONTENT)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            if (response?.isSuccessful ?: false && response!!.body()?.data != null) {
                delivery = response.body()?.data!!
            }
            updateViews()
        }

        // A network failure leaves the blank record, and the user fills everything in by hand.
        override fun onFailure(call: Call<ApiResponse<InvoiceInfo2>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            updateViews()
        }
    }

    /**
     * Second step of the submit chain. A reply counts as success only if the HTTP call succeeded,
     * a body exists and result_code is 0.
     */
    private val invoiceCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            // On success the loading state stays and the invoice request goes out at once; the
            // form stays hidden until resultCallback restores it.
            if (response?.isSuccessful ?: false && response!!.body() != null && response.body()!!.result_code == 0) {
                val map = HashMap<String, String>()
                map.put("auth_token", PreferenceManager.getAuthToken())
                map.put("name", delivery.name)
                map.put("mobile", delivery.mobile)
                map.put("province", delivery.province)
                map.put("city", delivery.city)
                map.put("district", delivery.district)
                map.put("address", delivery.address)
                map.put("zip_code", delivery.zip_code)
                // This request uses its own codes for the invoice type: 0 becomes "02", and 1 or
                // any other non-zero value becomes "01".
                map.put("invoice_type", if (delivery.invoice_type == 0) "02" else "01")
                map.put("invoice_head", delivery.invoice_head)
                map.put("invoice_content", delivery.invoice_content)
                if (delivery.invoice_type == 0) {
                    map.put("tax_code", delivery.tax_code)
                }
                map.put("express_type", delivery.express_type)
                // Amount and log_seq tie the invoice to the trade record from the intent; value is
                // sent in its string form.
                map.put("invoice_money", tradeData!!.value.toString())
                map.put("log_seq", tradeData!!.log_seq)
                userApi.postGetInvoice(map).enqueue(resultCallback)
            } else {
                showState(STATE_CONTENT)
                findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
                // Shows the server's result text when it is non-empty, else the generic
                // no-response message.
                if (!response?.body()?.result.isNullOrEmpty())
                    toast.showMessage(response?.body()?.result)
                else
                    toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Final step. It always restores the form first, then reports the server's result.
     */
    private val resultCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showState(STATE_CONTENT)
            findViewById<ScrollView>(R.id.invoice_content_layout)?.visibility = View.VISIBLE
            if (response?.isSuccessful ?: false && response!!.body() != null && response.body()!!.result_code == 0) {
                // On result_code 0 the server message is shown, and the block passed to
                // showMessage opens the wallet detail screen.
                toast.showMessage(response.body()!!.result) {
                    val intent = Intent(this@WalletInvoiceActivity, UserWalletDetailActivity::class.java)
                    intent.putExtra("special", true)
                    intent.putExtra("sel_side", com.bthhotels.rulv.R.id.content_tab_right)
                    // With CLEAR_TOP, if the wallet detail screen is already in the task, the
                    // activities above it, this one among them, are closed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            } else {
                // Same fallback as in invoiceCallback: the server text if there is any, else the
                // generic message.
                if (!response?.body()?.result.isNullOrEmpty())
                    toast.showMessage(response?.body()?.result)
                else
                    toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

}
