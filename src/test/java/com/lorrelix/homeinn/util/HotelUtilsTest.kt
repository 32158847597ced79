/*
 * Exercises HotelUtils and DateRange. It covers ID card checks for 18- and 15-character numbers,
 * masking part of a string, and RSA encryption of a password into URL-safe Base64. It also checks
 * that DateRange.refresh rebuilds a stale range but keeps a stay chosen that day.
 */
package com.lorrelix.homeinn.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HotelUtilsTest {

    @Test
    fun idCardCheckTakesValidNumbersOnly() {
        assertTrue(HotelUtils.isValidIdCard("11010519491231002X"))
        // A lowercase x as the check character is accepted like X.
        assertTrue(HotelUtils.isValidIdCard("11010519491231002x"))
        // 15 digits: a 19xx birth year and no check character
        assertTrue(HotelUtils.isValidIdCard("110105491231002"))
        // This is the first valid number with 1 in place of X as the last character, so it fails
        // on its check character.
        assertFalse(HotelUtils.isValidIdCard("110105194912310021"))
        // month 13 and a birth date in the future, each with a matching check character
        assertFalse(HotelUtils.isValidIdCard("110105194913310021"))
        assertFalse(HotelUtils.isValidIdCard("110105209912310029"))
        // Thirteen characters, neither 15 nor 18, are rejected.
        assertFalse(HotelUtils.isValidIdCard("1101051949123"))
    }

    @Test
    fun maskRangeHidesThePartGiven() {
        // The end index is exclusive: positions 3 to 6 become four stars, giving "138" + "****" +
        // "5678".
        assertEquals("138****5678", HotelUtils.maskRange(3, 7, "13812345678"))
        // An end past the string's length stars everything from index 3 to the end: 3 digits plus
        // 12 stars makes 15 characters.
        assertEquals("110************", HotelUtils.maskRange(3, 18, "110105194912310"))
        assertEquals("a@b.cn", HotelUtils.maskRange(6, 9, "a@b.cn"))
    }

    @Test
    fun passwordsAreEncryptedToOneUrlSafeKeyBlock() {
        val sealed = HotelUtils.rsaEncrypt("secret123")
        assertFalse(sealed.contains('+') || sealed.contains('/'))
        // A 256-byte result is one block of a 2048-bit key, and no '+' or '/' means the URL-safe
        // alphabet was used.
        assertEquals(256, Base64.getUrlDecoder().decode(sealed).size)
        // Two encryptions of the same text differ, so the padding is random.
        assertTrue(sealed != HotelUtils.rsaEncrypt("secret123"))
    }

    @Test
    fun dateRangeMovesToANewDay() {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        // A range whose first two entries are yesterday is stale, so refresh returns true and
        // rebuilds it.
        DateRange.range = arrayOf(yesterday, yesterday, Calendar.getInstance())

        assertTrue(DateRange.refresh())
        val range = DateRange.getRange()
        val today = Calendar.getInstance()
        assertEquals(today.get(Calendar.DAY_OF_YEAR), range[0].get(Calendar.DAY_OF_YEAR))
        // After the rebuild, entry 1 starts at hour 0 and entry 2 falls one day after it.
        assertEquals(0, range[1].get(Calendar.HOUR_OF_DAY))
        assertEquals(1, HotelUtils.daysBetween(range[1], range[2]))

        // A chosen stay is kept for the rest of the day.
        val checkIn = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 2) }
        val checkOut = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 4) }
        DateRange.setRange(checkIn, checkOut)
        // After setRange on the same day, refresh returns false and the chosen check-out stays in
        // entry 2.
        assertFalse(DateRange.refresh())
        assertEquals(checkOut, DateRange.getRange()[2])
        // DateRange.range is shared static state, and resetting it to buildRange stops the chosen
        // stay from carrying into other tests.
        DateRange.range = DateRange.buildRange()
    }
}
