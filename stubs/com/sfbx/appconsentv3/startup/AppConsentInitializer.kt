// Stand-in for the AppConsent SDK (stubs/): androidx.startup hands it the application context.
package com.sfbx.appconsentv3.startup

import android.content.Context
import androidx.startup.Initializer
import com.sfbx.appconsentv3.ui.AppConsentSDK

class AppConsentInitializer : Initializer<Unit> {
  override fun create(context: Context) {
    AppConsentSDK.applicationContext = context.applicationContext
  }

  override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
