package com.zaldarex.duplicatesfinder.service

/**
 * A different object for each state of the UI.
 */
sealed class ScanViewState {
    object Idle : ScanViewState()
    object ScanningStarted : ScanViewState()

    /**
     * currentImage is the progress position and imagesCount the total for the scan.
     */
    class ScanInProgress(val imagesCount: Int, val currentImage: Int) : ScanViewState()
    /**
     * possibleDuplicates counts groups, not individual images.
     */
    class Scanned(val possibleDuplicates: Int) : ScanViewState()
    class Error(val throwable: Throwable) : ScanViewState()
}
