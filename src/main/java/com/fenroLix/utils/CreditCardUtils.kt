/*
 * Maps a card number to a brand drawable by testing brand regexes, and checks a digit string with
 * the Luhn checksum; nothing is stored between calls.
 */
package com.fenroLix.utils

import com.fenroLix.R

object CreditCardUtils {
    private const val ptVisa: String = "^4[0-9]{6,}$"
    private const val ptVisaElectron: String =
        "^(4026|417500|4508|4844|491(3|7))"
    private const val ptMasterCard: String = "^5[1-5][0-9]{5,}$"
    private const val ptAmeExp: String = "^3[47][0-9]{5,}$"
    private const val ptDinClb: String = "^3(?:0[0-5]|[68][0-9])[0-9]{4,}$"
    private const val ptDiscover: String = "^6(?:011|5[0-9]{2})[0-9]{3,}$"
    private const val ptJcb: String = "^(?:2131|1800|35[0-9]{3})[0-9]{3,}$"

    fun getIconCard(str: String): Int {
        // Kotlin's matches() needs the whole string to fit each pattern, and the first matching
        // branch wins, so "4111111" gets the Visa icon and "5412345" gets MasterCard.
        return when {
            str.matches(ptVisa.toRegex()) -> R.drawable.ic_tarjeta_visa
            str.matches(ptMasterCard.toRegex()) -> R.drawable.ic_tarjeta_mastercard
            str.matches(ptAmeExp.toRegex()) -> R.drawable.ic_tarjeta_american_express
            str.matches(ptDinClb.toRegex()) -> R.drawable.ic_tarjeta_diners
            str.matches(ptDiscover.toRegex()) -> R.drawable.ic_tarjeta_discover
            str.matches(ptJcb.toRegex()) -> R.drawable.ic_tarjeta_jcb
            str.matches(ptVisaElectron.toRegex()) -> R.drawable.ic_tarjeta_visa_electron
            else -> R.drawable.ic_credit_card_black_24dp
        }
    }

    fun validateCreditCardNumber(str: String): Boolean {
        val intArray = IntArray(str.length)
        for (i in str.indices) {
            val char = str.substring(i, i + 1)
            // A non-digit character, such as a space or dash, makes toInt() throw
            // NumberFormatException.
            intArray[i] = char.toInt()
        }
        // Doubles every second digit counting from the right, starting at the second-to-last; a
        // result over 9 becomes digit % 10 + 1, so 7 doubles to 14 and then becomes 5, the sum of
        // its digits.
        for (i in (intArray.size - 2) downTo 0 step 2) {
            var digit = intArray[i]
            digit *= 2
            if (digit > 9) {
                digit = digit % 10 + 1
            }
            intArray[i] = digit
        }
        var sum = 0
        for (i in intArray.indices) {
            sum += intArray[i]
        }
        return sum % 10 == 0
    }

    fun checkIsValidMonth(text: String): Boolean =
        !(text.toInt() in 1..12)

}
