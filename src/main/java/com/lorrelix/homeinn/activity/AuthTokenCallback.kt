package com.lorrelix.homeinn.activity

import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Member info callback: keeps the stored auth token when the response has none
 * and saves the merged user data; failures are ignored.
 */
class AuthTokenCallback internal constructor() : Callback<ApiResponse<MemberInfo>> {
    override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
        // Null, unsuccessful or data-less responses leave the stored user data untouched.
        if (response == null || !response.isSuccessful || response.body()?.data == null) return
        val info = response.body()?.data
        val oldToken = AppPreferences.getAuthToken()
        // An empty token in the response is replaced by the stored one, so a saved token is not
        // overwritten.
        if (info != null && oldToken != null && info.auth_token.isEmpty()) {
            info.auth_token = oldToken
        }
        // Saves only when a token exists; an empty token with none stored skips saving.
        if (info != null && !info.auth_token.isEmpty()) {
            AppPreferences.setUserData(HotelUtils.copyMemberFields(AppPreferences.getUserData(), info, 0))
        }
    }

    override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
        // intentionally blank
    }
}
