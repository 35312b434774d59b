/*
 * Handles the call-control button broadcasts, either ending the call or toggling the speaker, and
 * reports each press to React Native JS as a "buttonPressedNotification" event. It shares state
 * with CallKeepAliveTaskService: ending a call clears that service's isServiceRunning flag, and
 * event delivery first tries the service's reactContext. Ending a call runs in a fixed order: the
 * app is brought forward at once, JS is notified 300 ms later, and the service is stopped 500 ms
 * after that, about 800 ms in all.
 */
package com.solvonor.mashallah

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * BroadcastReceiver for handling call control button presses
 */
class CallEndBroadcastReceiver : BroadcastReceiver() {

  companion object {
    private const val TAG = "CallEndReceiver"
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    Log.d(TAG, "onReceive: action=${intent?.action}")
    
    // A null context or a missing action stops handling here, and any action not matched below is
    // ignored without logging.
    if (context == null || intent?.action == null) return
    
    when (intent.action) {
      "com.solvonor.mektoube.ACTION_END_CALL" -> handleEndCall(context)
      "com.solvonor.mektoube.ACTION_TOGGLE_SPEAKER" -> handleToggleSpeaker(context)
    }
  }
  
  private fun handleEndCall(ctx: Context) {
    Log.d(TAG, "End call button pressed, processing...")
    
    // Mark that we should stop
    CallKeepAliveTaskService.isServiceRunning = false
    
    // Bring the app to foreground FIRST
    bringAppToForeground(ctx)
    
    // Then send event to JS after a short delay
    Handler(Looper.getMainLooper()).postDelayed({
      sendEventToJS(ctx, "buttonPressedNotification", "end_call")
      Log.d(TAG, "Event sent to JS")
      
      // Stop the service after a further delay
      Handler(Looper.getMainLooper()).postDelayed({
        ctx.stopService(Intent(ctx, CallKeepAliveTaskService::class.java))
        Log.d(TAG, "Service stopped")
      }, 500)
    }, 300)
  }
  
  private fun handleToggleSpeaker(ctx: Context) {
    Log.d(TAG, "Speaker button pressed, processing...")
    
    // Toggle speaker using audio manager
    try {
      val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // The current state is read and its inverse is written, so off becomes on. JS is notified
      // only if no exception was thrown.
      val isSpeakerOn = audioManager.isSpeakerphoneOn
      audioManager.isSpeakerphoneOn = !isSpeakerOn
      Log.d(TAG, "Speaker toggled: ${!isSpeakerOn}")
      
      // Send event to JS
      sendEventToJS(ctx, "buttonPressedNotification", "toggle_speaker")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to toggle speaker: ${e.message}")
    }
  }

  private fun bringAppToForeground(ctx: Context) {
    try {
      val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
      // NEW_TASK is required to start an activity from a non-activity context, and SINGLE_TOP
      // reuses the activity if it is already on top.
      launchIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      ctx.startActivity(launchIntent)
      Log.d(TAG, "Bringing app to foreground")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to bring app to foreground: ${e.message}")
    }
  }

  private fun sendEventToJS(context: Context, eventName: String, eventType: String) {
    try {
      // Try to get React context from the service
      val reactContext = CallKeepAliveTaskService.reactContext
      // The service's context is used only while it has an active instance. Otherwise the
      // application's current context is used. If the application is not a ReactApplication,
      // nothing is emitted and nothing is logged.
      if (reactContext != null && reactContext.hasActiveReactInstance()) {
        emitEvent(reactContext, eventName, eventType)
        return
      }
      
      // Otherwise try from application
      val reactApplication = context.applicationContext as? ReactApplication
      reactApplication?.let { app ->
        val appContext = app.reactNativeHost.reactInstanceManager.currentReactContext
        if (appContext != null) {
          emitEvent(appContext, eventName, eventType)
        } else {
          Log.w(TAG, "No active React context available")
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to send event to JS: ${e.message}")
    }
  }
  
  private fun emitEvent(reactContext: ReactContext, eventName: String, eventType: String) {
    val jsModule = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    // The payload looks like {event: "end_call"} or {event: "toggle_speaker"}.
    val params = Arguments.createMap().apply {
      putString("event", eventType)
    }
    jsModule.emit(eventName, params)
    Log.d(TAG, "Emitted $eventName event to JS")
  }
}
