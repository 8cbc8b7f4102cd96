/*
 * Groups stateless helpers that the app calls through the companion object of UtilsFunction, so no
 * instance is ever created. The helpers cover configuration lookups from the shared prefs object
 * and FenrolixApplication, date and time formatting with SimpleDateFormat, DateFormat and
 * Joda-Time, currency formatting, dialogs and pickers, intent launchers, view animations and
 * visibility checks, and upkeep of the stored client list. The fare helpers chain together:
 * getFareString and getFareFloat choose which fare value to use, and the string formatters build a
 * fresh NumberFormat through getCurrencyFormat on every call. UI and animation helpers expect the
 * main thread, and runOnUiThread and runDelayedOnUiThread move work onto it.
 */
package com.fenroLix.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TimePicker
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Fare
import com.fenroLix.datamodel.SelectImageItem
import com.fenroLix.prefs
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

class UtilsFunction {

    companion object {
        fun getPermalink(): String {
            // Returns the stored permalink unless it is an empty string, in which case the
            // built-in default is returned instead.
            return prefs.agrupationPermalink.ifEmpty { "1e7183ac" }
        }

        fun getAgrupationID(): String {
            // Same fallback rule as getPermalink: an empty stored id yields the built-in default
            // id.
            return prefs.agrupationId.ifEmpty { "388" }
        }

        fun isEmailValid(email: CharSequence): Boolean {
            // matches() requires the whole input to fit the pattern, so leading or trailing spaces
            // make the address invalid.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun isPhoneValid(phone: CharSequence): Boolean {
            return Patterns.PHONE.matcher(phone).matches()
        }

        /**
         * Returns the default zone's offset from UTC in milliseconds at the current instant,
         * daylight saving included; for example, a zone one hour ahead of UTC and in summer time
         * gives 7200000.
         */
        fun getTimeZone(): Int {
            val tz = TimeZone.getDefault()
            val date = Calendar.getInstance().time
            return tz.getOffset(date.time)
        }

        fun isSummerTime(): Boolean {
            val date = Calendar.getInstance().time
            // Asks the default time zone whether the current instant falls inside its daylight
            // saving period.
            return TimeZone.getDefault().inDaylightTime(Date(date.time))
        }

        fun fromHtml(source: String): Spanned {
            // From API 24 the flags overload is required; below that only the single-argument form
            // exists, and its deprecation warning is suppressed.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION") Html.fromHtml(source)
            }
        }

