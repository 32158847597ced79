/*
 * Pairs an auth token with a card code; both start empty.
 */
package com.lorrelix.homeinn.model

class AuthCard {
    var auth_token: String = ""
    var card_code: String = ""
}
