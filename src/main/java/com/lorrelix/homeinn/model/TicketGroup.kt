/*
 * Groups tickets under a single value string; items starts as an empty mutable list.
 */
package com.lorrelix.homeinn.model

class TicketGroup {

    var value = ""
    var items = arrayListOf<Ticket>()

}
