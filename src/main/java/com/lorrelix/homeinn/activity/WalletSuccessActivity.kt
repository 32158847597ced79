/*
 * Shows a confirmation after money is added to the wallet, with the "price" int extra filled into
 * an HTML-formatted message. Both the Done button and Back open a wallet screen, passing "special"
 * as true and a tab id in "sel_side".
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.HotelUtils

class WalletSuccessActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_success)
        // A missing "price" extra is formatted as 0, and the formatted string goes through
        // HotelUtils.fromHtml before it is shown.
        findViewById<TextView>(R.id.wallet_success_des).text =
                HotelUtils.fromHtml(getString(R.string.wallet_add_suc_des_format, intent.getIntExtra("price", 0)))
        findViewById<Button>(R.id.btn_done).setOnClickListener {
            var intent = Intent(this@WalletSuccessActivity, UserWalletDetailActivity::class.java)
            intent.putExtra("special", true)
            intent.putExtra("sel_side", com.bthhotels.rulv.R.id.content_tab_right)
            startActivity(intent)
        }
    }

    /**
     * Back opens UserWalletActivity, not the detail screen that Done opens, and then lets the
     * default handling finish this screen.
     */
    override fun onBackPressed() {
        val intent = Intent(this, UserWalletActivity::class.java)
        intent.putExtra("special", true)
        intent.putExtra("sel_side", com.bthhotels.rulv.R.id.content_tab_right)
        startActivity(intent)
        super.onBackPressed()
    }

}
