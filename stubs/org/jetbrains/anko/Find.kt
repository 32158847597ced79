// Stand-in for Anko's view lookup (org.jetbrains.anko, not served): the one extension the app calls.
package org.jetbrains.anko

import android.view.View

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
