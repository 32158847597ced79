/*
 * Shows a bottom sheet that loads a Contact array through UserAPIService.getContact and lets the
 * user pick one. onStart fetches only while nothing is cached. getContact shows the progress panel
 * and enqueues contactCallBack, which hides every panel and then shows exactly one: the list, the
 * warning panel or the no-data panel. Tapping a row passes that Contact to the select callback and
 * dismisses the dialog. right_btn runs the system callback and leaves the dialog open.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ContactAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Contact
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactChoiceDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {

    private var view: View
    private var userApi: UserAPIService
    private var adapter: ContactAdapter
    private var contactList: XRecyclerView
    /**
     * Cached result. It stays null until a response has result_code 0 and non-null data, and it is
     * reset to null on every failure so onStart fetches again. An empty array counts as loaded and
     * is not fetched again.
     */
    private var contact: Array<Contact>? = null
    /**
     * Both callbacks default to no-ops, so taps made before the setters are called run nothing
     * beyond the row tap's dismiss.
     */
    private var select: (Contact) -> Unit = {}
    private var system: () -> Unit = {}

    init {
        setBottomStyle()
        setCanceledOnTouchOutside(true)
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_contact_sel, null, false)
        setContentViews(view)
        userApi = ServiceFactory.getUserService()
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener { dismiss() }
        // The adapter reports the tapped Contact. select runs before dismiss, so the caller
        // receives it while the dialog is still showing.
        adapter = ContactAdapter(context) {
            select(it)
            dismiss()
        }
        contactList = view.findViewById<View>(com.bthhotels.rulv.R.id.contact_item_list) as XRecyclerView
        contactList.layoutManager = LinearLayoutManager(context)
        // Pull-to-load, pull-to-refresh and swipe are all turned off, so the list only ever shows
        // the single fetched result.
        contactList.setPullLoadMoreEnable(false)
        contactList.setPullRefreshEnable(false)
        contactList.setSwipeEnable(false)
        contactList.adapter = adapter
        view.findViewById<View>(com.bthhotels.rulv.R.id.right_btn).setOnClickListener { system() }
    }

    /**
     * This property is initialized after the init block runs, so init must not use it; getContact,
     * called from onStart, is its only user. On Android, Retrofit delivers enqueue callbacks on
     * the main thread, so the views are changed directly here.
     */
    private val contactCallBack = object : Callback<ApiResponse<Array<Contact>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Contact>>>?, t: Throwable?) {
            view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            view.findViewById<View>(R.id.warning_layout).visibility = View.GONE
            view.findViewById<View>(com.bthhotels.rulv.R.id.contact_item_list).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
            contact = null
            view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            adapter.contacts = null
        }

        override fun onResponse(call: Call<ApiResponse<Array<Contact>>>?, response: Response<ApiResponse<Array<Contact>>>?) {
            view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            view.findViewById<View>(R.id.warning_layout).visibility = View.GONE
            view.findViewById<View>(com.bthhotels.rulv.R.id.contact_item_list).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
            // A null or non-2xx response shows the no-data panel. An HTTP success with a non-zero
            // result_code, or with a null body, falls to the else branch and shows the warning
            // panel instead.
            if (response == null || !response.isSuccessful) {
                contact = null
                view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
                adapter.contacts = null
                return
            }
            // Example: result_code 0 with three contacts shows the list and hands all three to the
            // adapter. result_code 0 with an empty or null array shows the warning panel.
            if (response.body()?.result_code == 0) {
                contact = response.body()?.data
                if (contact == null || contact!!.isEmpty()) {
                    view.findViewById<View>(R.id.warning_layout).visibility = View.VISIBLE
                    adapter.contacts = null
                } else {
                    view.findViewById<View>(com.bthhotels.rulv.R.id.contact_item_list).visibility = View.VISIBLE
                    adapter.contacts = contact!!
                }
            } else {
                contact = null
                view.findViewById<View>(R.id.warning_layout).visibility = View.VISIBLE
                adapter.contacts = null
            }
        }
    }

    /**
     * Runs each time the dialog is shown, so reopening after a failed load retries, while a loaded
     * result is reused.
     */
    override fun onStart() {
        super.onStart()
        if (contact == null) {
            getContact()
        }
    }

    private fun getContact() {
        view.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
        view.findViewById<View>(R.id.warning_layout).visibility = View.GONE
        // INVISIBLE keeps the list's space in the layout while the progress panel is showing.
        view.findViewById<View>(com.bthhotels.rulv.R.id.contact_item_list).visibility = View.INVISIBLE
        userApi.getContact(PreferenceManager.getAuthToken()).enqueue(contactCallBack)
    }

    /**
     * Only the last listener set is kept; it should be set before the user can tap a row.
     */
    fun setOnContactSelect(lis: (Contact) -> Unit) {
        this.select = lis
    }

    fun setOnSelSysContact(lis: () -> Unit) {
        this.system = lis
    }

    override fun show() {
        super.show()
    }
}
