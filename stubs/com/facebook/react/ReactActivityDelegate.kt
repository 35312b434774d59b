// Stand-in for React Native (stubs/): starts the React context for the activity's component and
// forwards the activity's lifecycle, results and intents to it.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
    private val activity: Activity,
    val mainComponentName: String?
) {
  private val reactInstanceManager: ReactInstanceManager
    get() = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager

  open fun onCreate(savedInstanceState: Bundle?) {
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
      reactInstanceManager.createReactContextInBackground()
    }
  }

  open fun onResume() = reactInstanceManager.onHostResume(activity)

  open fun onPause() = reactInstanceManager.onHostPause()

  open fun onDestroy() = reactInstanceManager.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data)

  open fun onNewIntent(intent: Intent) = reactInstanceManager.onNewIntent(intent)
}
