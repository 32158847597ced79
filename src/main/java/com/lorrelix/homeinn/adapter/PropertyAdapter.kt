/*
 * Renders a member profile screen as a RecyclerView whose row types are looked up by position in
 * viewTypes and built by one view holder class per type. Callers fill viewTypes, itemCount,
 * accountInfo and the mall arrays, and RecyclerView then creates and binds rows; every holder
 * reads those shared adapter fields at bind time rather than data for its position. The header and
 * tabs rows vary text and images by account_level, and the status row formats balance, coupon and
 * point counts through highlightText. The privilege and mall rows host horizontal nested lists
 * spaced by one shared SpacingDecoration. Click listeners report to VdsAgent and then start other
 * activities.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.support.annotation.StringRes
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.UserCouponActivity
import com.lorrelix.homeinn.activity.UserScoreActivity
import com.lorrelix.homeinn.activity.UserWalletActivity
import com.lorrelix.homeinn.activity.WebViewActivity
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.model.Recs
import com.lorrelix.homeinn.util.AppPreferences

/**
 * The context must be an Activity, because the metrics field casts it to read the display; any
 * other Context type fails at construction with ClassCastException.
 */
class PropertyAdapter(private val context: Context)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type ids share 3 shl 8 = 768 in the high bits and differ in the low bits. shl and
         * or are infix functions of equal precedence evaluated left to right, so this is 768 or 1
         * = 769.
         */
        var typeHeader = 3 shl 8 or 1

        var typeTabs = 3 shl 8 or 2

        private var typeUpgrade = 3 shl 8 or 3

        var typeStatus = 3 shl 8 or 4

        private var typeJointPrivilege = 3 shl 8 or 5

        var typeScoreMall = 3 shl 8 or 6

        var typeGoodsMall = 3 shl 8 or 7

        private var typeActTitle = 3 shl 8 or 8

        private var typeActImage = 3 shl 8 or 9

        /**
         * 768 or 0x33 = 819.
         */
        var typeSeparator = 3 shl 8 or 0x33

        /**
         * This is 768 itself, returned for positions missing from viewTypes; onCreateViewHolder
         * has no branch for it, so such rows fall to the else case and become separators.
         */
        private var typeDefault = 3 shl 8

        /**
         * Declared as a PropertyAdapter extension inside the companion so it can use the adapter's
         * context, and inner holders can call it with the outer adapter as implicit receiver. It
         * formats resId with target as the argument, colors target with title_text_color and the
         * text around it gray. Example: a 10 character result with target "120" at index 4 gets
         * gray on 0..4, title color on 4..7 and gray on 7..10.
         */
        private fun PropertyAdapter.highlightText(@StringRes resId: Int, target: String): Spannable {
            val totalString = context.getString(resId, target)
            val spannable = SpannableString(totalString)
            // indexOf finds only the first occurrence, so if the format text holds the same
            // characters earlier, that earlier copy is the one colored.
            val index = totalString.indexOf(target)
            if (index >= 0) {
                // The gray prefix span is added only when target does not start the string, since
                // a span over 0..0 would be empty.
                if (index > 0) {
                    spannable.setSpan(ForegroundColorSpan(ResourcesCompat
                            .getColor(context.resources, R.color.gray_text_color, context.theme)), 0,
                            index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                spannable.setSpan(ForegroundColorSpan(ResourcesCompat
                        .getColor(context.resources, R.color.title_text_color, context.theme)), index,
                        index + target.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ResourcesCompat.getColor(context.resources, R.color.title_text_color,
                        context.theme),
                        index, index + target.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Likewise the gray suffix is skipped when target ends the string.
                if (index + target.length < totalString.length) {
                    spannable.setSpan(ForegroundColorSpan(ResourcesCompat
                            .getColor(context.resources, R.color.gray_text_color, context.theme)),
                            index + target.length, totalString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else {
                // If the formatted text does not contain target at all, the whole text is gray.
                spannable.setSpan(ForegroundColorSpan(ResourcesCompat
                        .getColor(context.resources, R.color.gray_text_color, context.theme)),
                        0, totalString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        }
    }

    private val inflater = LayoutInflater.from(context)

    /**
     * Display metrics are read once here and used for every dp to pixel conversion in the holders
     * and the decoration.
     */
    private val metrics = DisplayMetrics().also {
        (context as Activity).windowManager.defaultDisplay.getMetrics(it)
    }

    /**
     * One decoration instance is shared by all nested lists; each bind removes it before adding
     * it, so a rebound RecyclerView never holds it twice, which would double the offsets.
     */
    private val spacingDecoration = SpacingDecoration()

    /**
     * Maps position to view type; getItemViewType falls back to typeDefault for any missing key.
     */
    var viewTypes = hashMapOf<Int, Int>()

    var items = hashMapOf<Int, Any?>() // Mapping<index, item>

    var indexMap = hashMapOf<Int, Int>()

    /**
     * Handed to a new MallItemAdapter on each bind of the score mall row, so a replaced array only
     * shows after that row is rebound.
     */
    var scoreMallItems = arrayOf<Recs.Rec>()

    var goodsMallItems = arrayOf<Recs.Rec>()

    /**
     * Searched by group_name when either mall row's "more" text is clicked.
     */
    var mallGroups = arrayOf<Recs.More>()

    /**
     * Read once when the adapter is built. A null value makes the header show the login block, and
     * later changes in AppPreferences are not seen until this field is reassigned and rows are
     * rebound.
     */
    var accountInfo = AppPreferences.getUserData()

    @JvmField
    var itemCount = 0

    /**
     * Binding ignores position: each holder fills itself only from the adapter's shared fields, so
     * all rows of one type look the same.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // A null holder returns without binding; a non-null holder is cast to BaseViewHolder,
        // which every holder created by onCreateViewHolder extends.
        val holder = viewHolder as BaseViewHolder? ?: return
        items[position]
        holder.bind(context)
    }

    /**
     * Inflates with attachToRoot false so RecyclerView adds the view itself. Unknown types,
     * typeDefault among them, get a separator row.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, type: Int): RecyclerView.ViewHolder {
        val holder =  when (type) {
            typeHeader -> HeaderViewHolder(inflater.inflate(R.layout.property_item_header, parent, false))
            typeTabs -> TabsViewHolder(inflater.inflate(R.layout.property_item_tabs, parent, false))
            typeUpgrade -> UpgradeViewHolder(inflater.inflate(R.layout.property_item_upgrade, parent, false))
            typeStatus -> StatusViewHolder(inflater.inflate(R.layout.property_item_status, parent, false))
            typeJointPrivilege -> PrivilegeViewHolder(inflater.inflate(R.layout.property_item_joint_privilege, parent, false))
            typeScoreMall -> ScoreMallViewHolder(inflater.inflate(R.layout.property_item_score_mall, parent, false))
            typeGoodsMall -> GoodsMallViewHolder(inflater.inflate(R.layout.property_item_goods_mall, parent, false))
            typeSeparator -> SeparatorViewHolder(inflater.inflate(R.layout.property_item_separator, parent, false))
            typeActTitle -> ActTitleViewHolder(inflater.inflate(R.layout.property_item_act_title, parent, false))
            typeActImage -> ActImageViewHolder(inflater.inflate(R.layout.property_item_act_image, parent, false))
            else -> SeparatorViewHolder(inflater.inflate(R.layout.property_item_separator, parent, false))
        }
        return holder
    }

    /**
     * Example: with viewTypes holding only 0 to typeHeader and itemCount 2, position 0 returns 769
     * and position 1 returns 768.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: typeDefault
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * Base of every row holder; the default bind does nothing, and the ActTitle and ActImage rows
     * keep that default.
     */
    abstract class BaseViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        open fun bind(context: Context) {}

    }

    inner class HeaderViewHolder(v: View) : BaseViewHolder(v) {

        /**
         * Both branches set visibility on the logged-out and the logged-in blocks, so a recycled
         * view that switches state shows only one of them.
         */
        override fun bind(context: Context) {
            if (accountInfo == null) {
                itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.bg_property_header)
                itemView.findViewById<LinearLayout>(R.id.layout_hide_user).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.layout_hide_user).setOnClickListener(LoginClickListener(context))
                itemView.findViewById<LinearLayout>(R.id.layout_show_user).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.layout_hide_user).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.layout_show_user).visibility = View.VISIBLE

                itemView.findViewById<TextView>(R.id.txt_property_name).text = accountInfo?.account_desc ?: ""
                itemView.findViewById<TextView>(R.id.txt_property_down_expire_date).text = "有效期: ${accountInfo?.down_expire_date}"
                itemView.findViewById<TextView>(R.id.txt_property_growth_value).text = "${accountInfo?.growth_value ?: 0}"
                itemView.findViewById<TextView>(R.id.txt_property_desc_to_upgrade).text = "还需入住 ${accountInfo?.next_level_nights} 晚或成长值满 ${accountInfo?.level_up_growth_value} 即可升级${accountInfo?.next_account_desc}"

                // Levels 5, 4, 3, 2, 8 and 10 each pick a background and icon; any other level
                // leaves them as the layout or an earlier bind set them.
                if (accountInfo?.account_level == 5) {
                    itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.member_bg_e)
                    itemView.findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_e)
                } else if (accountInfo?.account_level == 4) {
                    itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.member_bg_silver)
                    itemView.findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_silver)
                } else if (accountInfo?.account_level == 3) {
                    itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.member_bg_gold)
                    itemView.findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_gold)
                } else if (accountInfo?.account_level == 2) {
                    itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.member_bg_whitegold)
                    itemView.findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_whitegold)
                } else if (accountInfo?.account_level == 8) {
                    itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.member_bg_young)
                    itemView.findViewById<LinearLayout>(R.id.layout_upgrade_info).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_young)
                    itemView.findViewById<TextView>(R.id.txt_property_desc_to_upgrade).text = "伴随大学生身份有效"
                } else if (accountInfo?.account_level == 10) {
                    itemView.findViewById<LinearLayout>(R.id.property_header_img).setBackgroundResource(R.drawable.member_bg_diamond)
                    itemView.findViewById<ImageView>(R.id.img_property_level_icon).setImageResource(R.drawable.icon_member_level_diamond)
                    itemView.findViewById<TextView>(R.id.txt_property_desc_to_upgrade).text = "还需入住 ${accountInfo?.next_level_nights} 晚或成长值满 ${accountInfo?.keep_level_growth_value} 即可保级至下一年"
                }
            }
        }

        /**
         * onClick calls VdsAgent.onClick before starting the activity; every listener in this
         * adapter follows the same order.
         */
        private inner class LoginClickListener(private val context: Context) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                context.startActivity(Intent(context, LoginActivity::class.java))
            }
        }

    }

    /**
     * Shows per-level benefit labels; the label texts are literals in code, not string resources.
     */
    inner class TabsViewHolder(v: View) : BaseViewHolder(v) {

        override fun bind(context: Context) {
            // Levels 5, 4 and 8 hide the breakfast label, levels 3, 2 and 10 hide the reserve
            // label; a null account or any other level changes no label.
            if (accountInfo?.account_level == 5) {
                itemView.findViewById<TextView>(R.id.txt_property_tabs_discount).text = "预定95折"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_score).text = "0倍积分"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_reserve).text = "保留至20:00"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_breakfast).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_property_tabs_delayed).text = "12:00前退房"
            } else if (accountInfo?.account_level == 4) {
                itemView.findViewById<TextView>(R.id.txt_property_tabs_discount).text = "预定92折"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_score).text = "1倍积分"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_reserve).text = "保留至19:00"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_breakfast).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_property_tabs_delayed).text = "13:00前退房"
            } else if (accountInfo?.account_level == 3) {
                itemView.findViewById<TextView>(R.id.txt_property_tabs_discount).text = "预定88折"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_score).text = "1.2倍积分"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_reserve).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_property_tabs_breakfast).text = "免费早餐1份"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_delayed).text = "14:00前退房"
            } else if (accountInfo?.account_level == 2) {
                itemView.findViewById<TextView>(R.id.txt_property_tabs_discount).text = "预定85折"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_score).text = "1.5倍积分"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_reserve).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_property_tabs_breakfast).text = "免费早餐2份"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_delayed).text = "16:00前退房"
            } else if (accountInfo?.account_level == 8) {
                itemView.findViewById<TextView>(R.id.txt_property_tabs_discount).text = "预定85折"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_score).text = "1.5倍积分"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_reserve).text = "保留至20:00"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_breakfast).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_property_tabs_delayed).text = "15:00前退房"
            } else if (accountInfo?.account_level == 10) {
                itemView.findViewById<TextView>(R.id.txt_property_tabs_discount).text = "预定82折"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_score).text = "1.8倍积分"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_reserve).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.txt_property_tabs_breakfast).text = "免费早餐2份"
                itemView.findViewById<TextView>(R.id.txt_property_tabs_delayed).text = "18:00前退房"
            }
            // A new listener is set on every bind and replaces the earlier one.
            itemView.findViewById<TextView>(R.id.txt_property_more).setOnClickListener(MemberLevelClickListener(context))
        }

        /**
         * Opens WebViewActivity with a title, show_more set to false and a URL built on
         * ServiceFactory.mobileBaseUrl.
         */
        private inner class MemberLevelClickListener(private val context: Context) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                    putExtra("web_title", context.getString(R.string.title_member_info))
                    putExtra("show_more", false)
                    // The level is read again from AppPreferences at click time, not from
                    // accountInfo; a missing user gives an empty account_level parameter.
                    putExtra("url_data", "${ServiceFactory.mobileBaseUrl}users/v6_member_level_explain?account_level=${AppPreferences.getUserData()?.account_level ?: ""}&client_info=mobile")
                })
            }
        }

    }

    inner class UpgradeViewHolder(v: View) : BaseViewHolder(v) {

        override fun bind(context: Context) {

        }

    }

    /**
     * Fills balance, coupon count and points through highlightText and links each block to its own
     * activity.
     */
    inner class StatusViewHolder(v: View): BaseViewHolder(v) {

        override fun bind(context: Context) {
            val wallet = itemView.findViewById<TextView>(R.id.txt_property_user_wallet)
            // The three value text views are looked up null-safely, so a layout without them still
            // binds; the three layout_ containers set below must exist.
            if (wallet != null) {
                // A negative balance is shown as "--" instead of the number.
                val value = when {
                    (accountInfo?.balance ?: 0) >= 0 -> highlightText(R.string.user_balance_format
                            , "${accountInfo?.balance}")
                    else -> highlightText(R.string.user_balance_format, "--")
                }
                wallet.text = value
            }
            // Sums yx_cop, coupon_num and yx_bre, with each null counted as 0; for example 2, 3
            // and null give 5. A null account gives 0.
            val packages = (accountInfo?.run {
                this.yx_cop ?: 0
            } ?: 0) + (accountInfo?.run {
                this.coupon_num ?: 0
            } ?: 0) + (accountInfo?.run {
                this.yx_bre ?: 0
            } ?: 0)
            itemView.findViewById<TextView>(R.id.txt_property_user_packages)?.let {
                it.text = when {
                    packages >= 0 -> highlightText(R.string.user_coupon_num_format, "$packages")
                    else -> highlightText(R.string.user_coupon_num_format, "--")
                }
            }
            val score = itemView.findViewById<TextView>(R.id.txt_property_user_score)
            if (score != null) {
                // Points follow the same rule as the balance: a negative value shows "--".
                val value = when {
                    (accountInfo?.points ?: 0) >= 0 -> highlightText(R.string.user_score_format
                            , "${accountInfo?.points}")
                    else -> highlightText(R.string.user_score_format, "--")
                }
                score.text = value
            }
            itemView.findViewById<LinearLayout>(R.id.layout_wallet)
                    .setOnClickListener(WalletClickListener(context))
            itemView.findViewById<LinearLayout>(R.id.layout_coupon)
                    .setOnClickListener(CouponClickListener(context))
            itemView.findViewById<LinearLayout>(R.id.layout_score)
                    .setOnClickListener(ScoreClickListener(context))
        }

        private inner class WalletClickListener(private val context: Context) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                context.startActivity(Intent(context, UserWalletActivity::class.java))
            }
        }

        private inner class CouponClickListener(private val context: Context) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                context.startActivity(Intent(context, UserCouponActivity::class.java))
            }
        }

        private inner class ScoreClickListener(private val context: Context) : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                context.startActivity(Intent(context, UserScoreActivity::class.java))
            }
        }

    }

    /**
     * Hosts a horizontal list of privileges at a fixed height of 80 dp.
     */
    inner class PrivilegeViewHolder(v: View): BaseViewHolder(v) {

        override fun bind(context: Context) {
            val rv = itemView.findViewById<RecyclerView>(R.id.rv_property_privilege)
            // applyDimension turns dp into pixels with the stored metrics; at density 3.0, 80 dp
            // becomes 240 px.
            rv.layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics).toInt()
            rv.layoutManager = LinearLayoutManager(context).also { it.setOrientation(LinearLayoutManager.HORIZONTAL) }
            // A new PrivilegeAdapter and layout manager are created on every bind.
            rv.adapter = PrivilegeAdapter(context)
            rv.removeItemDecoration(spacingDecoration)
            rv.addItemDecoration(spacingDecoration)
        }

    }

    /**
     * Score mall row: a "more" link plus a 120 dp horizontal list of scoreMallItems.
     */
    inner class ScoreMallViewHolder(v: View) : BaseViewHolder(v) {

        override fun bind(context: Context) {
            itemView.findViewById<TextView>(R.id.txt_property_item_score_mall_more).setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(view: View?) {
                    VdsAgent.onClick(this, view)
                    // Takes the first group whose group_name equals the literal; mallGroups must
                    // already hold such a group when this is clicked.
                    val moreModel = mallGroups.filter { it.group_name.contentEquals("积分商城") }.get(0)
                    // A null or empty android_url makes the click do nothing beyond the VdsAgent
                    // report.
                    if (!moreModel.android_url.isNullOrEmpty()) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("url_data", moreModel.android_url)
                        intent.putExtra("web_title", "积分商城")
                        // Only redirect_type "oauth2" adds need_token set to true.
                        if (!moreModel.redirect_type.isNullOrEmpty() && moreModel.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                        context.startActivity(intent)
                    }
                }
            })
            val rv = itemView.findViewById<RecyclerView>(R.id.rv_property_score_mall)
            rv.layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics).toInt()
            rv.layoutManager = LinearLayoutManager(context).also { it.setOrientation(LinearLayoutManager.HORIZONTAL) }
            rv.adapter = MallItemAdapter(context, scoreMallItems)
            rv.removeItemDecoration(spacingDecoration)
            rv.addItemDecoration(spacingDecoration)
        }

    }

    /**
     * Works like the score mall row, but with goodsMallItems and its own group name and title.
     */
    inner class GoodsMallViewHolder(v: View) : BaseViewHolder(v) {

        override fun bind(context: Context) {
            itemView.findViewById<TextView>(R.id.txt_property_item_goods_mall_more).setOnClickListener(object : View.OnClickListener {
                @Instrumented
                override fun onClick(view: View?) {
                    VdsAgent.onClick(this, view)
                    val moreModel = mallGroups.filter { it.group_name.contentEquals("优选商城") }.get(0)
                    if (!moreModel.android_url.isNullOrEmpty()) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("url_data", moreModel.android_url)
                        intent.putExtra("web_title", "优选商城")
                        if (!moreModel.redirect_type.isNullOrEmpty() && moreModel.redirect_type == "oauth2") {
                            intent.putExtra("need_token", true)
                        }
                        context.startActivity(intent)
                    }
                }
            })
            val rv = itemView.findViewById<RecyclerView>(R.id.rv_property_goods_mall)
            rv.layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics).toInt()
            rv.layoutManager = LinearLayoutManager(context).also { it.setOrientation(LinearLayoutManager.HORIZONTAL) }
            rv.adapter = MallItemAdapter(context, goodsMallItems)
            rv.removeItemDecoration(spacingDecoration)
            rv.addItemDecoration(spacingDecoration)
        }

    }

    /**
     * These two rows keep the no-op bind, so they show their layouts as inflated.
     */
    inner class ActTitleViewHolder(v: View) : BaseViewHolder(v)

    inner class ActImageViewHolder(v: View) : BaseViewHolder(v)

    /**
     * Used for typeSeparator and for every unknown view type.
     */
    inner class SeparatorViewHolder(v: View) : BaseViewHolder(v) {

        override fun bind(context: Context) {
            // Forces a height of 10 dp on each bind, for example 30 px at density 3.0.
            itemView.layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics).toInt()
        }

    }

    /**
     * Gives each item of a nested horizontal list 5 dp on its inner sides, so neighbours sit 10 dp
     * apart with no gap at the outer ends.
     */
    private inner class SpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(out: Rect?, child: View, parent: RecyclerView?, state: RecyclerView.State) {
            // A null parent gives a null position, which matches no branch below.
            val position = if (parent != null) parent.getChildAdapterPosition(child) else null
            val size = parent?.adapter?.itemCount!!
            // Example with 4 items: position 0 gets right 5 dp, 1 and 2 get both sides, and 3 gets
            // left 5 dp. With one item only the first branch runs, since when stops at the first
            // match; NO_POSITION (-1) matches nothing and leaves the Rect unchanged.
            when (position) {
                0 -> out?.right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics).toInt()
                in 1..size - 2 -> {
                    out?.left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics).toInt()
                    out?.right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics).toInt()
                }
                size - 1 -> out?.left = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics).toInt()
            }
        }

    }

}
