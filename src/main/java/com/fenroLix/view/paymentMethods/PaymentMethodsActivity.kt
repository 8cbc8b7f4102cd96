package com.fenroLix.view.paymentMethods

import androidx.appcompat.app.AppCompatActivity

// Shell so the main screen builds; the payment-methods issue brings the real screen.
class PaymentMethodsActivity : AppCompatActivity()
