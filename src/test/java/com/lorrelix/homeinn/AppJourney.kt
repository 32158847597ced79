package com.lorrelix.homeinn

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.SplashActivity
import com.lorrelix.homeinn.activity.UnionBindActivity
import com.lorrelix.homeinn.activity.UnionVerifyActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowDialog

/*
 * The app as a user reaches it, against the server stand-in (StubServer started by the test): the
 * launcher's start, sign-in on the user tab, the next screen a control starts, results fed back.
 */

/** The server stand-in, started afresh (seeded from its data) before each test and stopped after it. */
class StubServerRule : ExternalResource() {
    override fun before() {
        StubServer.start()
    }

    override fun after() {
        StubServer.stop()
    }
}

/** The seeded member of the server stand-in. */
const val MEMBER_PHONE = "13800138000"

/** Launcher → splash (start data synced) → main screen, its location prompt declined. */
fun startApp(): MainActivity {
    val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    val main = splash.next<MainActivity>()
    waitFor { dialog() != null }
    dialog()!!.findViewById<View>(R.id.second_btn).performClick()
    return main
}

/** Signs in on the user tab with this phone (and any password), and waits for the member's user tab. */
fun signIn(main: MainActivity, phone: String = MEMBER_PHONE): MainActivity {
    main.findViewById<View>(R.id.main_tab_user).performClick()
    waitFor { main.findViewById<View>(R.id.login_confirm_btn)?.isShown == true }
    main.findViewById<EditText>(R.id.login_id_input).setText(phone)
    main.findViewById<EditText>(R.id.login_pwd_input).setText("secret1")
    tap(main.findViewById(R.id.login_confirm_btn))
    waitFor { AppPreferences.getUserData()?.auth_token?.isNotEmpty() == true && main.findViewById<View>(R.id.user_name_text)?.isShown == true }
    return main
}

/**
 * The screen this activity started last (once it has started one: a server's answer may come
 * first), created from the intent it started it with.
 */
inline fun <reified T : Activity> Activity.next(): T {
    waitFor { shadowOf(this).peekNextStartedActivity() != null }
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(T::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** The text this screen's view shows. */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Hands the result this screen finished with back to the screen that started it for one. */
fun Activity.returnTo(caller: Activity) {
    shadowOf(caller).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)
}

/** The dialog shown last, while it shows. */
fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The texts shown under view, in layout order. */
fun texts(view: View, found: MutableList<String> = ArrayList()): List<String> {
    if (view is TextView && view.isShown && view.text.isNotBlank()) found.add(view.text.toString())
    if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), found)
    return found
}

/**
 * The shown view under root whose text is this (a list is first laid out tall, so that all its
 * rows exist), or null.
 */
fun withText(root: View, text: String): View? {
    if (root is RecyclerView && root.isShown) {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width.coerceAtLeast(480), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(root.left, root.top, root.left + root.measuredWidth, root.top + 8000)
    }
    if (root is TextView && root.isShown && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
    return null
}

/** Taps the shown text under root, or the nearest ancestor of it that takes taps, once it shows. */
fun tapText(root: View, text: String) {
    waitFor { withText(root, text) != null }
    var view: View = withText(root, text)!!
    while (!view.isClickable && view.parent is View) view = view.parent as View
    tap(view)
}

/** Taps a control as a user can: only while it shows and is enabled. */
fun tap(view: View) {
    assertTrue("$view: not shown or not enabled", view.isShown && view.isEnabled)
    view.performClick()
}

/**
 * Brings a running screen back to the front, as the platform does: paused while other screens
 * showed, handed the intent one of them started for it (if any: the main screen is single-task),
 * resumed.
 */
fun <T : Activity> T.toFront(intent: Intent? = null): T {
    intent?.let { assertEquals(javaClass.name, it.component!!.className) }
    val controller: ActivityController<*> = ReflectionHelpers.callConstructor(ActivityController::class.java,
            ClassParameter.from(Activity::class.java, this), ClassParameter.from(Intent::class.java, this.intent))
    controller.pause()
    intent?.let { controller.newIntent(it) }
    controller.resume()
    return this
}

/** The web page screen this one started last: its title and, once it loads, the address it shows. */
fun Activity.nextPage(): Pair<String, String> {
    val page = next<WebViewActivity>()
    val web = shadowOf(page.findViewById<WebView>(R.id.web_view))
    waitFor { web.lastLoadedUrl != null }
    return page.findViewById<TextView>(R.id.txt_title).text.toString() to web.lastLoadedUrl
}

/** The hotel tab's list → the hotel of this name, once its page has its details. */
fun openHotel(main: MainActivity, name: String): HotelRoomActivity {
    main.findViewById<View>(R.id.main_tab_hotel).performClick()
    tapText(main.window.decorView, name)
    val hotel = main.next<HotelRoomActivity>()
    waitFor { hotel.findViewById<View>(R.id.favorite_btn).hasOnClickListeners() }
    return hotel
}

/** Signed in: the hotel's page → this room opened → its first 预订 → the order form. */
fun bookRoom(main: MainActivity, hotel: String, room: String): OrderSubmitActivity {
    val page = openHotel(main, hotel)
    val rooms = page.findViewById<View>(R.id.room_rv)
    waitFor { withText(rooms, room) != null }
    var row = withText(rooms, room)!!
    while (row.parent !is RecyclerView) row = row.parent as View
    tap(row.findViewById(R.id.right_layout))
    tapText(rooms, "预订")
    return page.next()
}

/**
 * A new card's number typed on UnionPay's verify screen → its bind screen, which shows the number
 * as given, with the member's phone typed in.
 */
fun UnionVerifyActivity.bindNewCard(number: String, shown: String): UnionBindActivity {
    findViewById<EditText>(R.id.union_card_num_input).setText(number)
    tap(findViewById(R.id.union_next_btn))
    val bind = next<UnionBindActivity>()
    assertEquals(shown, bind.text(R.id.union_card_num))
    bind.findViewById<EditText>(R.id.union_phone_num).setText(MEMBER_PHONE)
    return bind
}
