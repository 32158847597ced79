/*
 * Read-only name, icon and description record; each field defaults to empty.
 */
package com.lorrelix.homeinn.model

data class Privilege(val name:String = "",
                     val icon:String = "",
                     val desc:String = "")
