/*
 * Exposes a React Native module that lets JavaScript start and stop CallKeepAliveTaskService. The
 * React context is stored on a shared property of the service class, both when the module is
 * created and again before each start. Call details from a JavaScript map are copied into Intent
 * extras, and the service is launched in the foreground. Start failures are only logged and are
 * not reported back to JavaScript.
 */
package com.solvonor.mashallah.headlessjs

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.solvonor.mashallah.CallKeepAliveTaskService

class HeadlessJsModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "HeadlessJsModule"
    }

    init {
        // Set React context for the service
        CallKeepAliveTaskService.reactContext = reactContext
    }

    /**
     * JavaScript reaches this module through NativeModules under this name, not under the class
     * name.
     */
    override fun getName(): String = "HeadlessJsManager"

    /**
     * The context is assigned before the service starts, so the service can read it as soon as it
     * runs.
     */
    @ReactMethod
    fun startKeepAliveTask(data: ReadableMap?) {
        // Ensure React context is set before starting service
        CallKeepAliveTaskService.reactContext = reactApplicationContext
        
        val intent = Intent(reactApplicationContext, CallKeepAliveTaskService::class.java)
        
        // Add extras if data is provided
        val bundle = Bundle()
        // Only keys present in the map are copied, and null data leaves the bundle empty, so the
        // service gets no extras.
        data?.let { map ->
            if (map.hasKey("callId")) {
                bundle.putString("callId", map.getString("callId"))
            }
            if (map.hasKey("callStartTime")) {
                // JavaScript numbers arrive as doubles, and toLong truncates them, so 1234.9
                // becomes 1234.
                bundle.putLong("callStartTime", map.getDouble("callStartTime").toLong())
            }
            if (map.hasKey("callerName")) {
                bundle.putString("callerName", map.getString("callerName"))
            }
            if (map.hasKey("callerAvatar")) {
                bundle.putString("callerAvatar", map.getString("callerAvatar"))
            }
            if (map.hasKey("notificationTitle")) {
                bundle.putString("notificationTitle", map.getString("notificationTitle"))
            }
            if (map.hasKey("notificationContent")) {
                bundle.putString("notificationContent", map.getString("notificationContent"))
            }
            if (map.hasKey("speakerText")) {
                bundle.putString("speakerText", map.getString("speakerText"))
            }
            if (map.hasKey("endCallText")) {
                bundle.putString("endCallText", map.getString("endCallText"))
            }
        }
        intent.putExtras(bundle)
        
        // Start as foreground service
        try {
            // Any exception is caught and logged here, so the JavaScript caller gets no sign that
            // the start failed.
            reactApplicationContext.startForegroundService(intent)
        } catch (e: Exception) {
            // Android 12+ may refuse to start a foreground service from the background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
                e is ForegroundServiceStartNotAllowedException) {
                Log.w(TAG, "Cannot start foreground service from background on Android 12+", e)
            } else {
                Log.e(TAG, "Failed to start foreground service", e)
            }
        }
    }

    @ReactMethod
    fun stopKeepAliveTask() {
        val intent = Intent(reactApplicationContext, CallKeepAliveTaskService::class.java)
        // If the service is not running, stopService does nothing.
        reactApplicationContext.stopService(intent)
    }
}
