/*
 * Hands React Native the app-consent bridge: each call builds one AppConsentModule bound to the
 * context it is given.
 */
package com.solvonor.mashallah.appconsent

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class AppConsentPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(AppConsentModule(reactContext))
}
