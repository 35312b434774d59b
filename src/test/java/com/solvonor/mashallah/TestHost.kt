/*
 * launch starts MainActivity from the launcher intent and idles the main looper, after which
 * reactContext, module and events reach the React context it built. reactContext throws on a null
 * context, so it needs that launch or another context build first. RecordingPromise keeps a
 * module's answer for assertions.
 */
package com.solvonor.mashallah

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/** The JavaScript side of the tests: launches the app as a user does and records what reaches JS. */
object TestHost {
  val app get() = RuntimeEnvironment.getApplication() as MainApplication

  fun launch(): ActivityController<MainActivity> {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { idle() }
  }

  val reactContext: ReactContext get() = app.reactNativeHost.reactInstanceManager.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String) = reactContext.getNativeModule(name) as T

  /**
   * Only events emitted after this call are recorded; a copy-on-write list lets tests read it
   * while other threads add to it.
   */
  fun events(context: ReactContext = reactContext) = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>().also { list ->
    context.addDeviceEventListener { name, data ->
      list.add(name to (data as com.facebook.react.bridge.ReadableMap).toHashMap())
    }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper until [done] holds, for work that finishes on other threads. */
  fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      // Throws IllegalStateException after 10 s of wall-clock time.
      check(System.currentTimeMillis() < end) { "timed out" }
      idle()
      Thread.sleep(20)
    }
  }
}

class RecordingPromise : Promise {
  /**
   * Volatile fields let the test thread see answers set on module threads.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  /**
   * The message and throwable are dropped; only the code is kept.
   */
  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    settled = true
  }

  @Suppress("UNCHECKED_CAST")
  val map get() = (value as com.facebook.react.bridge.ReadableMap).toHashMap()
}
