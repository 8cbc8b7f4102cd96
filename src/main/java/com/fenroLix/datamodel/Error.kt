/*
 * Carries an error message, possibly null, together with a numeric code.
 */
package com.fenroLix.datamodel

data class Error(
        var message: String?,
        var code: Int
)
