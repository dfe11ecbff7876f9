package com.zaldarex.duplicatesfinder.service

/**
 * Told by DuplicateFinderService how far a scan has got and when it is done.
 */
interface IDuplicatesFinderService {
    /**
     * Reports how many of total have been scanned so far.
     */
    fun onProgressChanged(current: Int, total: Int)
    fun onScanningComplete()
}
