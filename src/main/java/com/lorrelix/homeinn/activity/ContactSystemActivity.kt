/*
 * Shows the device's phone contacts as a list grouped by initial letter and returns the tapped
 * contact's name and number to the caller. onCreate asks for READ_CONTACTS when it is missing and
 * otherwise calls loadContacts, which builds the adapter, wires the list and side bar, and starts
 * an asynchronous content query. ContactQueryHandler turns each returned row into ContentValues
 * with a cleaned number and passes the list to ContactAdapter.updateList. updateList fills the
 * shared letterPositions map, which the side bar reads to scroll and getView mirrors when deciding
 * where to draw headers.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.app.Activity
import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.view.ListSideBar

import java.util.regex.Pattern

class ContactSystemActivity : BaseActivity() {

    private var sectionLetters = arrayOf<String>()
    /**
     * Maps each section initial to the list index of the first row in its run, filled by
     * updateList and read by the side-bar listener.
     */
    private var letterPositions: HashMap<String, Int>? = null
    private var adapter: ContactAdapter? = null

    /**
     * Name of the ContentValues key and provider column whose value decides each row's section;
     * loadContacts sets it from the SDK level before any query.
     */
    private var sortColumn = "phonebook_label"

    private val tag = "ContactSystemActivity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_contact)
        // Contacts load here only when permission is already held; otherwise they load from
        // onRequestPermissionsResult after the dialog's request.
        val readPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        if (!readPermissionGranted) {//申请读取通讯录的权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                val readPermissionDialog = PermissionDialog(this).apply {
                    cancelOutside(true)
                    setTitles(R.string.label_permission_read_contacts_title)
                    setContent(R.string.label_permission_read_contacts_rationale)
                    setFirstButton(R.string.label_request_permission, View.OnClickListener {
                        ActivityCompat.requestPermissions(this@ContactSystemActivity, arrayOf(Manifest.permission.READ_CONTACTS), CODE_FIRST)
                    })
                    setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                        dismiss()
                    })
                }
                readPermissionDialog.show()
            } else {
                val readPermissionDialog = PermissionDialog(this).apply {
                    cancelOutside(true)
                    setTitles(R.string.label_permission_read_contacts_title)
                    setContent(R.string.label_permission_read_contacts_rationale)
                    setFirstButton(R.string.label_request_permission, View.OnClickListener {
                        ActivityCompat.requestPermissions(this@ContactSystemActivity, arrayOf(Manifest.permission.READ_CONTACTS), CODE_FIRST)
                    })
                    setSecondButton(R.string.label_request_permission_cancel, View.OnClickListener {
                        dismiss()
                    })
                }
                readPermissionDialog.show()
            }
        }

        if (readPermissionGranted) {
            loadContacts()
        }
    }

    private fun loadContacts() {

        // The adapter's init resets letterPositions and sectionLetters, so the side-bar listener
        // below never sees a null map.
        adapter = ContactAdapter(this)
        sortColumn = if (Build.VERSION.SDK_INT > 18) {
            "phonebook_label"
        } else {
            "sort_key"
        }
        val listView = findViewById(R.id.contact_list) as ListView
        listView.adapter = adapter
        // Hands back the tapped row's name under the "name" extra and its cleaned number under
        // "phone", then closes with RESULT_OK.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            this@ContactSystemActivity.setResult(Activity.RESULT_OK, Intent().putExtra(nameKey, adapter!!.getItemAt(position).getAsString(nameKey)).putExtra("phone", adapter!!.getItemAt(position).getAsString(numberKey)))
            this@ContactSystemActivity.finish()
        }
        val alphaView = findViewById(R.id.MyLetterListView01) as ListSideBar
        alphaView.setSideTexts(resources.getStringArray(R.array.contact_sider))

        alphaView.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {
            // Letters with no contacts have no map entry and are ignored, so the list does not
            // move.
            override fun onLetterChanged(letter: String) {
                if (letterPositions!![letter] != null) {
                    //取得该首字母的位置
                    val position = letterPositions!![letter]!!
                    // 根据正确的位置移动列表焦点
                    listView.setSelection(position)
                }
            }
        })

        letterPositions = HashMap()
        var searchString: String? = null
        val uri = Uri.parse("content://com.android.contacts/data/phones")
        // The extra sortColumn value is fetched only above SDK 18; onQueryComplete reads index 4
        // under the same check, so both version tests must stay in step.
        val projection = if (Build.VERSION.SDK_INT > 18) {
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.SORT_KEY_PRIMARY, sortColumn)
        } else {
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.SORT_KEY_PRIMARY)
        }

        val cr = contentResolver
        val queryHandler = ContactQueryHandler(cr)
        // The selection is null, so every phone row is returned, sorted by the primary sort key
        // with localized collation; the result arrives in ContactQueryHandler.onQueryComplete.
        queryHandler.startQuery(0, null, uri, projection, searchString, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc")
    }

    override fun onResume() {
        super.onResume()
        // Umeng analytics session tracking; each onResume call is paired with onPause below.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any result carrying this request code leads to loadContacts; other codes go to the
        // default handling.
        if (requestCode == CODE_FIRST) {//申请一般权限返回code是REQUEST_CODE_PERMISSION
            loadContacts()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private inner class ContactQueryHandler(cr: ContentResolver) : AsyncQueryHandler(cr) {


        /**
         * 查询到System contact
         *
         * @see android.content.AsyncQueryHandler.onQueryComplete
         */
        override fun onQueryComplete(token: Int, cookie: Any?, c: Cursor?) {
            // A null or empty cursor leaves the adapter's current list in place.
            if (c != null && c.count > 0) {
                val list = ArrayList<ContentValues>()
                c.moveToFirst()
                // Each row becomes one ContentValues; e.g. "+86 138 0000 0000" loses "+86" and
                // then all spaces, giving "13800000000", while "010 1234" only loses spaces.
                for (i in 0..c.count - 1) {
                    val cv = ContentValues()
                    c.moveToPosition(i)//从0开始
                    val name = c.getString(1)
                    val phoneNum = c.getString(2)//& 2:data1
                    val sortKeyValue = c.getString(3)

                    if (phoneNum.startsWith("+86")) {//去掉“+86”和空格
                        cv.put(nameKey, name)
                        cv.put(numberKey, phoneNum.substring(3).replace(" ".toRegex(), ""))
                        cv.put(sortKey, sortKeyValue)
                    } else {//去掉空格
                        cv.put(nameKey, name)
                        cv.put(numberKey, phoneNum.replace(" ".toRegex(), ""))
                        cv.put(sortKey, sortKeyValue)
                    }

                    // On SDK 18 and below the grouping value is the primary sort key itself,
                    // stored again under sortColumn.
                    if (Build.VERSION.SDK_INT > 18) {
                        cv.put(sortColumn, c.getString(4))//&4 : sortColumn
                    } else {
                        cv.put(sortColumn, sortKeyValue)
                    }
                    list.add(cv)
                }
                if (list.size > 0) {
                    adapter!!.updateList(list)
                }
            }
            // The cursor is closed here on every path, including the empty case.
            c?.close()
        }
    }

    /**
     * Holds the current contact rows and derives section headers from each row's sortColumn value
     * via getSectionInitial.
     */
    private inner class ContactAdapter(context: Context) : BaseAdapter() {

        private var items: List<ContentValues>? = null
        private val inflater: LayoutInflater

        init {
            items = ArrayList()
            inflater = LayoutInflater.from(context)
            letterPositions = HashMap()
            sectionLetters = ArrayList<String>().toTypedArray()
        }


        override fun getItem(position: Int): Any {
            return this.getItemAt(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items!!.size
        }

        fun getItemAt(position: Int): ContentValues {
            return items!![position]
        }

        /**
         * A row opens a new section when its initial differs from the previous row's; index 0 is
         * compared with " ", which getSectionInitial never returns, so it always opens one. For
         * sort values "An", "Bo", "bi", "Cy" the initials are A, B, B, C and the map becomes A→0,
         * B→1, C→3.
         */
        fun updateList(list: List<ContentValues>) {
            items = list
            val sections = ArrayList<String>()
            if (!list.isEmpty()) {
                for (i in list.indices) {
                    var previous = " "
                    if (i - 1 >= 0) {
                        previous = getSectionInitial(list[i - 1].getAsString(sortColumn))//从sortColumn取值
                    }
                    if (previous != getSectionInitial(list[i].getAsString(sortColumn))) {//从sortColumn取值
                        val name = getSectionInitial(list[i].getAsString(sortColumn))//从sortColumn取值
                        // The map is not cleared here, so put overwrites; an initial whose rows
                        // are not contiguous maps to the start of its last run.
                        letterPositions!!.put(name, i)
                        sections.add(name)
                    }
                }
            }
            sectionLetters = sections.toTypedArray()
            // Tells the ListView to redraw, which calls getView for the visible rows against the
            // new list.
            notifyDataSetChanged()
        }

        /**
         * Recycles convertView when given; the header visibility is therefore set in both branches
         * so a reused view does not keep the previous row's state.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_sys_contact, null, false)
            }

            val system = items!![position]
            val username_tv = convertView!!.findViewById(R.id.name) as TextView
            val layout = convertView.findViewById<View>(R.id.alpha_layout)
            val alphaTV = convertView.findViewById(R.id.alpha) as TextView
            val number = convertView.findViewById(R.id.number) as TextView

            username_tv.text = system.getAsString(nameKey)
            number.text = system.getAsString(numberKey)

            // Uses the same previous-row comparison as updateList, so headers appear exactly at
            // the indices stored in letterPositions.
            val section = getSectionInitial(items!![position].getAsString(sortColumn))//从sortColumn取值
            // 判断当前位置是不是与该section tag相同
            var previousSection = " "
            if (position - 1 >= 0) {
                previousSection = getSectionInitial(items!![position - 1].getAsString(sortColumn))//从sortColumn取值
            }
            if (previousSection != section) {
                layout.visibility = View.VISIBLE
                alphaTV.visibility = View.VISIBLE
                alphaTV.text = section
            } else {
                layout.visibility = View.GONE
                alphaTV.visibility = View.GONE
            }
            return convertView
        }

        /**
         * 若sortColumn为null，那就把它当成#字符串
         */
        private fun getSectionInitial(section: String?): String {
            // Reduces a sort value to one uppercase ASCII letter or "#": "zhang" gives "Z", while
            // null, blank strings and ones starting with a digit or non-Latin character give "#".
            if (section == null)
                return "#"
            // The trim drops every character at or below space, including control characters,
            // before the first character is checked.
            val string = section.trim { it <= ' ' }
            if (string.isEmpty()) {//导致java.lang.StringIndexOutOfBoundsException: length=0; index=1
                return "#"
            }
            val result: String
            val pattern = Pattern.compile("^[A-Za-z]+$")
            val matcher = pattern.matcher("" + string[0])
            if (matcher.matches()) {
                result = (string[0].toString() + "").toUpperCase()
            } else {
                result = "#"
            }
            return result
        }
    }

    /**
     * Keys shared by the query handler, the adapter and the result Intent; nameKey doubles as the
     * extra name for the contact's name.
     */
    companion object {
        private val nameKey = "name"
        private val numberKey = "number"
        private val sortKey = "sort_key"
    }
}
