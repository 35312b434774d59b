// Stand-in for React Native's bridge (stubs/): the React context, its modules, the activity it
// runs in, and the JavaScript side, which here is whatever listens through addDeviceEventListener.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleEventListeners = CopyOnWriteArraySet<LifecycleEventListener>()
  private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()
  private val deviceEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  private var nativeModules: Map<String, NativeModule> = emptyMap()
  private var activity: WeakReference<Activity>? = null

  val currentActivity: Activity? get() = activity?.get()

  fun hasActiveReactInstance() = nativeModules.isNotEmpty()

  fun initializeModules(modules: List<NativeModule>) {
    nativeModules = modules.associateBy { it.getName() }
  }

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  /**
   * Every requested JavaScript module is one emitter that hands events to the device listeners, so
   * any interface other than RCTDeviceEventEmitter fails the cast.
   */
  fun <T : Any> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          deviceEventListeners.forEach { it(eventName, data) }
        }
      })

  /** The JavaScript side: receives each event that the native code emits. */
  fun addDeviceEventListener(listener: (String, Any?) -> Unit) {
    deviceEventListeners.add(listener)
  }

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    // A listener added after a resume gets no onHostResume here; React Native calls it at once
    // when the host is already resumed.
    lifecycleEventListeners.add(listener)
  }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity) {
    this.activity = WeakReference(activity)
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleEventListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    activity = null
    lifecycleEventListeners.forEach { it.onHostDestroy() }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
      activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  fun onNewIntent(intent: Intent) = activityEventListeners.forEach { it.onNewIntent(intent) }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}
