// Stand-in for React Native (stubs/): the host that owns the one ReactInstanceManager.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(val application: Application) {
  open val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application) { getPackages() } }
  abstract fun getPackages(): MutableList<ReactPackage>
  open fun getJSMainModuleName(): String = "index.android"
  abstract val useDeveloperSupport: Boolean
}
