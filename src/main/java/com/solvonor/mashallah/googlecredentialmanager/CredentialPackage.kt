/*
 * Registers the Google credential bridge with React Native, building one CredentialModule for each
 * context passed in.
 */
package com.solvonor.mashallah.googlecredentialmanager

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class CredentialPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(CredentialModule(reactContext))
}
