/*
 * Installs an app-wide lifecycle listener through AndroidX Startup, after AppConsentInitializer
 * has run. On every resume, the listener records the Activity in a shared weak reference and hands
 * it to AppConsentSDK.loadContext. AppConsentModule reads that reference when React Native has no
 * current Activity.
 */
package com.solvonor.mashallah.appconsent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.startup.Initializer
import com.sfbx.appconsentv3.startup.AppConsentInitializer
import com.sfbx.appconsentv3.ui.AppConsentSDK
import java.lang.ref.WeakReference

/**
 * Runs after AppConsentInitializer. Tracks the resumed Activity and feeds it
 * to the SDK (Activity-based loadContext).
 */
class AppConsentBlocker : Initializer<Unit> {
  companion object {
    /**
     * The reference is weak so that a finished Activity can still be collected, and volatile so
     * that readers see the latest write.
     */
    @Volatile var topActivityRef: WeakReference<Activity>? = null
  }

  override fun create(context: Context) {
    val app = context.applicationContext as Application
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(a: Activity, b: Bundle?) {}
      override fun onActivityStarted(a: Activity) {}
      override fun onActivityResumed(a: Activity) {
        topActivityRef = WeakReference(a)
        // A failure is only logged, so the Activity still resumes normally, and the next resume
        // tries again.
        try {
          // Feed the current Activity to the SDK
          AppConsentSDK.loadContext(a)
          Log.d("AppConsentInit", "loadContext(activity) fed on onActivityResumed")
        } catch (t: Throwable) {
          Log.w("AppConsentInit", "loadContext failed: ${t.message}")
        }
      }
      override fun onActivityPaused(a: Activity) {}
      override fun onActivityStopped(a: Activity) {}
      override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(a: Activity) {}
    })
    Log.d("AppConsentInit", "Deferred initializer installed")
  }

  override fun dependencies(): List<Class<out Initializer<*>>> {
    // Declaring this dependency makes AndroidX Startup create AppConsentInitializer before this
    // initializer.
    return listOf(AppConsentInitializer::class.java)
  }
}
