/*
 * Checks the member lifecycle in AppPreferences. A member stored with setUserData supplies the
 * auth token and the name, and favourite hotels are matched by their hotel code. A single
 * clearUser call then removes the member, the token and the favourites together.
 */
package com.lorrelix.homeinn.util

import com.lorrelix.homeinn.app.HomeInnApplication
import com.lorrelix.homeinn.model.Hotel
import com.lorrelix.homeinn.model.MemberInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    @Test
    fun signedInMemberIsKeptUntilCleared() {
        val app = RuntimeEnvironment.getApplication()
        // The defaults checked next come from this application's start, so the runner has to
        // create HomeInnApplication.
        assertTrue(app is HomeInnApplication)
        // The application's start has prepared the preferences; nobody is signed in yet.
        assertEquals("", AppPreferences.getAuthToken())
        assertEquals("0210", AppPreferences.getHistoryCityCode())

        AppPreferences.setUserData(MemberInfo().apply { auth_token = "tok-1"; code = "M001"; name = "张三" })
        AppPreferences.setFavorHotels(arrayOf(Hotel().apply { hotel_code = "021001" }))

        assertEquals("tok-1", AppPreferences.getAuthToken())
        assertEquals("张三", AppPreferences.getUserData().name)
        // Only the stored code 021001 matches, so the check compares codes and does not just ask
        // whether any favourites exist.
        assertTrue(AppPreferences.isFavorHotel("021001"))
        assertFalse(AppPreferences.isFavorHotel("021002"))

        // clearUser takes the application, while the getters read without one.
        AppPreferences.clearUser(app)

        assertNull(AppPreferences.getUserData())
        assertEquals("", AppPreferences.getAuthToken())
        // The favourites go with the member: after clearUser, 021001 is no longer a favourite.
        assertFalse(AppPreferences.isFavorHotel("021001"))
    }
}
