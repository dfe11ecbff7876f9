/*
 * Finds groups of duplicate images on the device and streams progress while it works. compare()
 * loads two lists and combines them: all existing images sorted by size, with the camera photos
 * filtered out, and the existing camera photos with data added by ImageUtil. The camera photos are
 * grouped by date similarity first. The remaining images are then grouped by ImageUtil's
 * similarity check. Every step emits a CompareProgress, and the last emission carries all groups.
 * mapImages turns those groups into grouping results and saves them in DuplicatesImagesStorage,
 * which getPhotoDuplicates reads and cleanStorage empties.
 */
package com.zaldarex.duplicatesfinder.model.interactor

import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.CompareProgress
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult
import com.zaldarex.duplicatesfinder.model.entity.ImageModel
import com.zaldarex.duplicatesfinder.model.entity.PhotoModel
import com.zaldarex.duplicatesfinder.model.repository.ImageRepository
import com.zaldarex.duplicatesfinder.storage.DuplicatesImagesStorage
import com.zaldarex.duplicatesfinder.util.ImageUtil
import com.zaldarex.duplicatesfinder.util.isGroupAlreadyExists
import com.zaldarex.duplicatesfinder.util.isImageAlreadyCompared
import com.zaldarex.duplicatesfinder.util.removeCameraPhotosFromImages
import com.zaldarex.duplicatesfinder.util.removeNonexistentImages
import com.zaldarex.duplicatesfinder.util.sortImagesBySize
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.internal.operators.single.SingleFromCallable
import timber.log.Timber

internal class ImageInteractor(val imageRepository: ImageRepository,
                      val duplicatesImagesStorage: DuplicatesImagesStorage) {

    /**
     * Lets one Single carry both lists into the comparison step.
     */
    private data class ImagesDataWrapper(
        val allImages: MutableList<ImageModel>,
        val photos: MutableList<PhotoModel>
    )

    /**
     * Nothing is loaded until the returned Observable is subscribed. Once both lists are ready,
     * the Single is flattened into the progress stream.
     */
    fun compare(): Observable<CompareProgress> =
        getImagesDataWrapper()
            .flatMapObservable {
                compareImages(it)
            }

    private fun getImagesDataWrapper(): Single<ImagesDataWrapper> =
        getImages()
            .zipWith(getCameraImages(),
                BiFunction<MutableList<ImageModel>, MutableList<PhotoModel>, ImagesDataWrapper> { allImages, cameraImages ->
                    ImagesDataWrapper(removeCameraPhotosFromImages(allImages, cameraImages), cameraImages)
                })

    private fun getImages(): Single<MutableList<ImageModel>> =
        SingleFromCallable {
            removeNonexistentImages(imageRepository.getAllImages())
        }
            .map {
                sortImagesBySize(it)
            }
            .onErrorResumeNext {
                // On any loading error the failure is logged and an empty list is used instead, so
                // the comparison still completes with zero images rather than erroring the whole
                // stream.
                Timber.e(it)
                SingleFromCallable { arrayListOf<ImageModel>() }
            }

    private fun getCameraImages(): Single<MutableList<PhotoModel>> =
        SingleFromCallable {
            removeNonexistentImages(imageRepository.getCameraImages())
        }
            .map { ImageUtil.addDataToPhotos(it) }
            .onErrorResumeNext {
                // Same fallback as for images: a failed load yields no photos instead of an error.
                Timber.e(it)
                SingleFromCallable { arrayListOf<PhotoModel>() }
            }

    private fun compareImages(dataWrapper: ImagesDataWrapper): Observable<CompareProgress> =
        Observable.create { progressEmitter: ObservableEmitter<CompareProgress> ->
            val allImages = dataWrapper.allImages
            val photos = dataWrapper.photos
            // This total is the denominator of every progress event. For example, 30 photos and 70
            // images give 100.
            val imagesOnDeviceCount = allImages.size + photos.size
            val duplicates = arrayListOf<Set<BaseImageModel>>()
            duplicates.addAll(comparePhotos(progressEmitter, imagesOnDeviceCount, photos))
            duplicates.addAll(compareImages(progressEmitter, imagesOnDeviceCount, allImages))
            // Only this final event carries the groups and has a null compared count. Every
            // earlier event has a count and null groups.
            progressEmitter.onNext(CompareProgress(imagesOnDeviceCount, null, duplicates))
            progressEmitter.onComplete()
        }

    private fun comparePhotos(progressEmitter: ObservableEmitter<CompareProgress>, imagesOnDeviceCount: Int,
                              photos: MutableList<PhotoModel>): Collection<Set<BaseImageModel>> {
        val duplicates = arrayListOf<MutableSet<BaseImageModel>>()
        if (photos.isEmpty()) {
            return duplicates
        }
        photos.forEach {
            // indexOf scans from the start for each element, so equal entries report the position
            // of the first one.
            val comparedCount = photos.indexOf(it) + 1
            progressEmitter.onNext(CompareProgress(imagesOnDeviceCount, comparedCount, null))
            // A photo already placed in an earlier group is counted for progress but not compared
            // again.
            if (isImageAlreadyCompared(duplicates, it)) {
                Timber.w("Photo has been already checked")
                return@forEach
            }
            Timber.d("Comparing photo: " + it.path + " with others")
            val similarPhotosListByDate = ImageUtil.getSimilarPhotosListByDate(it, photos).toMutableSet<BaseImageModel>()
            when {
                similarPhotosListByDate.isEmpty() -> return@forEach
                // Skips a date group that matches an existing one, so the same set is not listed
                // twice.
                isGroupAlreadyExists(duplicates, similarPhotosListByDate) -> {
                    Timber.w("Photo has been added to it's existed group")
                    return@forEach
                }
                else -> duplicates.add(similarPhotosListByDate)
            }
        }
        return duplicates
    }

    private fun compareImages(progressEmitter: ObservableEmitter<CompareProgress>, imagesOnDeviceCount: Int,
                              allImages: MutableList<ImageModel>): Collection<Set<ImageModel>> {
        val duplicates = arrayListOf<Set<ImageModel>>()
        allImages.forEach {
            // progress continues after the photos, which are compared first
            val comparedCount = imagesOnDeviceCount - allImages.size + allImages.indexOf(it) + 1
            progressEmitter.onNext(CompareProgress(imagesOnDeviceCount, comparedCount, null))
            if (isImageAlreadyCompared(duplicates, it)) {
                Timber.w("Image has been already checked")
                return@forEach
            }
            Timber.d("Comparing image: " + it.path + " with others")
            // Unlike the photo pass, a non-empty result is added without an existing-group check.
            val similarImagesList = ImageUtil.getSimilarImagesList(it, allImages)
            when {
                similarImagesList.isEmpty() -> return@forEach
                else -> duplicates.add(similarImagesList)
            }
        }
        return duplicates
    }

    /**
     * The storage write happens only when mapping succeeds, so later getPhotoDuplicates calls
     * return this result.
     */
    fun mapImages(duplicates: List<Set<BaseImageModel>>): Single<List<GroupingResult>> =
        SingleFromCallable {
            ImageUtil.mapImagesModelsToGroupingResult(duplicates)
        }
            .doOnSuccess {
                duplicatesImagesStorage.setGroupingResult(it)
            }

    fun cleanStorage() {
        // Stores an empty list rather than null, so getPhotoDuplicates then yields an empty
        // result.
        duplicatesImagesStorage.setGroupingResult(emptyList())
    }

    /**
     * Returns whatever was last stored, and may be null.
     */
    fun getPhotoDuplicates(): List<GroupingResult>? =
        duplicatesImagesStorage.getGroupingResult()

}
