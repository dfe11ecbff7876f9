/*
 * Walks external storage top down for files whose names map to an image content type. Each file
 * becomes an ImageModel, or, for files under DCIM/Camera only, a PhotoModel, carrying its path,
 * length and last-modified time.
 */
package com.zaldarex.duplicatesfinder.model.repository

import android.os.Environment

import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel

import java.io.File
import java.net.URLConnection

/**
 * Finds the image files on external storage; the camera's photos are those under DCIM/Camera.
 */
class ImageRepository {

    /**
     * Starts at the storage root, so camera photos appear here as well as in getCameraImages.
     */
    fun getAllImages(): MutableList<ImageModel> =
        findImages(Environment.getExternalStorageDirectory())
            .mapTo(arrayListOf()) { ImageModel(it.absolutePath, it.length(), it.lastModified()) }

    fun getCameraImages(): MutableList<PhotoModel> =
        findImages(File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera"))
            .mapTo(arrayListOf()) { PhotoModel(it.absolutePath, it.length(), it.lastModified()) }

    /**
     * A name with no known type gives null and is skipped, as are directories.
     */
    private fun findImages(directory: File): Sequence<File> =
        directory.walkTopDown()
            .filter { it.isFile && URLConnection.guessContentTypeFromName(it.name)?.startsWith("image/") == true }
}
