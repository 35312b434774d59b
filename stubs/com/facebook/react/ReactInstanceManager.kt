// Stand-in for React Native (stubs/): builds the one React context from the host's packages and
// hands the activity's lifecycle and results to it.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Unlike React Native's class of this name, this one also serves as the ReactHost.
 */
class ReactInstanceManager(
    private val application: Application,
    private val packages: () -> List<ReactPackage>
) : ReactHost {
  private val listeners = CopyOnWriteArraySet<ReactInstanceEventListener>()
  private var started = false
  private var activity: Activity? = null

  override var currentReactContext: ReactContext? = null
    private set

  fun hasStartedCreatingInitialContext() = started

  /** The context is ready on a later turn of the main looper, as the JS bundle loads. */
  fun createReactContextInBackground() {
    started = true
    Handler(Looper.getMainLooper()).post {
      val context = ReactApplicationContext(application)
      context.initializeModules(packages().flatMap { it.createNativeModules(context) })
      currentReactContext = context
      activity?.let { context.onHostResume(it) }
      listeners.forEach { it.onReactContextInitialized(context) }
    }
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  fun onHostResume(activity: Activity) {
    this.activity = activity
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause() {
    currentReactContext?.onHostPause()
  }

  fun onHostDestroy(activity: Activity) {
    if (this.activity === activity) this.activity = null
    // The context is told of the destroy even when another activity is current; React Native skips
    // it then.
    currentReactContext?.onHostDestroy()
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  fun onNewIntent(intent: Intent) {
    currentReactContext?.onNewIntent(intent)
  }
}
