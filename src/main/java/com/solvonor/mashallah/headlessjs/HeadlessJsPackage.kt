/*
 * Registers the headless JS bridge with React Native, building one HeadlessJsModule for each
 * context passed in.
 */
package com.solvonor.mashallah.headlessjs

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class HeadlessJsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(HeadlessJsModule(reactContext))
}
