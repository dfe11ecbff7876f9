/*
 * Concrete image record passing path, size and creation date straight to BaseImageModel.
 */
package com.zaldarex.duplicatesfinder.model.entity

class ImageModel(path: String? = null, imageSize: Long = 0, creationDate: Long = 0) : BaseImageModel(path, imageSize, creationDate)
