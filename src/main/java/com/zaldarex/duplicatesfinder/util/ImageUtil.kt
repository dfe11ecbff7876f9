/*
 * Decodes downscaled, EXIF-rotated thumbnails and groups photos and images for the duplicate
 * search. Photos first get their EXIF capture time and file length filled in.
 * getSimilarPhotosListByDate then groups photos whose capture times chain within
 * Constants.MAX_COMPARE_IMAGES_TIME_DIFFERENCE_MS of each other. getSimilarImagesList groups
 * images of equal on-disk size by scanning outward from one image in a size-sorted list.
 * mapImagesModelsToGroupingResult copies the found sets into GroupingResult objects.
 */
package com.zaldarex.duplicatesfinder.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

import com.zaldarex.duplicatesfinder.application.Constants
import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

import kotlin.collections.emptyList
import kotlin.text.takeLast

import timber.log.Timber

object ImageUtil {

  fun decodeThumbBitmapForFile(path: String,
                               viewWidth: Int,
                               viewHeight: Int): Bitmap? {
    var orientation: Int
    try {
      // Unreadable or absent EXIF is not treated as an error: orientation falls back to 0 and
      // decoding continues.
      val exif = try {
        ExifInterface(path)
      } catch (e: Exception) {
        null
      }
      orientation = if (exif == null) {
        0
      } else {
        val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        // Only the three pure rotation tags are handled. Any other value maps to 0 and leaves the
        // bitmap unrotated.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
          180
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
          90
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
          270
        } else {
          0
        }
      }

      val options = BitmapFactory.Options()
      // This pass only fills outWidth and outHeight without allocating pixels, so computeScale can
      // size the real decode.
      options.inJustDecodeBounds = true
      BitmapFactory.decodeFile(path, options)

      // BitmapFactory leaves a negative outHeight when the file cannot be decoded as an image, so
      // such paths yield null.
      if (options.outHeight < 0) {
        return null
      }

      options.inSampleSize = computeScale(options, viewWidth, viewHeight)
      options.inJustDecodeBounds = false
      options.inPreferredConfig = Bitmap.Config.ARGB_8888

      return getRotatedImage(BitmapFactory.decodeFile(path, options), orientation)

    } catch (e: Exception) {
      e.printStackTrace()
      return null
    }
  }

  private fun getRotatedImage(bitmap: Bitmap?, rotation: Int): Bitmap? {
    if (bitmap == null || rotation == 0) {
      return bitmap
    }

    val w = bitmap.width
    val h = bitmap.height
    val mtx = Matrix()

    mtx.postRotate(rotation.toFloat(), (w / 2).toFloat(), (h / 2).toFloat())

    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)

    // createBitmap may return the same instance, so the source is recycled only when a new bitmap
    // was made. The passed bitmap must not be used afterwards.
    if (rotatedBitmap != bitmap) {
      bitmap.recycle()
    }

    return rotatedBitmap
  }

  private fun computeScale(options: BitmapFactory.Options, viewWidth: Int, viewHeight: Int): Int {
    val width = options.outWidth
    val height = options.outHeight
    val max = Math.max(viewHeight, viewWidth)

    // Example: a 4000x3000 image for a 300x200 view gives max 300 and ratios 13.3 and 10, which
    // round up to an inSampleSize of 14. An image no larger than max on both sides keeps 1.
    val scale = if (width > max || height > max) {
      Math.max(Math.ceil(Math.max(width.toFloat() / max, height.toFloat() / max).toDouble()), 1.0).toFloat()
    } else {
      1f
    }
    return scale.toInt()
  }

  /**
   * A creation date of 0 (no EXIF date) is close only to other photos with no date.
   */
  private fun arePhotosCreationTimesIsClose(firstPhoto: PhotoModel,
                                             secondPhoto: PhotoModel): Boolean {
    // Both times are epoch milliseconds from getPhotoCreationTime, so the limit is compared in
    // milliseconds.
    val difference = Math.abs(firstPhoto.creationDate - secondPhoto.creationDate)
    return (difference < Constants.MAX_COMPARE_IMAGES_TIME_DIFFERENCE_MS)
  }

  /**
   * Parses the colon-separated EXIF DateTime layout in the default time zone. One instance is
   * shared by every call.
   */
  private val simpleDateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)

  fun addDataToPhotos(list: MutableList<PhotoModel>): MutableList<PhotoModel> {
    for (photo in list) {
      // Any exception skips the rest of that photo and leaves its fields as they were; the loop
      // then moves on.
      try {
        photo.creationDate = getPhotoCreationTime(File(photo.path))
        photo.imageSize = getPhotoSize(File(photo.path))
      } catch (exc: Exception) {
      }
    }
    return list
  }

  private fun getPhotoCreationTime(photo: File): Long {
    val attribute: String
    try {
      val exif = ExifInterface(photo.absolutePath)
      // Returns 0 when the DateTime tag is missing, and also falls through to 0 when EXIF cannot
      // be read or the text does not parse.
      attribute = exif.getAttribute(ExifInterface.TAG_DATETIME) ?: return 0L
      try {
        val date = simpleDateFormat.parse(attribute)
        return date.time
      } catch (e: ParseException) {
        e.printStackTrace()
      }

    } catch (e: Exception) {
      e.printStackTrace()
    }

    return 0L
  }

  private fun getPhotoSize(photo: File): Long {
    return photo.length()
  }

  fun getSimilarPhotosListByDate(photo: PhotoModel, others: MutableList<PhotoModel>): MutableSet<PhotoModel> {

    val similarPhotos = HashSet<PhotoModel>()

    if (photo.path == null) {
      return similarPhotos
    }
    val initialPhotoPath = photo.path

    for (comparePhoto in others) {

      if (comparePhoto.path == photo.path
          || comparePhoto.path == null) {
        continue
      }
      val compareImagePath = comparePhoto.path

      // Each candidate is checked against the reference photo and every photo accepted so far, so
      // groups chain. With times 0, 0.8L and 1.6L for limit L, the last photo joins through the
      // middle one although it is 1.6L from the reference. In the reverse order it would be
      // rejected, so the order of others matters.
      val similarPhotosTmp = hashSetOf(photo)
      similarPhotosTmp.addAll(similarPhotos)

      if (!arePhotosValidForComparing(similarPhotosTmp, comparePhoto)) {

        // Only the last ten characters of each path are logged.
        Timber.d("Photos %s and %s are not valid for compare",
            initialPhotoPath!!.takeLast(10),
            compareImagePath!!.takeLast(10))
        continue
      }

      similarPhotos.add(comparePhoto)
    }
    // The reference photo joins only when at least one match exists, so an empty set means no
    // group.
    if(similarPhotos.isNotEmpty()){
      similarPhotos.add(photo)
    }

    return similarPhotos
  }

  private fun arePhotosValidForComparing(similarPhotos: MutableSet<PhotoModel>,
                                         comparePhoto: PhotoModel): Boolean {

    for (similarPhoto in similarPhotos) {
      if (arePhotosCreationTimesIsClose(similarPhoto, comparePhoto)) {
        return true
      }
    }

    return false
  }

  fun mapImagesModelsToGroupingResult(duplicates: List<Set<BaseImageModel>>): List<GroupingResult> {
    if (duplicates.isEmpty()) {
      return emptyList()
    }

    val groupingResultList = ArrayList<GroupingResult>(duplicates.size)

    for (baseModelSet in duplicates) {
      val resultImages = ArrayList<ImageModel>(baseModelSet.size)
      for (baseModel in baseModelSet) {
        // Models with a null path are dropped, so a set holding only such models yields an empty
        // GroupingResult. Groups keep the order of the input list.
        if (baseModel.path != null) {
          val imageModel = ImageModel(baseModel.path!!, baseModel.imageSize, baseModel.creationDate)
          resultImages.add(imageModel)
        }
      }

      groupingResultList.add(GroupingResult(resultImages))
    }

    return groupingResultList
  }

  fun getSimilarImagesList(image: ImageModel,
                           allImages: MutableList<ImageModel>): MutableSet<ImageModel> {

    val similarImages = HashSet<ImageModel>()

    if (image.path == null) {
      return similarImages
    }

    // The image must be an element of allImages, found by equality. Otherwise indexOf gives -1 and
    // allImages[-1] throws. Both scans start at this index and skip it by path.
    val indexOfCompareImage = allImages.indexOf(image)

    for (i in indexOfCompareImage until allImages.size) {

      val imageToCompare = allImages[i]

      if (imageToCompare.path == image.path
          || imageToCompare.path == null) {
        continue
      }
      // Sizes are read from disk on each call, not from imageSize. The breaks assume the list
      // order matches these on-disk sizes.
      val sizeComparisonResult = compareFilesSize(image.path!!, imageToCompare.path!!)
      if (sizeComparisonResult == 0) {
        similarImages.add(imageToCompare)
      } else if (sizeComparisonResult < 0){
        //the compared image is bigger, so all following ones are bigger too
        //because sorted by ascending
        break
      }
    }

    // Example: with sizes 10, 20, 20, 20, 30 and the image at index 2, the scans collect indexes 1
    // and 3. They stop when they reach the 10 and the 30.
    for (i in indexOfCompareImage downTo 0) {

      val imageToCompare = allImages[i]

      if (imageToCompare.path == image.path
          || imageToCompare.path == null) {
        continue
      }
      val sizeComparisonResult = compareFilesSize(image.path!!, imageToCompare.path!!)
      if (sizeComparisonResult == 0) {
        similarImages.add(imageToCompare)
      } else if (sizeComparisonResult > 0){
        //the compared image is smaller, so all previous ones are smaller too
        //because sorted by ascending
        break
      }
    }

    // As in the photo grouping, the image joins its own set only if something matched.
    if (similarImages.isNotEmpty()) {
      similarImages.add(image)
    }

    return similarImages
  }

}
