/*
 * Describes the server-driven settings the app reads: a version floor, the currency, option lists,
 * help links, feature switches, and two nested groups for the plus club and the wallet top-up. The
 * nested classes also default every field, so Gson fills them the same way as the top-level class.
 * A missing plus_club or wallet_config leaves plusClub or walletConfig null, so callers must check
 * them before reading their fields.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * App configuration from GET /configuration/{permalink}. Every parameter has a default, so Gson
 * uses the no-argument constructor and keys missing from the JSON keep these values.
 *
 * min_version is a plain number such as 136. Gson also reads a JSON number into this String, which
 * UtilsFunction.checkIsSupportedVersion parses with toFloat().
 */
data class ConfigurationApp(
        @SerializedName("min_version")
        val minVersion: String? = null,
        @SerializedName("currency")
        val currency: String? = null,
        @SerializedName("accuracy")
        val accuracy: Int? = null,
        @SerializedName("taxi_languages")
        val taxiLanguages: ArrayList<Extra> = arrayListOf(),
        @SerializedName("extras")
        val extras: ArrayList<Extra> = arrayListOf(),
        @SerializedName("cancellation_reasons")
        private val cancellationReasonList: ArrayList<Extra>? = null,
        @SerializedName("url_terms_conditions")
        val urlTermsConditions: String? = null,
        @SerializedName("url_privacy")
        val urlPrivacy: String? = null,
        @SerializedName("url_help_signup")
        val urlHelpSignup: String? = null,
        @SerializedName("url_help_login")
        val urlHelpLogin: String? = null,
        @SerializedName("url_help_menu")
        val urlHelpMenu: String? = null,
        @SerializedName("tip_incentive_help_link")
        val tipIncentiveHelpLink: String? = null,
        @SerializedName("visible_referred")
        val visible_referred: Boolean = false,
        @SerializedName("require_referred")
        val requireFeferred: Boolean = false,
        @SerializedName("register_company")
        val registerCompany: Boolean = false,
        @SerializedName("plus_club")
        val plusClub: PlusClub? = null,
        @SerializedName("wallet_config")
        val walletConfig: WalletConfig? = null
) {

    /**
     * Never null, so the cancel dialog always gets a list; an absent key gives an empty one.
     */
    fun getCancellationReasons(): ArrayList<Extra> {
        // When the key is absent, each call returns a new empty list, so items added to it are not
        // kept.
        return cancellationReasonList ?: arrayListOf()
    }

    // Every field defaults to null, so a plus_club object with only some keys still parses.
    data class PlusClub(
            @SerializedName("tags")
            val tags: ArrayList<TagsPromo>? = null,
            @SerializedName("plus_club_agrupation")
            val plusClubAgrupation: String? = null,
            @SerializedName("help_link")
            val helpLink: String? = null,
            @SerializedName("presentation_image")
            val presentationImage: String? = null
    )

    /**
     * Limits of the wallet top-up seek bar.
     */
    data class WalletConfig(
            @SerializedName("minimum_amount")
            val minimumAmount: Int? = null,
            @SerializedName("maximum_amount")
            val maximumAmount: Int? = null,
            @SerializedName("wallet_step")
            val walletStep: Int? = null
    )
}
