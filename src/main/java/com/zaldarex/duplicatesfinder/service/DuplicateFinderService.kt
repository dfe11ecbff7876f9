/*
 * Runs a bound service that scans images for duplicates and publishes each scan stage through a
 * replaying state stream and an optional listener. Clients bind through the local binder, call
 * subscribe to register a listener and call findDuplicates to start a scan. The interactor's
 * compare stream reports per-image progress and then one item carrying groups, which mapImages
 * turns into grouping results. Once those are mapped, the service emits Scanned with the group
 * count, notifies the listener and stops itself.
 */
package com.zaldarex.duplicatesfinder.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.zaldarex.duplicatesfinder.DuplicatesFinder
import com.zaldarex.duplicatesfinder.model.entity.BaseImageModel
import com.zaldarex.duplicatesfinder.model.entity.CompareProgress
import com.zaldarex.duplicatesfinder.model.entity.GroupingResult
import com.zaldarex.duplicatesfinder.model.interactor.ImageInteractor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import timber.log.Timber

internal class DuplicateFinderService : Service() {

    private var duplicatesFinder: DuplicatesFinder? = null
    private lateinit var imageInteractor: ImageInteractor
    private val binder = LocalBinder()

    private var listener: IDuplicatesFinderService? = null
    /**
     * A BehaviorSubject replays its latest state to each new subscriber, so a client that binds
     * late still sees the current scan state.
     */
    private var viewStateSubject = BehaviorSubject.createDefault<ScanViewState>(ScanViewState.Idle)
    private var compareImagesDisposable: Disposable? = null
    private var startTime: Long = 0

    override fun onCreate() {
        super.onCreate()
        duplicatesFinder = DuplicatesFinder.getInstance(this)
        imageInteractor = DuplicatesFinder.getImageInteractor()

        Timber.d("onCreate service")
        // Results saved by an earlier scan set the state to Scanned at once; a null or empty
        // result leaves it at Idle.
        imageInteractor.getPhotoDuplicates()?.let {
            if (it.isNotEmpty()) {
                viewStateSubject.onNext(ScanViewState.Scanned(it.size))
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Timber.i("Received start id $startId: $intent")
        // Android will not recreate the service after the process is killed unless new start
        // intents are pending.
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Only one listener is held; a later call replaces the previous one.
     */
    fun subscribe(listener: IDuplicatesFinderService) {
        this.listener = listener
    }

    /**
     * Binder handed to clients so they can reach this service directly.
     */
    inner class LocalBinder : Binder() {
        val service: DuplicateFinderService
            get() = this@DuplicateFinderService
    }

    fun findDuplicates() {
        // Disposing the previous run first means a repeated call restarts the scan instead of
        // running two at once.
        if (compareImagesDisposable != null) {
            if (!compareImagesDisposable!!.isDisposed) {
                compareImagesDisposable!!.dispose()
            }
        }

        startTime = System.currentTimeMillis()

        compareImagesDisposable = imageInteractor.compare()
            .doOnSubscribe {
                viewStateSubject.onNext(ScanViewState.ScanningStarted)
                imageInteractor.cleanStorage()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<CompareProgress>() {
                override fun onNext(it: CompareProgress) {
                    // A null currentImage marks the final item, which carries the grouped result
                    // instead of progress.
                    if (it.currentImage != null) {
                        viewStateSubject.onNext(
                            ScanViewState.ScanInProgress(
                                it.totalImages,
                                it.currentImage
                            )
                        )
                        listener?.onProgressChanged(it.currentImage, it.totalImages)
                    } else it.result?.let { result -> onCompareImagesCompleted(result) }
                }

                override fun onError(it: Throwable) {
                    viewStateSubject.onNext(ScanViewState.Error(it))
                }

                // The final state is set when the result item is handled, so completion needs no
                // action here.
                override fun onComplete() {}
            })
    }

    fun getDuplicatedImages() = imageInteractor.getPhotoDuplicates()

    private fun onCompareImagesCompleted(result: List<Set<BaseImageModel>>) {
        imageInteractor.mapImages(result)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onCompareImagesSuccess) {
                viewStateSubject.onNext(ScanViewState.Error(it))
            }
    }

    private fun onCompareImagesSuccess(groupingResults: List<GroupingResult>) {
        // Integer division truncates the time, so a 2500 ms scan is logged as 2 seconds.
        Timber.d("Scan completed in:${(System.currentTimeMillis() - startTime) / 1000} seconds")

        viewStateSubject.onNext(ScanViewState.Scanned(groupingResults.size))
        listener?.onScanningComplete()
        stopSelf()
    }

    /**
     * Callers subscribe here to follow scan state; it begins with the most recent value.
     */
    fun getScanningStatus(): Subject<ScanViewState> = viewStateSubject
}
