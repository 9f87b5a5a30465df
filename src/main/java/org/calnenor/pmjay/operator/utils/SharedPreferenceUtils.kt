package org.calnenor.pmjay.operator.utils

import android.content.Context
import android.content.SharedPreferences
import org.calnenor.pmjay.activity.utility.SharedPreferenceData

/** The operator's stored values, in the app's SharedPreferences. */
class SharedPreferenceUtils private constructor(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(SharedPreferenceData.PREFERENCES, Context.MODE_PRIVATE)

    fun getStringValue(key: String, defaultValue: String): String? = preferences.getString(key, defaultValue)

    fun setStringValue(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        /** Android keeps one SharedPreferences a file, so each wrapper reads and writes the same store. */
        fun getInstance(context: Context) = SharedPreferenceUtils(context)
    }
}
