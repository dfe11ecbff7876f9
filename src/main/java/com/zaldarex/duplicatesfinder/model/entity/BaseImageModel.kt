/*
 * Serializable base for image records; path defaults to null, size and creation date to zero.
 */
package com.zaldarex.duplicatesfinder.model.entity

import java.io.Serializable

abstract class BaseImageModel(val path: String? = null, var imageSize: Long = 0,
                              var creationDate: Long = 0) : Serializable
