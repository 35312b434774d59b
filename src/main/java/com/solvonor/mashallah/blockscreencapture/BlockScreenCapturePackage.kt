/*
 * Registers the screen-capture blocking bridge with React Native, building one
 * BlockScreenCaptureModule for each context it is given.
 */
package com.solvonor.mashallah.blockscreencapture

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class BlockScreenCapturePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(BlockScreenCaptureModule(reactContext))
}
