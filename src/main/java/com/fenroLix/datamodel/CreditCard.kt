/*
 * Builds a SOAP request envelope around card data and signs it. The inner block joins datosEntrada
 * with card number, CVV and expiry date, is hashed with HMAC-SHA256 under a key Base64-decoded
 * from signature, and the Base64 digest sits beside it inside REQUEST.
 */
package com.fenroLix.datamodel

import android.util.Base64
import android.util.Log
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CreditCard(private val cardNumber : String, private val expirateDate : String,private val cvv : String,private val datosEntrada : String?, private val signature: String?) {


    /**
     * datosEntrada goes in raw after the opening tag, and the block is closed only at the end; a
     * null value appears as the text null, as Kotlin concatenation renders it.
     */
    private fun generateStringToSign(): String {
        return "<DATOSENTRADA>" + this.datosEntrada +
                "<DS_MERCHANT_PAN>" + this.cardNumber + "</DS_MERCHANT_PAN>" +
                "<DS_MERCHANT_CVV2>" + this.cvv + "</DS_MERCHANT_CVV2>" +
                "<DS_MERCHANT_EXPIRYDATE>" + this.expirateDate + "</DS_MERCHANT_EXPIRYDATE>" +
                "</DATOSENTRADA>"
    }

    /**
     * Rebuilt and re-signed on every read. The block is generated twice, here and inside
     * generateSignarute, but all inputs are immutable vals, so the signed text matches the
     * embedded one.
     */
    val soapString : String get() {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.sis.sermepa.es\">" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <web:trataPeticion>" +
                "        <web:datoEntrada>" +
                "          <![CDATA[" +
                "            <REQUEST>" + generateStringToSign() +
                "           <DS_SIGNATUREVERSION>HMAC_SHA256_V1</DS_SIGNATUREVERSION>" +
                "           <DS_SIGNATURE>" + generateSignarute() + "</DS_SIGNATURE>" +
                "           </REQUEST>" +
                "          ]]>" +
        "        </web:datoEntrada>" +
        "      </web:trataPeticion>" +
        "   </soapenv:Body>" +
        "</soapenv:Envelope>"
    }


    private fun generateSignarute() : String{


        var stringToSign = generateStringToSign()

        val decodedBytes =  Base64.decode(this.signature, Base64.NO_WRAP)

        val secretKey = SecretKeySpec(decodedBytes, "HmacSHA256")

        val mac = Mac.getInstance("HmacSHA256")

        mac.init(secretKey)

        val bytes = mac.doFinal(stringToSign.toByteArray())

        val hash =  Base64.encodeToString(bytes, Base64.NO_WRAP)

        Log.d("++hash2","++" + hash)

        return hash;




    }
}
