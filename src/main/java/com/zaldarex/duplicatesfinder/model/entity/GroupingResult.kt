/*
 * Gson maps the duplicates_images JSON field into this list of images.
 */
package com.zaldarex.duplicatesfinder.model.entity

import com.google.gson.annotations.SerializedName

data class GroupingResult(
        @SerializedName("duplicates_images")
        val duplicates: List<ImageModel>
)
