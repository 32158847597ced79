/*
 * Shows the gift card purchase screen, sizing both card images from the screen width and wiring
 * taps to other screens. The chosen card type lives in giftType, which giftClick sets and the buy
 * button's listener reads to pick between the native order screen and a web purchase page. The
 * order list, redeem and three help rows each log an analytics event and open their own screen.
 * The options menu opens purchase history, and onResume/onPause keep the analytics session paired
 * with the activity's lifecycle.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.growingio.android.sdk.instrumentation.Instrumented
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity

class GiftCardActivity : BaseActivity() {

    /**
     * Starts as "e_gift", so a tap on buy before any giftClick goes to the native order screen;
     * only "gift" switches it to the web route.
     */
    private var giftType = "e_gift";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_card)
        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)
        // Two cards side by side with 50dp of margins, image ratio 510x345
        val d = (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, dm)) / 2 * 345 / 510.0f
        // Example: a 1080px-wide screen at density 3 gives 50dp = 150px, so (1080 - 150) / 2 * 345
        // / 510 ≈ 314.6, truncated to 314px high; the width stays MATCH_PARENT and both images
        // share this one params object.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d.toInt())
        (findViewById<ImageView>(R.id.gift_card_1)).layoutParams = params
        (findViewById<ImageView>(R.id.gift_card_2)).layoutParams = params
        (findViewById<Button>(R.id.buy_gift_card_btn)).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                // Any value other than exactly "e_gift" takes the web branch, so giftClick must
                // keep to these two strings.
                if (giftType.equals("e_gift")) {
                    val intent = Intent(this@GiftCardActivity, GiftOrderSubmitActivity::class.java)
                    startActivity(intent)
                } else {
                    // The "%1$s" placeholder is left unformatted in the string handed to
                    // WebViewActivity, along with need_token = true.
                    val url = ServiceFactory.appBaseUrl + "static/redirect/gift_card_buy?auth_code=%1\$s"
                    val intent = Intent(this@GiftCardActivity, WebViewActivity::class.java)
                    intent.putExtra("url_data", url)
                    intent.putExtra("need_token", true)
                    intent.putExtra("web_title", getString(R.string.label_good))
                    startActivity(intent)
                }
                // Logged after either branch starts its activity, so every tap on buy counts once
                // whichever route is taken.
                MobclickAgent.onEvent(this@GiftCardActivity, "gift_buy")
            }
        })

        (findViewById<LinearLayout>(R.id.gift_card_order)).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                MobclickAgent.onEvent(this@GiftCardActivity, "gift_order_list");
                val intent = Intent(this@GiftCardActivity, GiftCardOrderListActivity::class.java)
                startActivity(intent)
            }
        });

        (findViewById<LinearLayout>(R.id.layout_gift_receive)).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                MobclickAgent.onEvent(this@GiftCardActivity, "gift_exchange");
                val intent = Intent(this@GiftCardActivity, GiftCardReceiveActivity::class.java);
                startActivity(intent);
            }
        });

        (findViewById<LinearLayout>(R.id.layout_tips_1)).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                // The "type" value p1, p2 or p3 tells the three help rows apart under the one
                // "gift_question" event.
                val map: MutableMap<String, String> = HashMap()
                map.put("type", "p1")
                MobclickAgent.onEvent(this@GiftCardActivity, "gift_question", map)
                val intent = Intent(this@GiftCardActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.text_gift_problem_1))
                // The fragment after "#" selects the section of the shared answer page; the other
                // help rows differ only in fragment and title.
                intent.putExtra("url_data", ServiceFactory.appBaseUrl + "/api/v4/static_pages/gift_answer#invoice")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }
        });

        (findViewById<LinearLayout>(R.id.layout_tips_2)).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                val map: MutableMap<String, String> = HashMap()
                map.put("type", "p2")
                MobclickAgent.onEvent(this@GiftCardActivity, "gift_question", map)
                val intent = Intent(this@GiftCardActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.text_gift_problem_2))
                intent.putExtra("url_data", ServiceFactory.appBaseUrl + "/api/v4/static_pages/gift_answer#transfer")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }
        });

        (findViewById<LinearLayout>(R.id.layout_tips_3)).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                val map: MutableMap<String, String> = HashMap()
                map.put("type", "p3")
                MobclickAgent.onEvent(this@GiftCardActivity, "gift_question", map)
                val intent = Intent(this@GiftCardActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.text_gift_problem_3))
                intent.putExtra("url_data", ServiceFactory.appBaseUrl + "/api/v4/static_pages/gift_answer#refund")
                intent.putExtra("show_more", false)
                startActivity(intent)
            }
        });
    }

    /**
     * Both indicators are cleared first so that at most one stays selected; a view id matching
     * neither layout leaves both cleared and giftType unchanged.
     */
    fun giftClick(view: View) {
        (findViewById<ImageView>(R.id.e_gift_card_btn)).setSelected(false)
        (findViewById<ImageView>(R.id.gift_card_btn)).setSelected(false)
        when (view.id) {
            R.id.layout_gift -> {
                MobclickAgent.onEvent(this, "gift_card")
                giftType = "gift"
                (findViewById<ImageView>(R.id.gift_card_btn)).setSelected(true)
            }
            R.id.layout_e_gift -> {
                MobclickAgent.onEvent(this, "gift_e_card")
                giftType = "e_gift"
                (findViewById<ImageView>(R.id.e_gift_card_btn)).setSelected(true)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_gift_card, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only gift_his is handled here and returns true to consume the tap; any other item falls
        // through to the superclass.
        when (item.getItemId()) {
            R.id.gift_his -> {
                val intent = Intent(this, GiftRecordActivity::class.java)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause below so each visible period of this screen is
        // reported as one session.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
