/*
 * Stores string entries in one private SharedPreferences file reached through the application
 * context, so any Context passed in sees the same entries.
 */
package com.lantatra.sing_box

import android.content.Context
import unnamed.NullSafeStrings

/** The Dart side's key-value storage, and the last config that start saved. */
object Storage {
    fun getLastConfig(context: Context): String? = NullSafeStrings.readLastConfig(context)

    fun read(context: Context, key: String): String? = preferences(context).getString(key, null)

    /** A null value removes the key. */
    fun write(context: Context, key: String, value: String?) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        preferences(context).edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences("sing_box_storage", Context.MODE_PRIVATE)
}
