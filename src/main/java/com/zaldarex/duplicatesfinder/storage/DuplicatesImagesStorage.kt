/*
 * Saves the list of image grouping results as one Gson JSON string under a single key in private
 * SharedPreferences and reads it back. The reified fromJson helper keeps the generic list type, so
 * reading rebuilds GroupingResult objects.
 */
package com.zaldarex.duplicatesfinder.storage

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult

/**
 * class for storing grouping results into SharedPreferences
 *
 */
internal class DuplicatesImagesStorage(private val context: Context) {
    private val gson = Gson()
    private val STORAGE_NAME_PHOTOS = "photos"
    private val KEY_GROUP_FILES = "group_files"

    private fun getSharedPreferences(prefsName: String): SharedPreferences {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    /**
     * The preferences file is opened on first use, not when the object is created.
     */
    private val photosPrefs: SharedPreferences by lazy {
        getSharedPreferences(STORAGE_NAME_PHOTOS)
    }

    fun getGroupingResult(): List<GroupingResult>? {
        // When the key was never written, the stored default is what gets parsed.
        val json = photosPrefs.getString(KEY_GROUP_FILES, "")!!
        return gson.fromJson(json)
    }

    fun setGroupingResult(value: List<GroupingResult>?) {
        // apply writes to disk asynchronously.
        photosPrefs.edit().putString(KEY_GROUP_FILES, gson.toJson(value)).apply()
    }

    /**
     * The anonymous TypeToken subclass keeps the full generic type, such as List<GroupingResult>,
     * for Gson.
     */
    private inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)
}
