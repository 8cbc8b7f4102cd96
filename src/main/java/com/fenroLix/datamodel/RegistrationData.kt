/*
 * Mutable request body that the sign-up steps fill field by field before Gson serialises it under
 * the keys given in the annotations.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /customer/signup, filled step by step by the sign-up screens.
 */
class RegistrationData {
    @SerializedName("email")
    var email: String = ""
    @SerializedName("phone")
    var phone: String = ""
    @SerializedName("pais_id")
    var paisId: String = ""
    @SerializedName("promo_code")
    var promoCode: String = ""
    @SerializedName("nombre")
    var nombre: String = ""
    /**
     * Sent as a JSON boolean, and false unless a step sets it.
     */
    @SerializedName("es_empresa")
    var esEmpresa: Boolean = false
    @SerializedName("contrasena")
    var contrasena: String = ""
    @SerializedName("contrasena_confirmation")
    var contrasenaConfirmation: String = ""
    /**
     * Stays 0 unless a step sets it.
     */
    @SerializedName("utc_offset")
    var utcOffset: Int = 0
}
