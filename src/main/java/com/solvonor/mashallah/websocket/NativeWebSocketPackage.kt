/*
 * Registers the WebSocket bridge with React Native, building one NativeWebSocketModule for each
 * context passed in.
 */
package com.solvonor.mashallah.websocket

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class NativeWebSocketPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(NativeWebSocketModule(reactContext))
}
