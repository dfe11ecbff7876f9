/*
 * Base screen that keeps a scanning service started and bound while visible and passes its status
 * to subclasses. onStart starts and then binds the service. Once connected, the binder's service
 * is stored and its status stream is subscribed on the io scheduler and observed on the main
 * thread, ending in setScanStatus. onStop unbinds and disposes that subscription. findDuplicates
 * does nothing until the connection has arrived.
 */
package com.zaldarex.duplicatesfinder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.support.v7.app.AppCompatActivity

import com.zaldarex.duplicatesfinder.service.DuplicateFinderService
import com.zaldarex.duplicatesfinder.service.ScanViewState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

abstract class DuplicatesFinderActivity : AppCompatActivity() {
    private var service: DuplicateFinderService? = null
    private var bound = false
    private var scanStatusDisposable: Disposable? = null
    /**
     * The subscription is made only from this callback, after service is assigned, so the forced
     * dereference in subscribeToScanStatus finds it set.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as DuplicateFinderService.LocalBinder
            this@DuplicatesFinderActivity.service = binder.service
            bound = true
            subscribeToScanStatus()
        }
        // The status subscription is not disposed here; onStop disposes it.
        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
            service = null
        }
    }

    override fun onStart() {
        super.onStart()
        tryToStartService()
    }

    override fun onStop() {
        tryToStopService()
        if (scanStatusDisposable?.isDisposed == false) {
            scanStatusDisposable!!.dispose()
        }
        super.onStop()
    }

    private fun tryToStartService() {
        Timber.d("try to start service")
        try {
            val intent = Intent(this, DuplicateFinderService::class.java)
            // Because the service is started as well as bound, unbinding in onStop does not by
            // itself destroy it.
            startService(intent)
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (ignored: Exception) {
        }
    }

    private fun tryToStopService() {
        try {
            // If the bind never registered, unbindService throws, and the catch swallows it.
            unbindService(connection)
        } catch (ignored: Exception) { }
        bound = false
    }

    private fun subscribeToScanStatus() {
        Timber.d("subscribeToScanStatus")
        scanStatusDisposable = service!!.getScanningStatus().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::setScanStatus)
    }

    fun findDuplicates() {
        service?.findDuplicates()
    }

    /**
     * Receives each status emission on the main thread.
     */
    abstract fun setScanStatus(state: ScanViewState)

}
