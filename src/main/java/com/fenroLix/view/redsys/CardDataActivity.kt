/*
 * Collects a card's number, expiry and CVV, checks them locally and submits them through
 * CardViewModel. The view model is filled from the intent extras before the form is built. Its
 * isPayNow flag decides both the button label and whether the card pays a service or is only
 * saved. The outcome is shown as a toast, and on acceptance the activity finishes with RESULT_OK
 * for its caller.
 */
package com.fenroLix.view.redsys

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.CreditCardUtils
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class CardDataActivity : AppCompatActivity() {

    lateinit var modelViewModel: CardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_datas)
        initToolbar()

        modelViewModel = ViewModelProvider(this)[CardViewModel::class.java]
        // Must run before initForm, which reads isPayNow and observes totalFinal, both set up from
        // the extras.
        getExtraData()
        initForm()
    }

    /**
     * With a service total (pay now) the card pays it; without one the card is added as a method.
     */
    private fun initForm() {
        // The total stays hidden until the view model emits one.
        modelViewModel.totalFinal.observe(this) {
            findViewById<TextView>(R.id.textTotalCard).text = it
            findViewById<TextView>(R.id.textTotalCard).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.buttonCardPay).setText(if (modelViewModel.isPayNow) R.string.card_pay_button else R.string.card_add_button)
        findViewById<EditText>(R.id.editCardNumber).doAfterTextChanged {
            // Re-evaluated on every edit, so the brand icon follows the number as it is typed.
            findViewById<ImageView>(R.id.imageCardBrand).setImageResource(CreditCardUtils.getIconCard(it.toString()))
        }
        findViewById<Button>(R.id.buttonCardPay).setOnClickListener { sendCard() }
    }

    private fun sendCard() {
        val number = findViewById<EditText>(R.id.editCardNumber).text.toString().trim()
        val expiry = findViewById<EditText>(R.id.editCardExpiry).text.toString().trim()
        val cvv = findViewById<EditText>(R.id.editCardCvv).text.toString().trim()
        // Nothing is sent while any field is flagged.
        if (!checkCardData(number, expiry, cvv)) return
        // The button stays disabled until showResult reports a failure; on success the activity
        // finishes instead.
        findViewById<Button>(R.id.buttonCardPay).isEnabled = false
        findViewById<View>(R.id.progressCard).visibility = View.VISIBLE
        // The gateway takes the expiry as YYMM.
        val expiryDate = expiry.substring(3, 5) + expiry.substring(0, 2)
        // By this point expiryDate holds the year and then the month, so 08/27 has become 2708.
        // The regex in checkCardData guarantees both substrings are in range.
        val result = if (modelViewModel.isPayNow) modelViewModel.sendCreditCardData(number, expiryDate, cvv)
                     else modelViewModel.saveCreditCardData(number, expiryDate, cvv)
        // Each tap that passes validation adds an observer for its own request.
        result.observe(this) { showResult(it) }
    }

    /**
     * Marks each field in error: number empty or failing the Luhn check, expiry not MM/YY, month out
     * of 1..12 or before the current month, CVV empty when the method requires it.
     */
    private fun checkCardData(number: String, expiry: String, cvv: String): Boolean {
        val mandatory = getString(R.string.credit_card_form_mandatory)
        val numberLayout = findViewById<TextInputLayout>(R.id.layoutCardNumber)
        // All three fields are checked before returning, so every error shows at once.
        numberLayout.error = when {
            number.isEmpty() -> mandatory
            // Only digits pass, so a number with spaces or dashes inside it is rejected before the
            // Luhn check.
            !number.all { it.isDigit() } || !CreditCardUtils.validateCreditCardNumber(number) -> getString(R.string.card_number_invalid)
            else -> null
        }
        val expiryLayout = findViewById<TextInputLayout>(R.id.layoutCardExpiry)
        val now = Calendar.getInstance()
        // Branches are tried in order, so the substring calls in later branches only run once the
        // regex has matched.
        expiryLayout.error = when {
            expiry.isEmpty() -> mandatory
            // The next branch counts months as year times 12 plus month; Calendar.MONTH is
            // zero-based, hence the +1. A card expiring in the current month gives equal totals
            // and passes, while one from the previous month is one less and is flagged expired.
            !expiry.matches(Regex("\\d{2}/\\d{2}")) || CreditCardUtils.checkIsValidMonth(expiry.substring(0, 2)) -> getString(R.string.card_expiry_invalid)
            (2000 + expiry.substring(3, 5).toInt()) * 12 + expiry.substring(0, 2).toInt() <
                    now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1 -> getString(R.string.card_expired)
            else -> null
        }
        val cvvLayout = findViewById<TextInputLayout>(R.id.layoutCardCvv)
        // The CVV is mandatory only when the loaded payment method says so; with no payment loaded
        // it is optional.
        cvvLayout.error = if (cvv.isEmpty() && modelViewModel.payment.value?.cvRequired == true) mandatory else null
        return numberLayout.error == null && expiryLayout.error == null && cvvLayout.error == null
    }

    /**
     * The backend's answer to the gateway's reply: code 0 is a paid service / an added card, any
     * other code a declined one.
     */
    private fun showResult(result: Resource<NativePayment>) {
        findViewById<View>(R.id.progressCard).visibility = View.GONE
        // Success needs both a delivered answer and code 0; a SUCCESS status carrying any other
        // code is treated as a decline.
        if (result.status == Resource.Status.SUCCESS && result.data?.code == 0) {
            longToast(if (modelViewModel.isPayNow) R.string.card_payment_done else R.string.card_added)
            setResult(RESULT_OK)
            finish()
        } else {
            findViewById<Button>(R.id.buttonCardPay).isEnabled = true
            // A non-SUCCESS status means the request itself failed, so its error message is shown
            // rather than a decline.
            if (result.status == Resource.Status.SUCCESS)
                longToast(if (modelViewModel.isPayNow) R.string.card_payment_declined else R.string.card_not_added)
            else
                longToast(result.error?.message ?: "Error")
        }
    }

    private fun getExtraData() {
        // Throws if the activity was started without extras.
        modelViewModel.initExtas(intent.extras!!)
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar));
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
