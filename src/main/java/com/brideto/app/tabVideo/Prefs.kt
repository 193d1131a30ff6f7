/*
 * Wraps the app's default SharedPreferences in static helpers. They cover typed access to the
 * aspect ratio and the yearly activation flag, plus generic Long and String accessors keyed by
 * caller-supplied strings. Every read and write goes through getPrefs, so all values share one
 * preferences file. Writes use apply, except the activation flag, which uses commit. Three public
 * groups of integer codes (STREAM_, DEC_, REF_) are declared alongside the private key names.
 */
package com.brideto.app.tabVideo

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefs {

    companion object {

        fun getAspectRatio(context: Context): String {
            // Falls back to "Default" when nothing is stored; the elvis only satisfies the
            // non-null return type.
            return getPrefs(context).getString(KEY_ASPECT_RATIO,"Default")?:"Default"
        }

        fun putAspectRatio(context: Context, aspectRatio: String?) {
            // A null ratio writes nothing, so the previously stored choice stays in place.
            aspectRatio?.also {
                getPrefs(context).edit().putString(KEY_ASPECT_RATIO,it).apply()
            }
        }


        private const val KEY_PLAY_FIRST_CHANNEL = "play_f_chan"
        private const val KEY_AUTO_UPDATE_EPG = "auto_update_epg"
        private const val KEY_EXTERNAL_EPG = "ex_epg"
        private const val KEY_REFRESHED_SERIES = "s_refr"
        private const val KEY_REFRESHED_TV = "t_refr"
        private const val KEY_REFRESHED_MOVIES = "m_refr"
        private const val KEY_SHOW_FULL_EPG = "show_full_epg"
        private const val KEY_PARENT_CODE = "parent_code"
        private const val KEY_USER_AGENT = "agent"
        private const val KEY_VPN = "vpn"
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_ACTIVATED_ONE_TIME = "one_time_activated"
        private const val KEY_ACTIVATED_YEARLY = "yearly_activated"
        private const val KEY_AUTO_RENEWING = "yearly_expiry_billing"
        private const val KEY_NEXT_BILLING = "yearly_next_billing"
        private const val KEY_IS_TRIAL_YEARLY = "yearly_is_trial"
        private const val KEY_CURRENT_USER = "cur_user"
        private const val KEY_DATE_FORMAT = "date_for"
        private const val KEY_TIME_FORMAT = "time_for"
        private const val KEY_HAS_SETUP = "setup"
        private const val KEY_RECENT_WATCHED_NUMBER = "recent_watched"
        private const val KEY_RECENT_ADDED_NUMBER = "recent_added"
        private const val KEY_RECENT_ADDED_TIME = "recent_added_time"
        private const val KEY_RECENT_ADDED_BY_TIME = "recent_added_by_time"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_AUTO_CLEAR_CACHE = "auto_clr_c"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_AUTO_PLAY_NEXT_EPISODE = "auto_play_n_epi"
        private const val KEY_AUTO_START = "auto_start"
        private const val KEY_DELAY_SECONDS = "delay_secs"
        private const val KEY_STREAM_FORMAT = "st_formt"
        private const val KEY_ACTIVE_SUBTITLE = "active_subtitle"
        private const val KEY_ASPECT_RATIO = "aspect_ratio"
        private const val KEY_REF_TYPE = "ref_type"
        private const val KEY_REF_NO = "ref_no"
        private const val KEY_OPEN_GL = "open_gl"
        private const val KEY_OPEN_SL = "open_sl"
        private const val KEY_DIFF = "time_diff"

        private const val KEY_DECODER = "decoder"

        /**
         * Each group starts at 1, so 0, which get returns for a missing key, matches no code.
         */
        const val STREAM_DEFAULT = 1
        const val STREAM_TS = 2
        const val STREAM_HLS = 3

        const val DEC_NATIVE = 1
        const val DEC_HW = 2
        const val DEC_SW = 3

        const val REF_DAYS = 1
        const val REF_WEEKS = 2
        const val REF_MONTHS = 3

        fun getPrefs(context: Context): SharedPreferences {
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        /**
         * These are generic writes under any caller key: the Long overload pairs with get, and the
         * String overload pairs with getString.
         */
        fun put(context: Context, key: String, value: Long) {
            getPrefs(context).edit().putLong(key, value).apply()
        }

        fun put(context: Context, key: String, value: String) {
            getPrefs(context).edit().putString(key, value).apply()
        }

        fun getString(context: Context, key: String): String {
            // A missing key reads as an empty string.
            return getPrefs(context).getString(key, "") ?: ""
        }


        fun get(context: Context, key: String): Int {
            // Values are stored as Long but returned as Int, and toInt keeps only the low 32 bits,
            // so 5000000000 comes back as 705032704. A key holding a String makes getLong throw
            // ClassCastException.
            return getPrefs(context).getLong(key, 0).toInt()
        }

        fun putActivationYearly(context: Context, `val`: Boolean) {
            // Unlike the other writers, this uses commit, which writes to disk on the calling
            // thread before returning; its Boolean result is discarded.
            getPrefs(context).edit().putBoolean(KEY_ACTIVATED_YEARLY, `val`).commit()
        }

        fun getActivationYearly(context: Context): Boolean {
            // Reads false until putActivationYearly has stored a value.
            return getPrefs(context).getBoolean(KEY_ACTIVATED_YEARLY, false)
        }

    }


}
