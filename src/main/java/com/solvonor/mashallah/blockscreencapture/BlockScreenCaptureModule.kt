/*
 * Lets JavaScript turn on or off the secure flag of the current activity's window, which blocks
 * screenshots and screen recording of that window while the flag is set. Both methods run their
 * work on the UI thread and settle the promise there.
 */
package com.solvonor.mashallah.blockscreencapture

import android.view.WindowManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Module to lock/unlock screenshot taking.
 */

class BlockScreenCaptureModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "BlockScreenCaptureModule"

    companion object {
        private const val PREVENT_SCREENSHOT_ERROR_CODE = "PREVENT_SCREENSHOT_ERROR_CODE"
    }

    /**
     * Forbid screenshot taking method
     */
    @ReactMethod
    fun forbid(promise: Promise) {
        // React methods are not called on the UI thread, and window flags must be changed there,
        // so the work is posted and the promise settles only once it has run.
        UiThreadUtil.runOnUiThread {
            try {
                // With no current activity or window, the safe calls do nothing, and the promise
                // below still resolves.
                currentActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                promise.resolve("Done. Screenshot taking locked.")
            } catch (e: Exception) {
                promise.reject(PREVENT_SCREENSHOT_ERROR_CODE, "Forbid screenshot taking failure.")
            }
        }
    }

    /**
     * Allow screenshot taking method
     */
    @ReactMethod
    fun allow(promise: Promise) {
        UiThreadUtil.runOnUiThread {
            try {
                // Clearing a flag that is not set leaves the window as it was, so repeated calls
                // resolve the same way.
                currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                promise.resolve("Done. Screenshot taking unlocked.")
            } catch (e: Exception) {
                promise.reject(PREVENT_SCREENSHOT_ERROR_CODE, "Allow screenshot taking failure.")
            }
        }
    }
}
