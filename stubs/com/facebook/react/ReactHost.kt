// Stand-in for React Native (stubs/): the host whose bridge needs native libraries the JVM lacks.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?
  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)
  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)
}

interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

interface ReactPackage {
  fun createNativeModules(reactContext: com.facebook.react.bridge.ReactApplicationContext):
      List<com.facebook.react.bridge.NativeModule>
}

/** The autolinking list, which the React Native Gradle build writes; no package is autolinked here. */
class PackageList(host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> get() = arrayListOf()
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native's native libraries on a device; the stand-in has none to load. */
  @JvmStatic fun loadReactNative(context: android.content.Context) {}
}
