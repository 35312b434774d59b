// Stand-in for the AppConsent SDK (stubs/): its entry point.
package com.sfbx.appconsentv3.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sfbx.appconsentv3.AppConsent
import java.lang.ref.WeakReference

object AppConsentSDK {
  internal var applicationContext: Context? = null
  private var activityRef: WeakReference<Activity>? = null
  internal val activity: Activity? get() = activityRef?.get()

  @JvmStatic fun loadContext(activity: Activity) {
    activityRef = WeakReference(activity)
  }

  /** Throws on a blank key; otherwise calls back on the main thread. */
  @JvmStatic fun initialize(appKey: String, onReady: (AppConsent) -> Unit) {
    require(appKey.isNotBlank()) { "Invalid AppConsent app key" }
    val context = checkNotNull(applicationContext) { "AppConsentInitializer has not run" }
    val appConsent = AppConsent(context)
    Handler(Looper.getMainLooper()).post { onReady(appConsent) }
  }
}
