package com.lorrelix.homeinn.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.SplashActivity
import com.lorrelix.homeinn.db.CityDao
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.LocalDataStore
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start as the platform makes it, against the server stand-in: the launcher activity
 * syncs the start data and moves on to the main screen, whose tabs are then opened in turn. Run as
 * a test it checks what the first screens show; AppStart runs the same tour with the system
 * property homeinn.start.pictures naming a folder, and then each screen is also saved there as a
 * picture and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class StartTest {

    private val pictures = System.getProperty("homeinn.start.pictures")?.let { File(it).apply { mkdirs() } }
    private var shown = 0

    @Before
    fun startServer() {
        StubServer.start()
    }

    @After
    fun stopServer() {
        StubServer.stop()
    }

    @Test
    fun theLauncherSyncsTheStartDataAndOpensEachMainTabFilledFromTheServer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        show("splash", splash)
        until("the splash screen moves on") { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val app = splash.application
        until("the start data comes from the server") {
            AppPreferences.getHomeData().get("version")?.asString == "2" && AppPreferences.getFestivalVersion() == "2"
                    && CityDao.getInstance(app).allCities.size == 3 && LocalDataStore.getFilters(app).any { it.name == "新开业" }
                    && AppPreferences.getLandingData() != null
        }
        println("start data: cities ${CityDao.getInstance(app).allCities.map { it.name }}, brands " +
                "${LocalDataStore.getAllBrands(app).map { it.name }}, filters ${LocalDataStore.getFilters(app).map { it.name }}, " +
                "festivals version ${AppPreferences.getFestivalVersion()}, landing page \"${AppPreferences.getLandingData()!!.title}\", " +
                "home configuration version ${AppPreferences.getHomeData().get("version").asString}")

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        until("the main screen asks for the location") { dialog() != null }
        show("location-permission", main)
        // Declined, as a user may: the home tab then shows the last city, Shanghai.
        dialog()!!.findViewById<View>(R.id.second_btn).performClick()

        val tabs = listOf(
                Triple("home", com.bthhotels.rulv.R.id.main_tab_home, "上海两日游"),
                Triple("hotel", R.id.main_tab_hotel, "快捷酒店(上海静安寺店)"),
                Triple("travel", com.bthhotels.rulv.R.id.main_tab_travel, "注册/登录后开启全新行程"),
                Triple("property", R.id.main_tab_property, "登录/注册 查看会员权益"),
                Triple("user", R.id.main_tab_user, "登录享受更多会员权益"))
        for ((name, tab, text) in tabs) {
            main.findViewById<View>(tab).performClick()
            until("the $name tab shows \"$text\"") { texts(main.window.decorView).contains(text) }
            show("tab-$name", main)
            // The city's welcome over the home tab is closed, as a user would.
            dialog()?.findViewById<View>(R.id.back_btn)?.performClick()
        }
        assertTrue(texts(main.window.decorView).containsAll(listOf("首页", "酒店", "行程", "权益", "我的")))

        // The next start shows the landing page the first one fetched, which can be skipped.
        val again = Robolectric.buildActivity(SplashActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        until("the next start shows the landing page") {
            again.findViewById<View>(R.id.jump_btn).isShown && again.findViewById<ImageView>(R.id.imgLanding).drawable != null
        }
        show("splash-landing", again)
        again.findViewById<View>(R.id.jump_btn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    private fun until(what: String, cond: () -> Boolean) {
        try {
            waitFor(cond)
        } catch (e: IllegalStateException) {
            throw AssertionError("$what: not within 30 s")
        }
    }

    /** Prints the screen's texts and those of a dialog over it, and saves both as pictures. */
    private fun show(name: String, activity: Activity) {
        val folder = pictures ?: return
        shown++
        // A moment for the images the screen is still loading.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        val windows = listOfNotNull(name to activity.window.decorView, dialog()?.let { "$name-dialog" to it.window!!.decorView })
        for ((file, view) in windows) {
            val picture = File(folder, String.format("%02d-%s.png", shown, file))
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            FileOutputStream(picture).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("$file (${picture.path}): ${texts(view).joinToString(" | ")}")
        }
    }
}
