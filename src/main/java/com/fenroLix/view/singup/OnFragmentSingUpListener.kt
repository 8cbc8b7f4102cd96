/*
 * Sign-up fragments report entered contact data, the registration outcome and the promo step.
 */
package com.fenroLix.view.singup

interface OnFragmentSingUpListener {
    fun onClickContinueButton(mail: String, phone: String, countryCode: String)
    fun onRegistrationSuccessfull(code: Int, phone: String?)
    fun launchPromoFragment()
}
