/*
 * Shows the signed-in user's contacts in a swipeable list and lets the user add or delete entries,
 * with every request sent through the user API using the stored auth token. onCreate sets up the
 * list, the add button and the swipe menu, then calls onRetry. onRetry hides the list, shows the
 * loading state and enqueues the fetch that ContactListCallback handles. A delete enqueues a
 * request that ContactDeleteCallback handles; on success it passes onRetry to the success toast. A
 * successful return from the add screen under request code 114 also reloads. When the "is_sel"
 * extra is true, tapping a contact returns its name and phone to the caller.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.swipemenu.SwipeMenu
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.ContactAdapter
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Contact
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_user_contact.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserContactActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var adapter: ContactAdapter
    /**
     * One instance is reused for every list fetch that onRetry enqueues, so each reload goes
     * through the same handler.
     */
    private val contactListCallback = ContactListCallback()
    private lateinit var toast: ToastDialog
    /**
     * One instance handles every delete request, whichever row was swiped.
     */
    private val deleteCallback = ContactDeleteCallback()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        setContentView(R.layout.activity_user_contact)

        add_btn.setOnClickListener {
            MobclickAgent.onEvent(this, "contact_add")
            // Request code 114 is matched in onActivityResult, which reloads the list only when
            // the add screen returns RESULT_OK.
            startActivityForResult(Intent(this@UserContactActivity, ContactAddActivity::class.java), 114)
        }

        adapter = ContactAdapter(this)
        // Only in selection mode does a row tap set RESULT_OK with the contact's name and phone as
        // extras and then leave the screen; otherwise no itemClick is set here.
        if (intent.getBooleanExtra("is_sel", false))
            adapter.itemClick = {
                setResult(Activity.RESULT_OK, Intent().putExtra("name", it.name).putExtra("phone", it.phone))
                onBackPressed()
            }
        contact_item_list.adapter = adapter
        contact_item_list.layoutManager = LinearLayoutManager(this)

        // Pull-to-refresh and load-more are both off, so onRetry is the only reload path; swiping
        // stays on for the delete menu.
        contact_item_list.isPullLoadMoreEnable = false
        contact_item_list.isPullRefreshEnable = false
        contact_item_list.setSwipeEnable(true)

        // Each row gets one swipe menu whose width comes from dipToPx(this), with the background
        // and title set up by SwipeMenu itself.
        contact_item_list.setMenuCreator { swipeMenu ->
            val menu = SwipeMenu(applicationContext)
            menu.initBackground()
            menu.setWidth(dipToPx(this))
            menu.initTitle()
            swipeMenu.addMenu(menu)
        }


        // Only menu index 0 deletes; pos indexes adapter.contacts, and a pos outside 0 until size
        // yields a null contact. The request sends that contact's phone and name, and the loading
        // state stays until ContactDeleteCallback replaces it.
        contact_item_list.setOnSwipedMenuItemClickListener { pos, index ->
            if (index == 0) {
                val contacts = adapter.contacts
                val contact = if (!contacts!!.isEmpty()) {
                    if (pos < contacts.size && pos >= 0) contacts[pos] else null
                } else null
                MobclickAgent.onEvent(this@UserContactActivity, "contact_del")
                showState(STATE_LOADING)
                userApi.postDelContact(AppPreferences.getAuthToken(), contact!!.phone, contact.name)
                        .enqueue(deleteCallback)
            }
        }

        setTitleResource(R.string.title_user_contact)

        onRetry()
    }

    override fun onRetry() {
        // The list stays hidden until a response decides whether there is content to show.
        contact_item_list.visibility = View.GONE
        showState(BaseActivity.STATE_LOADING)
        userApi.getContact(AppPreferences.getAuthToken()).enqueue(contactListCallback)
    }

    inner class ContactListCallback : Callback<ApiResponse<Array<Contact>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Contact>>>, t: Throwable) {
            contact_item_list.visibility = View.INVISIBLE
            showState(STATE_NO_RESPONSE)

            // Clearing the adapter keeps stale contacts from showing after a failed reload.
            adapter.contacts = null
        }

        override fun onResponse(call: Call<ApiResponse<Array<Contact>>>, response: Response<ApiResponse<Array<Contact>>>) {

            // The list stays invisible unless the data branch below makes it visible; for example,
            // result_code 0 with an empty array shows the no_data_icon empty state and sets the
            // adapter's contacts to null.
            contact_item_list.visibility = View.INVISIBLE
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null && body.result_code == 0) {
                    val contacts = if (response.body()?.data == null
                            || response.body()?.data?.size == 0) {
                        showState(BaseActivity.STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.label_no_contact))
                        null
                    } else {
                        contact_item_list.visibility = View.VISIBLE
                        response.body()?.data ?: throw NullPointerException()
                    }

                    adapter.contacts = contacts
                } else {
                    // A body that is missing or has a non-zero result_code shows the custom empty
                    // state and clears the adapter.
                    showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_no_contact), 0)
                    adapter.contacts = null
                }
                contact_item_list.isPullLoadMoreEnable = false
            } else {
                // An unsuccessful HTTP status is handled like a network failure.
                showState(STATE_NO_RESPONSE)
                adapter.contacts = null
            }

        }


    }

    inner class ContactDeleteCallback : Callback<ApiResponse<Any>> {

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showState(STATE_CONTENT)
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            if (response != null && response.isSuccessful) {
                val body = response.body()
                if (body != null && body.result_code == 0) {
                    // onRetry is handed to the toast as its callback, so the reload is tied to the
                    // success message rather than run here directly.
                    toast.showMessageRes(R.string.warning_del_contact_success) { onRetry() }
                } else {
                    // Each failure path restores the content state, so the unchanged list stays
                    // usable after the error toast.
                    showState(STATE_CONTENT)
                    toast.showMessageRes(R.string.warning_del_contact_failed)
                }
            } else {
                showState(STATE_CONTENT)
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 114 && resultCode == Activity.RESULT_OK) {
            onRetry()
        }
    }

    override fun onResume() {
        super.onResume()
        // MobclickAgent's onResume and onPause calls are paired per screen for its session
        // statistics.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
