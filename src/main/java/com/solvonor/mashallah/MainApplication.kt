/*
 * Sets up the app-wide React Native host and starts app services when the process starts. The
 * wrapped host supplies the autolinked packages plus five added by hand, the "index" entry module,
 * and new architecture with Hermes, always loading the bundled JS. The reactHost getter builds on
 * that same host. onCreate stores the context, starts Batch, loads React Native, then notifies the
 * Expo lifecycle dispatcher.
 */
package com.solvonor.mashallah

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.batch.android.Batch
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.solvonor.mashallah.appconsent.AppConsentPackage
import com.solvonor.mashallah.blockscreencapture.BlockScreenCapturePackage
import com.solvonor.mashallah.googlecredentialmanager.CredentialPackage
import com.solvonor.mashallah.headlessjs.HeadlessJsPackage
import com.solvonor.mashallah.websocket.NativeWebSocketPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // The manual packages are appended after the autolinked list.
            override fun getPackages(): MutableList<ReactPackage> =
                PackageList(this).packages.apply {
                  // Packages that cannot be autolinked are added manually here
                  add(CredentialPackage())
                  add(BlockScreenCapturePackage())
                  add(AppConsentPackage())
                  add(HeadlessJsPackage())
                  add(NativeWebSocketPackage()) // Native WebSocket connection management
                }
            
            override fun getJSMainModuleName(): String = "index"
            
            override val isNewArchEnabled: Boolean = true
            override val isHermesEnabled: Boolean = true
            // Force disable Dev Support - Always use JSBundle
            override val useDeveloperSupport: Boolean = false
          })

  /**
   * The getter calls createReactHost on every read, always passing the same reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // This assignment comes first so getAppContext works during the rest of startup; reading it
    // before onCreate throws, because the field is lateinit.
    context = this
    // Start Batch.com SDK
    Batch.start(getString(R.string.BATCH_API_KEY));
    
    // A failure here is only logged, so the Expo dispatcher below still runs.
    try {
      loadReactNative(this)
    } catch (e: Exception) {
      // Log the failure and continue the application start
      Log.e("MainApplication", "loadReactNative failed, trying fallback", e)
    }
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  companion object {
    private lateinit var context: Context
    
    @JvmStatic
    fun getAppContext(): Context = context
  }
}
