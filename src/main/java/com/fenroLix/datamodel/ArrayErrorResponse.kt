/*
 * Gson fills errors from either an "errors" or an "authentication" JSON key.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ArrayErrorResponse (@field:SerializedName("title") val title : String? = null,
                          @field:SerializedName(value = "errors", alternate =["authentication"]) val errors : ArrayList<String>? = null)
