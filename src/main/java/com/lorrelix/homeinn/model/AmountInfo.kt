/*
 * Holds a single integer amount, starting at zero until assigned.
 */
package com.lorrelix.homeinn.model

class AmountInfo {
    var amount: Int = 0
}
