/*
 * Runs NameFixDialog on a bare activity. A blank name never reaches the callback, and a padded
 * name reaches it trimmed while the dialog stays open. Setting isLoading shows the progress view
 * and disables the input and both buttons until it is cleared again.
 */
package com.lorrelix.homeinn.namefix

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.lorrelix.homeinn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NameFixDialogTest {

    @Test
    fun onlyANonBlankNameIsHandedOnTrimmedAndLoadingLocksTheDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val names = ArrayList<String>()
        val dialog = NameFixDialog(activity) { names.add(it) }
        dialog.show()
        val input = dialog.findViewById<EditText>(R.id.name_input)
        val confirm = dialog.findViewById<View>(R.id.second_btn)

        // The names list ends with only one entry, so this click on three spaces added nothing.
        input.setText("   ")
        confirm.performClick()
        input.setText(" 张三 ")
        confirm.performClick()
        assertEquals(listOf("张三"), names)
        assertEquals("张三", dialog.inputText)
        // Confirming a name does not dismiss the dialog.
        assertTrue(dialog.isShowing)

        dialog.isLoading = true
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.fix_progress).visibility)
        // All three views must be disabled, because one assertFalse covers the OR of their enabled
        // states.
        assertFalse(input.isEnabled || confirm.isEnabled || dialog.findViewById<View>(R.id.first_btn).isEnabled)
        dialog.isLoading = false
        assertTrue(confirm.isEnabled)
    }
}
