/*
 * Full-screen dialog that fetches one room's detail through HotelAPIService and shows its photo
 * and descriptive fields. show stores the hotel code and room type, starts loadData and displays
 * the dialog. loadData switches to the progress view and enqueues the request with detailCallBack.
 * The callback turns a response or failure into a call to setRoomDetail, which shows either the
 * content or the no-data view and always hides the progress view. The retry button reruns loadData
 * with the stored code and room type.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.RoomDetail
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.base.toast.BaseDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoomDetailDialog(con: Context, theme: Int = R.style.FullDialog_Bottom, api: HotelAPIService) : BaseDialog(con, theme) {

    private val view: View
    private val defaultWidth = 3
    private val defaultHeight = 2
    private val hotelApi: HotelAPIService
    /**
     * Empty until show runs; a null code or room type is stored as an empty string and still sent
     * to the API.
     */
    private var hotelCode = ""
    private var roomType = ""

    init {
        hotelApi = api
        setFullStyle()
        view = LayoutInflater.from(mContext).inflate(R.layout.dialog_room_image, null, false)
        setCanceledOnTouchOutside(true)
        setContentViews(view)
        view.findViewById<View>(com.bthhotels.rulv.R.id.retry_btn).visibility = View.VISIBLE
        view.findViewById<View>(com.bthhotels.rulv.R.id.retry_btn).setOnClickListener {
            this@RoomDetailDialog.loadData()
        }
        // The photo area takes the full screen width at a 3:2 ratio. The integer division runs
        // before the multiply, so a 1080 px width gives 1080 / 3 * 2 = 720 px, and 1081 px also
        // gives 720.
        view.findViewById<View>(R.id.room_photo_layout).layoutParams = LinearLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels / defaultWidth * defaultHeight)

        view.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener {
            this@RoomDetailDialog.dismiss()
        }

    }

    fun show(code: String?, room: String?) {
        hotelCode = code ?: ""
        roomType = room ?: ""
        loadData()
        show()
    }


    private fun loadData() {
        view.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
        view.findViewById<View>(com.bthhotels.rulv.R.id.content_layout).visibility = View.GONE
        view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE

        // detailCallBack is assigned only after the init block, so this method must run after
        // construction, as show and the retry click do.
        hotelApi.getRoomDetail(hotelCode, roomType).enqueue(detailCallBack)
    }


    private fun setRoomDetail(detail: RoomDetail?) {
        if (detail == null) {
            view.findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
            view.findViewById<View>(com.bthhotels.rulv.R.id.content_layout).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.no_data_layout).visibility = View.GONE
            // Resets the scroll position so refreshed content starts at the top.
            view.findViewById<View>(com.bthhotels.rulv.R.id.content_layout).scrollTo(0, 0)

            (mContext as Activity?).let {
                // The photo load is skipped when the activity is already finishing.
                if (it != null && !it.isFinishing) {
                    val builder = Glide.with(it).load(detail.photo)
                    builder.into(view.findViewById<ImageView>(R.id.room_photo))
                }
            }

            view.findViewById<TextView>(R.id.room_des_text).text = detail.area
            view.findViewById<TextView>(R.id.bed_des_text).text = detail.bed
            view.findViewById<TextView>(R.id.window_des_text).text = detail.window
            view.findViewById<TextView>(R.id.people_des_text).text = detail.people
            view.findViewById<TextView>(R.id.remark_des_text).text = detail.remark

            // The facilities and recommendation rows are hidden entirely when their text is null
            // or empty, rather than showing an empty label.
            if (detail.facilities.isNullOrEmpty()) {
                view.findViewById<View>(R.id.room_des_6_layout).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.room_des_6_layout).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.facilities_des_text).text = detail.facilities
            }

            if (detail.recommendation.isNullOrEmpty()) {
                view.findViewById<View>(R.id.room_des_7_layout).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.room_des_7_layout).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.rec_des_text).text = detail.recommendation
            }

            view.findViewById<View>(com.bthhotels.rulv.R.id.content_layout).visibility = View.VISIBLE
        }

        // Runs for both branches, so every completed request leaves the progress view hidden.
        view.findViewById<View>(R.id.progress_layout).visibility = View.GONE
    }

    private val detailCallBack = object : Callback<ApiResponse<RoomDetail>> {
        override fun onResponse(call: Call<ApiResponse<RoomDetail>>?, response: Response<ApiResponse<RoomDetail>>?) {
            // A null or non-2xx response is treated like a network failure, with the same tip text
            // and icon as onFailure.
            if (response == null || !response.isSuccessful) {
                view.findViewById<TextView>(com.bthhotels.rulv.R.id.tip_text).text = mContext.getString(R.string.label_api_no_response)
                view.findViewById<ImageView>(com.bthhotels.rulv.R.id.tip_icon).setImageResource(R.drawable.no_network_icon)
                setRoomDetail(null)
                return
            }

            // result_code 0 is the only success case. Any other code shows the server's result
            // message, or a fallback string when that message is null or empty, with the no-data
            // icon.
            if (response.body()?.result_code == 0) {
                setRoomDetail(response.body()?.data)
            } else {
                view.findViewById<ImageView>(com.bthhotels.rulv.R.id.tip_icon).setImageResource(R.drawable.no_data_icon)
                if (response.body()?.result.isNullOrEmpty()) {
                    view.findViewById<TextView>(com.bthhotels.rulv.R.id.tip_text).text = mContext.getString(R.string.label_hotel_detail_get_failed)
                } else {
                    view.findViewById<TextView>(com.bthhotels.rulv.R.id.tip_text).text = response.body()?.result
                }
                setRoomDetail(null)
            }

        }

        override fun onFailure(call: Call<ApiResponse<RoomDetail>>?, t: Throwable?) {
            view.findViewById<TextView>(com.bthhotels.rulv.R.id.tip_text).text = mContext.getString(R.string.label_api_no_response)
            view.findViewById<ImageView>(com.bthhotels.rulv.R.id.tip_icon).setImageResource(R.drawable.no_network_icon)
            setRoomDetail(null)
        }
    }
}
