/*
 * Helpers for the duplicate search that filter, sort and compare image entries and their files.
 * The list helpers change the list passed in and return that same list. The file checks read
 * on-disk length and last-modified time. isGroupAlreadyExists can add images into an existing
 * result set while it checks.
 */
package com.zaldarex.duplicatesfinder.util

import com.zaldarex.duplicatesfinder.application.Constants
import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel

import java.io.File
import java.util.Collections

import kotlin.math.absoluteValue

import org.joda.time.DateTime
import org.joda.time.Seconds

/**
 * Every element needs a non-null path, since path!! throws otherwise. Removal goes through the
 * iterator so the list can shrink while it is walked.
 */
fun <T : BaseImageModel> removeNonexistentImages(images: MutableList<T>): MutableList<T> {
  val imagesIterator = images.iterator()

  while (imagesIterator.hasNext()) {
    val image = imagesIterator.next()
    val file = File(image.path!!)

    if (!file.exists()) {
      imagesIterator.remove()
    }
  }

  return images
}

/**
 * An image is dropped when its path equals any photo's path. The break ends the inner scan after
 * the first match, so each image is removed at most once.
 */
fun removeCameraPhotosFromImages(images: MutableList<ImageModel>, photos: MutableList<PhotoModel>): MutableList<ImageModel> {
  val imagesIterator = images.iterator()

  while (imagesIterator.hasNext()) {
    val image = imagesIterator.next()

    for (camImage in photos) {
      if (camImage.path == image.path) {
        imagesIterator.remove()
        break
      }
    }
  }

  return images
}

fun areFilesModifiedDatesIsClose(firstImagePath: String, secondImagePath: String): Boolean {
  val firstFileModifiedDate = getFileModifiedDate(firstImagePath)
  val secondFileModifiedDate = getFileModifiedDate(secondImagePath)
  // Seconds.secondsBetween truncates to whole seconds before the check, so files 2.9 s apart count
  // as 2 s, which is 2000 ms.
  val difference = Seconds.secondsBetween(firstFileModifiedDate, secondFileModifiedDate)
      .seconds
      .absoluteValue
  // difference in milliseconds must be below ten seconds
  return (difference * 1000L < Constants.MAX_COMPARE_IMAGES_TIME_DIFFERENCE_MS)
}

private fun getFileModifiedDate(filePath: String): DateTime {
  val f = File(filePath)
  return DateTime(f.lastModified())
}

fun compareFilesSize(firstImagePath: String, secondImagePath: String): Int {
  val firstFileSize = getFilesSize(firstImagePath)
  val secondFileSize = getFilesSize(secondImagePath)
  return when {
    (firstFileSize < secondFileSize) -> -1
    (firstFileSize == secondFileSize) -> 0
    else -> 1
  }
}

private fun getFilesSize(filePath: String): Long {
  val f = File(filePath)
  // A missing file counts as size 0, so two missing files compare as equal.
  return if (f.exists()) f.length() else 0L
}

fun isImageAlreadyCompared(result: List<Set<BaseImageModel>>, image: BaseImageModel): Boolean {
  for (set in result) {
    for (img in set) {
      if (img == image) {
        return true
      }
    }
  }
  return false
}

/**
 * Returns true once matches are merged into the first set that shares an image with them. False
 * means no set was touched and matches was not stored.
 */
fun <T : BaseImageModel> isGroupAlreadyExists(searchResult: MutableList<MutableSet<T>>, matches: Set<T>): Boolean {
  for (similarImages in searchResult) {
    for (image in similarImages) {
      /**
       * the same image may get into two or more sets, so the matches are merged into the existing group
       */
      for (match in matches) {
        if (match == image) {
          similarImages.addAll(matches)
          return true
        }
      }
    }
  }
  return false
}

fun sortImagesBySize(images: MutableList<ImageModel>): MutableList<ImageModel> {
  Collections.sort(images, ImageSizeComparator())

  return images
}
