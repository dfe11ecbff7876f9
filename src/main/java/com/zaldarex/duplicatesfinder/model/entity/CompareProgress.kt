/*
 * Progress snapshot: total count, optional current position and optional list of image sets.
 */
package com.zaldarex.duplicatesfinder.model.entity

data class CompareProgress(
        val totalImages: Int,
        val currentImage: Int?,
        val result: List<Set<BaseImageModel>>?)
