/*
 * Orders ImageModel objects ascending by their stored imageSize, which is the order
 * sortImagesBySize uses.
 */
package com.zaldarex.duplicatesfinder.util

import com.zaldarex.duplicatesfinder.model.entity.ImageModel

import java.util.Comparator

class ImageSizeComparator : Comparator<ImageModel> {
  override fun compare(o1: ImageModel, o2: ImageModel): Int {
    val firstImageSize = o1.imageSize
    val secondImageSize = o2.imageSize
    return if (firstImageSize < secondImageSize) -1 else if (firstImageSize == secondImageSize) 0 else 1
  }
}
