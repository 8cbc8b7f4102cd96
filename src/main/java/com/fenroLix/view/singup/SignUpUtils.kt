/*
 * Shows a sign-up error dialog built from a failed Resource, and for error code 405 adds a second
 * button that opens the activation-code screen and closes the calling activity.
 */
package com.fenroLix.view.singup

import android.app.Activity
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.view.accountActivation.ActivationCodeActivity

object SignUpUtils {

    fun showError(response: Resource<ResponseModel>, context: Activity) {
        val builder = MaterialDialog.Builder(context)
                .title(context.getString(R.string.sing_up_error_in_data))
                .content(response.error?.message.toString())
                .positiveText(context.getString(R.string.alert_dialog_accept_button))
        // Only error code 405 gets the extra negative button. Any other code, or a null error,
        // shows just the accept button.
        if (response.error?.code == 405) {
            builder.negativeText(context.getString(R.string.fragment_signup_recovery))
            builder.onNegative { _, _ -> launchRecovery(context) }
        }
        builder.show()
    }

    private fun launchRecovery(context: Activity) {
        val intent = Intent(context, ActivationCodeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        // Finishing the caller takes the sign-up screen off the task, so back from activation does
        // not return to it.
        context.finish()
    }


}
