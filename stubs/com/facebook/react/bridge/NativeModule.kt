// Stand-in for React Native's bridge (stubs/): native modules and the calls JavaScript makes on them.
package com.facebook.react.bridge

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
    NativeModule {
  val currentActivity: Activity? get() = reactApplicationContext.currentActivity
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** Settles a JavaScript promise; the caller on the JavaScript side implements it. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

object UiThreadUtil {
  private val mainHandler = Handler(Looper.getMainLooper())

  @JvmStatic fun isOnUiThread() = Looper.getMainLooper().thread === Thread.currentThread()

  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    mainHandler.post(runnable)
  }
}
