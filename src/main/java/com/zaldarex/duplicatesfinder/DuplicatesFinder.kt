/*
 * Builds one ImageInteractor, wired to a new ImageRepository and a DuplicatesImagesStorage, on the
 * first getInstance call. Module code then reaches it through getImageInteractor, so getInstance
 * must run first; otherwise getImageInteractor throws IllegalStateException.
 */
package com.zaldarex.duplicatesfinder

import android.content.Context

import com.zaldarex.duplicatesfinder.model.interactor.ImageInteractor
import com.zaldarex.duplicatesfinder.model.repository.ImageRepository
import com.zaldarex.duplicatesfinder.storage.DuplicatesImagesStorage

/**
 * Holds the one ImageInteractor of the app, with its repository and the storage of found groups.
 */
class DuplicatesFinder private constructor(context: Context) {
    private val imageInteractor = ImageInteractor(ImageRepository(), DuplicatesImagesStorage(context))

    companion object {
        @Volatile
        private var instance: DuplicatesFinder? = null

        // Keeps the application context rather than the caller's, so the lasting instance holds no
        // activity. Later calls return the first instance, whatever context they pass.
        @Synchronized
        fun getInstance(context: Context): DuplicatesFinder =
            instance ?: DuplicatesFinder(context.applicationContext).also { instance = it }

        internal fun getImageInteractor(): ImageInteractor =
            checkNotNull(instance) { "DuplicatesFinder.getInstance was not called" }.imageInteractor
    }
}