        /**
         * Marks only the first occurrence of clickablePart inside the receiver, and returns the
         * same SpannableString so calls can be chained. The clickable text must occur in the
         * receiver, because indexOf gives -1 otherwise and setSpan rejects that range.
         */
        fun SpannableString.withClickableSpan(clickablePart: String, onClickListener: () -> Unit): SpannableString {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClickListener()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The default draw state from ClickableSpan is applied first, and the
                    // underline is then forced on.
                    ds.isUnderlineText = true
                }
            }
            // EXCLUSIVE_EXCLUSIVE means text inserted right at either edge of the span later does
            // not become part of the clickable area.
            setSpan(clickableSpan, indexOf(clickablePart), indexOf(clickablePart) + clickablePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return this
        }

        fun getConditionsTermsURL(): String {
            // Each of these URL getters reads one field of the loaded app configuration and
            // returns an empty string when either the configuration or that field is null.
            return FenrolixApplication.configurationApp?.urlTermsConditions ?: ""
        }

        fun getPrivacyURL(): String {
            return FenrolixApplication.configurationApp?.urlPrivacy ?: ""
        }

        fun getHelpURL(): String {
            return FenrolixApplication.configurationApp?.urlHelpSignup ?: ""
        }

        fun getHelpLoginURL(): String {
            return FenrolixApplication.configurationApp?.urlHelpLogin ?: ""
        }

        fun getIncentivatorHelpURL(): String {
            return FenrolixApplication.configurationApp?.tipIncentiveHelpLink ?: ""
        }

        fun getHelpMenuURL(): String {
            return FenrolixApplication.configurationApp?.urlHelpMenu ?: ""
        }

        /**
         * Parses an "HH:mm" string and renders it in the app locale's time style. DateFormat.parse
         * stops once the pattern is satisfied, so any trailing text such as seconds is ignored.
         * For example, "14:30" with SHORT in an English US locale gives "2:30 PM". Input that does
         * not parse throws ParseException.
         */
        fun getTimeFormat(time: String, timeFormat: Int = DateFormat.SHORT): String {
            val onlyTime = if (time.length > 5) time.substring(0, time.length) else time
            val date = SimpleDateFormat("HH:mm", FenrolixApplication.locale).parse(onlyTime)
            val calendar = Calendar.getInstance()
            calendar.time = date
            return DateFormat.getTimeInstance(timeFormat, FenrolixApplication.locale!!).format(calendar.time)
        }

        fun getDateFormat(time: String, dateFormat: Int = DateFormat.SHORT): String {
            // The input must be day/month/year with slashes. A ParseException is not caught here
            // and reaches the caller.
            val date = SimpleDateFormat("dd/MM/yyyy", FenrolixApplication.locale).parse(time)
            val calendar = Calendar.getInstance()
            calendar.time = date
            return DateFormat.getDateInstance(dateFormat, FenrolixApplication.locale!!).format(calendar.time)
        }

        fun getTimeStamChat(time: String): String {
            // The Joda ISO parser accepts values with or without an offset, and the resulting
            // instant is shown as a short time in the device's default zone.
            val date = ISODateTimeFormat.dateTimeParser().parseDateTime(time).toDate()
            val calendar = Calendar.getInstance()
            calendar.time = date
            return DateFormat.getTimeInstance(DateFormat.SHORT, FenrolixApplication.locale!!).format(calendar.time)
        }

        fun getTimeDataStam(time: String): String {
            val date = ISODateTimeFormat.dateTimeParser().parseDateTime(time).toDate()
            val calendar = Calendar.getInstance()
            calendar.time = date
            // This pattern uses the 12-hour clock with an AM/PM marker and is built with the
            // default locale, not the app locale used by the other formatters.
            return SimpleDateFormat("dd/MM/yyyy hh:mm a").format(calendar.time)
        }

        /**
         * Parses a UTC-style timestamp and renders only its date part in the given DateFormat
         * style. If parsing or formatting fails for any reason, the original string is returned
         * unchanged.
         */
        fun formatDate(date: String, dateFormat: Int): String {
            return try {
                // The trailing Z is quoted, so it is matched as a literal character and is not
                // read as an offset.
                val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", FenrolixApplication.locale).parse(date)
                val calendar = Calendar.getInstance()
                calendar.time = parsedDate
                DateFormat.getDateInstance(dateFormat, FenrolixApplication.locale!!).format(calendar.time)
            } catch (error: Throwable) {
                date
            }
        }

        /**
         * Turns a day/month/year string into a full timestamp at midnight in the default zone,
         * with a numeric offset such as +0200 appended by the unquoted Z. Text that cannot be
         * parsed is returned as it is.
         */
        fun convertDateTime(text: String): String = with(text) {
            val inputPattern = "dd/MM/yyyy"
            val outputPattern = "yyyy-MM-dd\'T\'HH:mm:ssZ"
            val inputFormat = SimpleDateFormat(inputPattern)
            val outputFormat = SimpleDateFormat(outputPattern)

            try {
                val date = inputFormat.parse(this)
                outputFormat.format(date!!)
            } catch (e: ParseException) {
                this
            }
        }

        fun getSystemDate(): String {
            // Joda prints an ISO-8601 timestamp with milliseconds, and the UTC zone appears as a
            // trailing Z.
            return DateTime(DateTimeZone.UTC).toString()
        }

        fun getSystemDateFormat(context: Context?): String {
            // Returns the pattern behind the user's short date setting. The cast assumes the
            // platform hands back a SimpleDateFormat.
            return (android.text.format.DateFormat.getDateFormat(context) as SimpleDateFormat).toPattern()
        }

        fun parseDateToString(calendar: Calendar): String {
            // XXX writes the offset with a colon, such as +02:00, and writes Z when the offset is
            // zero.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", FenrolixApplication.locale)
            return format.format(calendar.time)
        }

        fun generateShareUrl(idService: String): String {
            // The token is the MD5 of the service id, a fixed middle segment and the client phone.
            // If no client is loaded, the string template inserts the text "null" for the phone,
            // both in the query and in the hashed input.
            return "https://external.share.example/web/solicitud_realizada/$idService?only_map=true&telefono=${FenrolixApplication.client?.phone}&token=${md5Hash("${idService}_SALT_PLACEHOLDER_${FenrolixApplication.client?.phone}")}"
        }

        /**
         * Returns the digest as lowercase hex that is always exactly 32 characters long.
         */
        private fun md5Hash(st: String): String {
            var messageDigest: MessageDigest? = null

            try {
                messageDigest = MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                println("Exception while encrypting to md5")
                e.printStackTrace()
            }

            messageDigest!!.update(st.toByteArray(), 0, st.length)
            // The sign argument 1 makes the digest bytes read as a positive number, so no minus
            // sign can appear in the hex output.
            val bigInt = BigInteger(1, messageDigest.digest())
            var md5Hex = bigInt.toString(16)

            // BigInteger drops leading zero digits; a digest that starts with byte 0x0a prints
            // only 31 characters, and this loop restores the missing 0.
            while (md5Hex.length < 32) {
                md5Hex = "0$md5Hex"
            }

            return md5Hex
        }

        /**
         * Does nothing when context is null. The title is shown only when it is non-empty, and the
         * accept button only dismisses the dialog. Touches outside the dialog do not close it.
         */
        fun showDialogAlert(context: Context?, title: String, message: String) {
            context?.let {
                MaterialDialog.Builder(context).canceledOnTouchOutside(false).apply {
                    if (!TextUtils.isEmpty(title)) {
                        title(title)
                    }
                }.content(message)
                    .contentColor(ContextCompat.getColor(context, R.color.dark_grey))
                    .positiveText(context.getString(R.string.alert_dialog_accept_button)).onPositive { dialog, _ -> dialog.dismiss() }.show()
            }
        }

        /**
         * Shows an indeterminate spinner dialog that ignores outside touches and returns it, so
         * the caller must dismiss it. A null context throws at the !! operator.
         */
        fun showProgressDialog(context: Context?, text: String): MaterialDialog =
            MaterialDialog.Builder(context!!).content(text).progress(true, 0).canceledOnTouchOutside(false).show()

        /**
         * On accept, listener runs before the dialog is dismissed. The cancel button is added only
         * when isCancellelable is true, and it closes the dialog without calling listener.
         */
        fun showDialogAlert(context: Context?, title: String, message: String, isCancellelable: Boolean,listener: () -> Unit) {
            context?.let {
                MaterialDialog.Builder(context).canceledOnTouchOutside(false).apply {
                    if (!TextUtils.isEmpty(title)) {
                        title(title)
                    }
                }.content(message)
                        .contentColor(context.resources.getColor(R.color.dark_grey))
                        .positiveText(context.getString(R.string.alert_dialog_accept_button))
                        .onPositive { dialog, _ ->
                            listener()
                            dialog.dismiss()
                        }.apply {
                            if (isCancellelable) {
                                negativeText(context.getString(R.string.dialog_button_cancel))
                                        .onNegative { dialog, _ ->  dialog.dismiss() }
                            }
                        }
                        .show()
            }
        }

        fun getTitleStatusService(status: Int, context: Context?): String {
            // status is used directly as an index into the status_service string array, so a value
            // outside that array throws. A null context gives an empty string.
            return context?.resources?.getStringArray(R.array.status_service)?.get(status) ?: ""
        }

        /**
         * An empty version counts as supported. Otherwise the text is parsed as a float and must
         * not exceed 136, so "135.5" passes and "137" fails. Text that is not numeric throws
         * NumberFormatException.
         */
        fun checkIsSupportedVersion(version: String): Boolean{
            return TextUtils.isEmpty(version) || 136 >= version.toFloat()
        }

        /**
         * Starts from the default-locale currency format, so grouping, decimals and symbol
         * placement follow the device locale, and only the symbol text is replaced. A given ISO
         * code must be valid, or Currency.getInstance throws. Without a code, the locale's
         * currency is tried and any failure leaves currency null.
         */
        fun getCurrencyFormat(isoCurrencyCode: String?, isSymbolVisible: Boolean): NumberFormat {
            val numberFormat = NumberFormat.getCurrencyInstance()
            var currency: Currency? = null
            if (isoCurrencyCode != null) {
                currency = Currency.getInstance(isoCurrencyCode)
            } else {
                try {
                    currency = Currency.getInstance(Locale.getDefault());
                } catch (e: NullPointerException) {
                } catch (e: IllegalArgumentException) {
                }
            }
            val df = numberFormat as DecimalFormat
            val decimalFormatSymbols = df.decimalFormatSymbols
            if (isSymbolVisible) {
                decimalFormatSymbols.currencySymbol = currency?.symbol
            } else {
                decimalFormatSymbols.currencySymbol = ""
            }
            // The symbols getter hands back a copy, so the edited symbols must be assigned back
            // for the new symbol to take effect.
            df.decimalFormatSymbols = decimalFormatSymbols
            return numberFormat
        }

        fun isCurrencySymbolBegining(isoCurrencyCode: String?): Boolean{
            // Reports whether the locale pattern puts the symbol before the number, judged by
            // whether the positive prefix is non-empty. An English US pattern such as "$1.00"
            // gives true, while a suffix pattern such as "1,00 €" gives false.
            return (getCurrencyFormat(isoCurrencyCode, true) as DecimalFormat).positivePrefix.isNotEmpty()
        }

        fun getStringFormattedCurrency(isoCurrencyCode: String?, fare: Float?): String{
            return getCurrencyFormat(isoCurrencyCode, true).format(fare)
        }

        fun getStringFormattedNoCurrencySmbol(isoCurrencyCode: String?, fare: Float?): String{
            return getCurrencyFormat(isoCurrencyCode, false).format(fare)
        }

        /**
         * Picks a range when the fare type is "calculated" and both estimates are positive, a
         * single estimate when only that is positive, and otherwise the not-available text. A null
         * context gives an empty string. Tip is added to every shown value. The symbol is printed
         * once, on the side where the locale places it: with a prefix symbol, low 10, high 15 and
         * tip 2 give "$12.00 - 17.00".
         */
        fun getFareString(fare: Fare, tip: Float, context: Context?): String{
            var fareAux = context?.getString(R.string.not_abailable_info) ?: ""

            fareAux = if(fare.type == "calculated"
                    && (fare.lowEstimate != null && fare.lowEstimate > 0)
                    && (fare.highEstimate != null && fare.highEstimate > 0)){
                if(isCurrencySymbolBegining(fare.currency)) "${getStringFormattedCurrency(fare.currency, (fare.lowEstimate+tip))} - ${getStringFormattedNoCurrencySmbol(fare.currency, (fare.highEstimate+tip))}" else "${getStringFormattedNoCurrencySmbol(fare.currency, (fare.lowEstimate+tip))} - ${getStringFormattedCurrency(fare.currency, (fare.highEstimate+tip))}"
            }
            else if (fare.estimate != null && fare.estimate > 0){
                "${getStringFormattedCurrency(fare.currency, (fare.estimate+tip))}"
            } else
                fareAux

            return fareAux
        }

        /**
         * Uses the same choice as getFareString but returns one number, which is the high end plus
         * tip for a range. For example, low 10, high 15 and tip 2 give 17. It returns null when no
         * positive estimate exists.
         */
        fun getFareFloat(fare: Fare, tip: Float): Float?{

            return if(fare.type == "calculated"
                    && (fare.lowEstimate != null && fare.lowEstimate > 0)
                    && (fare.highEstimate != null && fare.highEstimate > 0)){
                (fare.highEstimate+tip)
            }
            else if (fare.estimate != null && fare.estimate > 0){
                (fare.estimate+tip)
            } else
                null
        }

        /**
         * createTempFile adds random digits after the "JPEG_<timestamp>_" prefix, so two calls
         * within the same second still produce distinct files. With a null context or no external
         * storage, the directory is null and the system temp directory is used. IOException
         * reaches the caller.
         */
        @Throws(IOException::class)
        fun createImageFile(context: Context?): File {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageFileName: String = "JPEG_" + timeStamp + "_"
            return File.createTempFile(imageFileName, ".jpg", context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        }

        /**
         * Entries keep a fixed order: library at position 0, camera at 1, and delete at 2 only
         * when isDelete is true.
         */
        fun getPictureOptions(context: Context, isDelete: Boolean = false): ArrayList<SelectImageItem> {
            val list = ArrayList<SelectImageItem>()

            val photoLib = context.getString(R.string.select_picture_library)
            list.add(SelectImageItem(R.drawable.ic_photo_library_white_24dp, photoLib))

            val photoCamera = context.getString(R.string.select_picture_camera)
            list.add(SelectImageItem(R.drawable.ic_photo_camera_white_24dp, photoCamera))

            if (isDelete) {
                val photoDelete = context.getString(R.string.select_picture_delete)
                list.add(SelectImageItem(R.drawable.ic_delete_white_24dp, photoDelete))
            }

            return list
        }

        fun dpToPx(dp: Int): Float {
            // Uses the system display density, not a Context, and does not round. At density 2.75,
            // 16 dp becomes 44.0 px.
            return (dp * Resources.getSystem().displayMetrics.density)
        }

        /**
         * Any rating outside 1 to 5, such as 0, keeps the no-stars title, and isDetailView chooses
         * between its two variants. A null context gives an empty string.
         */
        fun getRateTitle(context: Context?, integerRate: Int, isDetailView: Boolean): CharSequence {
            var ratingTitle: CharSequence = ""
            context?.let {
                ratingTitle = if (isDetailView) context.getString(R.string.rate_title_no_stars_detail)
                else context.getString(R.string.rate_title_no_stars)
                when (integerRate) {
                    1 -> ratingTitle = context.getString(R.string.rate_title_1stars)
                    2 -> ratingTitle = context.getString(R.string.rate_title_2stars)
                    3 -> ratingTitle = context.getString(R.string.rate_title_3stars)
                    4 -> ratingTitle = context.getString(R.string.rate_title_4star)
                    5 -> ratingTitle = context.getString(R.string.rate_title_5stars)
                }
            }

            return ratingTitle
        }

        fun convertSpecialCharacters(str: String): String {
            // Replaces only these five named entities, in the order shown. None of the patterns
            // contain regex metacharacters, so each one matches its text literally.
            return str.replace("&amp;".toRegex(), "&")
                .replace("&lt;".toRegex(), "<")
                .replace("&gt;".toRegex(), ">")
                .replace("&quot;".toRegex(), "\"")
                .replace("&apos;".toRegex(), "\'")
        }

        fun isWazeInstalled(context: Context?): Boolean {
            return try {
                // Whether the app is installed is decided only by whether this lookup throws
                // NameNotFoundException; the returned info itself is not used.
                context?.packageManager?.getApplicationInfo("com.waze", 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Parses an ISO timestamp, shifts it by the given seconds (a negative value moves it back)
         * and formats it with parseDateToString in the device zone. For example, 10:00:00Z plus 90
         * on a UTC device gives 10:01:30Z.
         */
        fun addSeconds(date: String, seconds: Int): String = with(date) {
            val calendar = Calendar.getInstance()
            calendar.time = ISODateTimeFormat.dateTimeParser().parseDateTime(this).toDate()
            calendar.add(Calendar.SECOND, seconds)

            parseDateToString(calendar)
        }

        /**
         * An invalid URL or any failure while launching shows a long toast instead of throwing.
         * Custom Tabs are used only when checkVersionChrome accepts the installed
         * com.android.chrome package; otherwise a plain ACTION_VIEW intent lets the system choose
         * an app.
         */
        fun openBrowser(context: Context, url: String): Unit = with(context) {
            if (URLUtil.isValidUrl(url)) {
                try {
                    if (checkVersionChrome(this)) {
                        val colorScheme: CustomTabColorSchemeParams =
                            CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                .build()

                        val customTabsIntent = CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .setDefaultColorSchemeParams(colorScheme)
                            .build()
                        // Pinning the package makes the tab open in com.android.chrome rather than
                        // whichever browser is the default.
                        customTabsIntent.intent.setPackage("com.android.chrome")
                        // NEW_TASK is needed because the tab is launched from applicationContext,
                        // which is not an Activity.
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        customTabsIntent.launchUrl(applicationContext, Uri.parse(url))
                    } else {
                        val encodedURL: String = Uri.encode(url, "UTF-8")
                        val intent = Intent(Intent.CATEGORY_BROWSABLE, Uri.parse(Uri.decode(encodedURL)))
                        intent.action = Intent.ACTION_VIEW
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                } catch (error: Throwable) {
                    runOnUiThread(Runnable {
                        longToast(R.string.no_intalled_browser)
                    })
                }
            } else {
                runOnUiThread(Runnable {
                    longToast(R.string.invalid_url)
                })
            }

        }

        /**
         * Reads the major number from versionName and accepts it when it is above 65; for example,
         * "90.0.4430.91" gives 90 and true. A missing package or an unparsable name is logged and
         * gives false.
         */
        private fun checkVersionChrome(context: Context): Boolean {
            return try {
                val info = context.packageManager.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES)
                val version = info.versionName
                // Pattern.quote makes the dot a literal separator; as a bare regex it would match
                // any character.
                version.split(Pattern.quote(".").toRegex()).toTypedArray()[0].toInt() > 65
            } catch (error: Throwable){
                Log.e("CheckVersion", error.message.toString())
                return false
            }
        }

        /**
         * The dialog is created but not shown, so the caller must call show() on it.
         */
        fun showAlertDialog(context: Context, view: View, title: String): AlertDialog {
            return AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(view)
                    .setCancelable(true)
                    .create()
        }

        fun runOnUiThread(runnable: Runnable) {
            // On the main thread the runnable runs at once, before this method returns. From any
            // other thread it is posted to the main looper and runs later.
            if (isMainLooperAlive()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
        }

        private fun isMainLooperAlive(): Boolean = Looper.myLooper() == Looper.getMainLooper()

        /**
         * Resolves the string resource and passes the text to the String overload below.
         */
        fun Context.longToast(message: Int) = longToast(getString(message))
        fun Context.longToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        fun isAndroidN() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        fun isAndroidM() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        fun isAndroidO() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        fun isAndroidQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * GONE removes the view from layout, while inVisible uses INVISIBLE, which hides the view
         * but keeps its space.
         */
        fun View.show() {
            visibility = View.VISIBLE
        }

        fun View.hide() {
            visibility = View.GONE
        }

        fun View.inVisible() {
            visibility = View.INVISIBLE
        }

        /**
         * vibrate is a duration in milliseconds. From API 26 a one-shot effect with the default
         * amplitude is used, and older versions use the long-duration overload.
         */
        fun vibrate(context: Context, vibrate: Long): Unit = with(context) {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            if (isAndroidO()) v.vibrate(VibrationEffect.createOneShot(vibrate, VibrationEffect.DEFAULT_AMPLITUDE))
            else v.vibrate(vibrate)
        }

        /**
         * Tries the SIM country first, then the network country (skipped on CDMA phones), then the
         * first configured locale. The two telephony values are lowercased, but the locale
         * fallback keeps its case, which is normally uppercase. Any exception gives an empty
         * string.
         */
        fun Context.getCountry(): String {
            return try {
                // Try to get country code from TelephonyManager service
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val tmCountry = tm.simCountryIso
                if (tmCountry != null && tmCountry.length == 2) {
                    tmCountry.lowercase(Locale.getDefault())
                } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                    // Try to get country code from the network operator
                    val networkCountry = tm.networkCountryIso
                    if (networkCountry != null && networkCountry.length == 2) {
                        networkCountry.lowercase(Locale.getDefault())
                    } else {
                        ConfigurationCompat.getLocales(resources.configuration)[0].country
                    }
                } else {
                    ConfigurationCompat.getLocales(resources.configuration)[0].country
                }
            } catch (e: Exception) {
                ""
            }
        }

        fun getCurrentDayOfWeekString(context: Context): String = with(context) {

            // Every weekday except Sunday is listed, so the else branch returns the Sunday string.
            when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> getString(R.string.monday)
                Calendar.TUESDAY -> getString(R.string.tuesday)
                Calendar.WEDNESDAY -> getString(R.string.wednesday)
                Calendar.THURSDAY -> getString(R.string.thursday)
                Calendar.FRIDAY -> getString(R.string.friday)
                Calendar.SATURDAY -> getString(R.string.saturday)
                else -> getString(R.string.sunday)
            }
        }

        /**
         * Animates the view over 200 ms from the given height to the height it measures to with
         * its content.
         */
        fun View.expandedAnimationViewHeight(height: Int) = let { v ->

            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val targetHeight = v.measuredHeight

            val animator = ValueAnimator.ofInt(height, targetHeight)
            animator.addUpdateListener { animation ->
                val layoutParams = v.layoutParams
                val animatedValue = animation.animatedValue as Int
                // At the last frame the height becomes WRAP_CONTENT instead of a fixed number, so
                // later content changes can still resize the view.
                layoutParams.height = if (animatedValue == targetHeight) ViewGroup.LayoutParams.WRAP_CONTENT else animatedValue
                v.requestLayout()
            }

            animator.interpolator = DecelerateInterpolator()
            animator.duration = 200
            animator.start()

        }

        /**
         * Animates from the current laid-out height down to the given height and leaves that fixed
         * height in place. endReduce is called from onAnimationEnd, which Android also calls after
         * a cancel.
         */
        fun View.reduceAnimationViewHeight(height: Int, endReduce: () -> Unit) = let { v ->

            val animator = ValueAnimator.ofInt(v.height, height)
            animator.interpolator = DecelerateInterpolator()
            animator.duration = 200
            animator.addUpdateListener { animation ->
                val layoutParams = v.layoutParams
                layoutParams.height = animation.animatedValue as Int
                v.requestLayout()
            }

            val endReduceListener = object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    endReduce()
                }

                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            }
            animator.addListener(endReduceListener)
            animator.start()
        }

        fun callNumber(context: Context, tel: String): Unit = with(context) {
            // ACTION_DIAL only opens the dialer with the number filled in. It places no call, so
            // no call permission is needed.
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:$tel")
            startActivity(callIntent)
        }

        fun openLocationExternal(context: Context, latitude: String, longitude: String): Unit = with(context) {
            // The 0,0 centre is combined with a q query, so the receiving maps app places a marker
            // at latitude,longitude.
            val locationUri = Uri.parse("geo:0,0?q=$latitude,$longitude")
            val intent = locationUri?.let { Intent(Intent.ACTION_VIEW, it) }
            if (intent != null) startActivity(intent)
        }

        /**
         * Wraps a plain-text share in a chooser titled with the subject. Setting NEW_TASK as the
         * chooser's only flag lets it start from a non-Activity context.
         */
        fun shareIntent(context: Context, subject: String, body: String): Unit = with(context) {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body)

            val chooser = Intent.createChooser(sharingIntent, subject)
            chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(chooser)
        }

        /**
         * Checks whether now lies strictly between two "HH:mm" times on today's date. Seconds and
         * milliseconds stay those of the current moment, so the bounds themselves never count as
         * inside. With "08:00" to "20:00", noon is true. A window that crosses midnight, such as
         * "22:00" to "06:00", is false at every time, and an empty part throws
         * NumberFormatException.
         */
        fun checkCurrentTime(timeStart: String, timeEnd: String): Boolean {
            val timeStartSplit = timeStart.split(":")
            val timeEndSplit = timeEnd.split(":")

            val start = Calendar.getInstance()
            val finish = Calendar.getInstance()

            if (timeStartSplit.isNotEmpty()) start.set(Calendar.HOUR_OF_DAY, timeStartSplit[0].toInt())
            if (timeStartSplit.size > 1) start.set(Calendar.MINUTE, timeStartSplit[1].toInt())
            if (timeEndSplit.isNotEmpty()) finish.set(Calendar.HOUR_OF_DAY, timeEndSplit[0].toInt())
            if (timeEndSplit.size > 1) finish.set(Calendar.MINUTE, timeEndSplit[1].toInt())

            val now = System.currentTimeMillis()

            return !(now <= start.timeInMillis || now >= finish.timeInMillis)
        }

        /**
         * Returns the result of postDelayed, which is false when the main looper is shutting down.
         */
        fun runDelayedOnUiThread(delayMillis: Long, action: () -> Unit): Boolean =
            Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)

        /**
         * Returns an unstarted thread that the caller must start. Every sleep milliseconds it
         * posts action to the main thread without waiting for it to finish. Interrupting the
         * thread ends the loop at its next sleep.
         */
        fun runThread(sleep: Long, action: () -> Unit): Thread {
            return Thread {
            try {
                while (true) {
                        Thread.sleep(sleep)
                    runOnUiThread{
                            action()
                        }
                    }
                } catch (e: InterruptedException) {
                }
            }
        }

        /**
         * Turns milliseconds into "minutes:seconds" with two-digit seconds, and minutes have no
         * upper limit. For example, 125000 gives "2:05" and 3725000 gives "62:05".
         */
        fun convertCurrentDuration(currentDuration: Int): String {
            val currentSeconds = (currentDuration % (1000 * 60 * 60) % (1000 * 60) / 1000).toString()
            val currentMinutes = (currentDuration / (1000 * 60)).toString()

            return "$currentMinutes:" + if (currentSeconds.length == 1) "0$currentSeconds" else "$currentSeconds"
        }

        interface OnItemClickSearchable {
            fun onItemClicked(item: String, position: Int)
            fun onButtonPositive()
        }

        /**
         * Returns discount percent of amount with two decimals, such as "200" and 15 giving
         * "30.00". A result of zero falls back to the full amount, so discount 0 gives "200.00",
         * and an empty amount gives "0.00". DecimalFormat uses the default locale's decimal
         * separator. Text that is not numeric throws.
         */
        fun calculateDiscount(amount: String, discount: Int): String {
            var discountAmount = if (amount != "") amount.toFloat() / 100 *discount else (0 * discount).toFloat()
            discountAmount = if (discountAmount == 0.0F) if (amount != "") amount.toFloat() else 0.0F else discountAmount
            val format = DecimalFormat("0.00")
            return format.format(discountAmount)
        }

        /**
         * Returns a new Calendar on each call, so each caller gets its own snapshot of the current
         * time.
         */
        fun calendar(): Calendar = Calendar.getInstance()

        /**
         * Opens a date picker set to today and passes the chosen date to the callback, with the
         * month 0-based as in Calendar (March is 2). When minDate is true, the earliest date is 10
         * seconds before now, so earlier days cannot be picked.
         */
        fun showDatePicker(context: Context, minDate: Boolean = true, date: (year: Int, month: Int, day: Int) -> Unit): Unit = with(context) {
            var finalYear: Int? = null
            var finalMonth: Int? = null
            var finalDay: Int? = null

            val month = calendar().get(Calendar.MONTH)
            val day = calendar().get(Calendar.DAY_OF_MONTH)
            val year = calendar().get(Calendar.YEAR)

            val onDateSetListener = DatePickerDialog.OnDateSetListener { _, y, m, d ->
                finalYear = y
                finalMonth = m
                finalDay = d
            }

            val dialog = DatePickerDialog(this, onDateSetListener, year, month, day)

            if (minDate) dialog.datePicker.minDate = System.currentTimeMillis() - 10000
            // Setting this positive button replaces the dialog's own one, and the date listener
            // then only fires through the call below.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "ok", DialogInterface.OnClickListener { dialogInterface, which ->
                // No date change was reported: take the values shown in the picker
                if (finalYear == null && finalMonth == null && finalDay == null) {
                    onDateSetListener.onDateSet(dialog.datePicker, dialog.datePicker.year, dialog.datePicker.month, dialog.datePicker.dayOfMonth)
                }

                dialogInterface.dismiss()

                // The !! operators rely on the picker values having been copied into all three
                // fields just above.
                date(finalYear!!, finalMonth!!, finalDay!!)
            })

            dialog.show()
        }

        /**
         * Shows a 24-hour time picker that starts at the current time and returns the choice as
         * zero-padded "HH:mm"; for example, hour 9 and minute 5 give "09:05". The hour and minute
         * properties exist from API 23, and the currentHour and currentMinute accessors are used
         * before that.
         */
        fun Context.showTimePicker(time: (time: String) -> Unit) {
            val hour = calendar().get(Calendar.HOUR_OF_DAY)
            val minute = calendar().get(Calendar.MINUTE)

            val timePicker = TimePicker(this)
            timePicker.setIs24HourView(true)

            if (isAndroidM()) timePicker.hour = hour else timePicker.currentHour = hour
            if (isAndroidM()) timePicker.minute = minute else timePicker.currentMinute = minute

            AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    val selectedHour = if (isAndroidM()) timePicker.hour else timePicker.currentHour
                    val selectedMinute = if (isAndroidM()) timePicker.minute else timePicker.currentMinute
                    val hourText = if (selectedHour < 10) "0$selectedHour" else "$selectedHour"
                    val minuteText = if (selectedMinute < 10) "0$selectedMinute" else "$selectedMinute"
                    time("$hourText:$minuteText")
                }
                .setView(timePicker).show()
        }

        /**
         * Loads the URL with a fade-in and a placeholder. With skipCache, both the disk and memory
         * caches are bypassed, so a new image served at the same URL is fetched again instead of
         * an old copy being shown.
         */
        fun ImageView.setImageUrl(url: String, skipCache: Boolean = false) {
            val request = Glide.with(this)
                .load(url)
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .placeholder(R.drawable.ic_placeholder)

            if (skipCache) request.diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)

            request.into(this)
        }

        /**
         * Always bypasses both caches, so a file that is rewritten at the same path shows its new
         * content.
         */
        fun setImageFile(view: ImageView, file: File): Unit = with(view) {
            Glide.with(this)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .placeholder(R.drawable.ic_placeholder)
                .into(this)
        }

        /**
         * Moves a built-in map button below the app bar. It finds the view tagged
         * "GoogleMapMyLocationButton", takes its parent and repositions that parent's child at
         * index 4. The work is posted so the button and app bar already have measured heights. Any
         * failure, such as a missing tag or a missing child, is only logged.
         */
        fun setPaddingCompass(map: View?, linear: AppBarLayout) {
            map?.run {
                try {
                    val compass = findViewWithTag<View>("GoogleMapMyLocationButton").parent
                    (compass as ViewGroup).let {
                        compass.post {
                            // 20 dp turns into pixels for the side and bottom margins; at density
                            // 3 this is 60 px. The top margin adds a raw 50 px to the app bar
                            // height.
                            val margin: Int = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                20f,
                                resources.displayMetrics
                            ).toInt()

                            val button = compass.getChildAt(4)
                            val layoutParams = RelativeLayout.LayoutParams(button.height, button.height)
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            layoutParams.setMargins(margin, linear.height + 50, margin, margin)
                            button.layoutParams = layoutParams
                        }
                    }
                } catch (error: Throwable) {
                    Log.e("PADDINGCOMPASS", error.message.toString())
                }
            }
        }

        /**
         * Gives false for a null view, for a view that is not shown, and for a view whose
         * on-screen rectangle does not overlap the full display size. Rect.intersect returns true
         * only when the overlap is non-empty.
         */
        fun View?.isVisible(): Boolean {
            this?.run {
                if (!this.isShown) return false
                val actual = Rect(0, 0, Resources.getSystem().displayMetrics.widthPixels, Resources.getSystem().displayMetrics.heightPixels)
                val visible = Rect()
                getGlobalVisibleRect(visible)
                return visible.intersect(actual)
            }

            return false
        }

        /**
         * The collapsed height is the header's measured height plus 25 px, the same value that
         * reduceViewHeight and reduceAnimationViewHeight use, so expanding starts where collapsing
         * stopped. The view then grows over 200 ms to its own measured height and ends on
         * WRAP_CONTENT.
         */
        fun expandedAnimationViewHeight(v: View, header: View) {

                header.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val initialHeight = header.measuredHeight + 25

                v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val targetHeight = v.measuredHeight

                val animator = ValueAnimator.ofInt(initialHeight, targetHeight)
                animator.addUpdateListener { animation ->
                val layoutParams = v.layoutParams
                val animatedValue = animation.animatedValue as Int
                layoutParams.height = if (animatedValue == targetHeight) ViewGroup.LayoutParams.WRAP_CONTENT else animatedValue
                v.requestLayout()
            }

            animator.interpolator = DecelerateInterpolator()
            animator.duration = 200
            animator.start()

        }

        /**
         * Collapses the view to the header height plus 25 px immediately. It runs no animation and
         * does not trigger endReduceListener.
         */
        fun reduceViewHeight(view: View, header: View){

            header.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            view.layoutParams.height = header.measuredHeight + 25
            view.requestLayout()
        }

        /**
         * Shrinks the view over 200 ms from its current height to the header height plus 25 px.
         * When the animation ends, endReduceListener calls ChatSingleton.setOpenedKeyboard(true).
         */
        fun reduceAnimationViewHeight(v: View, header: View) {

            header.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val heightJustNameEmployee = header.measuredHeight + 25

            val animator = ValueAnimator.ofInt(v.height, heightJustNameEmployee)
            animator.interpolator = DecelerateInterpolator()
            animator.duration = 200
            animator.addUpdateListener { animation ->
                val layoutParams = v.layoutParams
                layoutParams.height = animation.animatedValue as Int
                v.requestLayout()
            }

            animator.addListener(endReduceListener())
            animator.start()
        }

        /**
         * Adds or replaces the client with the same id and marks it as the selected one. Only the
         * first match is replaced, but any later entries with that id are also marked selected.
         * For example, stored [A, B] with an updated B gives [A, B'] with only B' selected. The
         * list is assigned back to prefs so the change is stored.
         */
        fun validateClients(data: Client) {
            val clients = prefs.clients

            var indexList = -1
            clients.forEachIndexed { index, client ->
                if (indexList == -1 && data.id == client.id) {
                    indexList = index
                }
            }

            if (indexList != -1) clients[indexList] = data else clients.add(data)

            clients.forEach {
                it.selected = data.id == it.id
            }

            prefs.clients = clients
        }

        /**
         * Copies the seven profile fields onto the first client with a matching id, leaving its id
         * and selected flag untouched. An unknown id leaves the list as it was, and no new client
         * is added.
         */
        fun updateListClients(data: Client) {
            val clients = prefs.clients

            var indexList = -1
            clients.forEachIndexed { index, client ->
                if (indexList == -1 && data.id == client.id) {
                    indexList = index
                }
            }

            if (indexList != -1) {
                clients[indexList].name = data.name
                clients[indexList].phone = data.phone
                clients[indexList].email = data.email
                clients[indexList].isCompany = data.isCompany
                clients[indexList].logo = data.logo
                clients[indexList].avatar = data.avatar
                clients[indexList].employee = data.employee
            }

            prefs.clients = clients
        }

        /**
         * makeRestartActivityTask clears the existing task before the launcher activity starts.
         * The process then exits right away, so the new activity runs in a new process.
         */
        fun restartApp(context: Context): Unit = with(context) {
            val intent = packageManager
                    .getLaunchIntentForPackage(packageName)
            val componentName = intent?.component
            val mainIntent = Intent.makeRestartActivityTask(componentName)
            startActivity(mainIntent)
            Runtime.getRuntime().exit(0)
        }

        /**
         * Builds a new listener object on every call, and only its end callback does anything.
         */
        private fun endReduceListener() = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {  }

            override fun onAnimationEnd(animation: Animator) {
                ChatSingleton.setOpenedKeyboard(true)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        }

    }
}
