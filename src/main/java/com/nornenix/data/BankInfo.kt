/*
 * One bank as the bank field lists it; iin starts at 0 and bankName at "" until set.
 */
package com.nornenix.data

class BankInfo {
    var iin: Long = 0
    var bankName: String = ""

    /** The bank field shows, filters and fills by this text. */
    override fun toString(): String = bankName
}
