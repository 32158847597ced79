package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.FeedbackItem
import com.lorrelix.homeinn.util.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This stores fetched feedback types for later screens and hands them to onLoaded. Failures leave
 * the stored list untouched.
 */
class FeedbackTypeCallback(private val onLoaded: (Array<FeedbackItem>) -> Unit) : Callback<ApiResponse<Array<FeedbackItem>>> {
    override fun onFailure(call: Call<ApiResponse<Array<FeedbackItem>>>?, t: Throwable?) {
        // failures are ignored
    }

    override fun onResponse(call: Call<ApiResponse<Array<FeedbackItem>>>?, response: Response<ApiResponse<Array<FeedbackItem>>>?) {
        if (response != null && response.isSuccessful) {
            val json = response.body()
            if (json != null && json.result_code == 0) {
                json.data?.let {
                    // An empty result is not stored, so the previous list survives.
                    if (!it.isEmpty()) {
                        AppPreferences.setFeedback(it)
                        onLoaded(it)
                    }
                }

            }
        }
    }
}
