package com.lorrelix.homeinn.activity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback that ignores both the response and failures.
 */
class EmptyCallback internal constructor() : Callback<String> {
    /**
     * The response body and HTTP errors are discarded, and so are network failures.
     */
    override fun onResponse(call: Call<String>?, response: Response<String>?) {
        // intentionally blank
    }

    override fun onFailure(call: Call<String>?, t: Throwable?) {
        // intentionally blank
    }
}
