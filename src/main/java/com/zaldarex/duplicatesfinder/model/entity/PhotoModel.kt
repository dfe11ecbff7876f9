/*
 * A second concrete BaseImageModel subtype, with the same fields as ImageModel.
 */
package com.zaldarex.duplicatesfinder.model.entity

class PhotoModel(path: String? = null, imageSize: Long = 0, creationDate: Long = 0) : BaseImageModel(path, imageSize, creationDate)
