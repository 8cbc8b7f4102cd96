/*
 * Holds string identifiers for payment methods. ABONADO and SUSCRIBER share the value "suscriber",
 * so a comparison against either one matches the same input.
 */
package com.fenroLix.utils

object PAYMENTMETHOD {
    const val EFECTIVO           = "cash"
    const val CAYAN = "cayan"
    const val REDSYS            = "redsys"
    const val SHARE = "share"
    const val TRANSFER = "transfer"
    const val TRANSBANK = "transbank"
    const val SPREEDLY = "spreedly"
    const val PAYEEZY = "payeezy"
    const val ECOLLECT = "ecollect"
    const val ABONADO = "suscriber"
    const val PREPAGO = "prepaid"
    const val SUSCRIBER = "suscriber"
    const val CARDNET = "cardnet"
    const val OTHER_CARD        = "OTHER_CARD"
    const val INFORMACION_PAGO = ""
}
