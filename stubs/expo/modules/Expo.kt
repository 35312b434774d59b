// Stand-in for Expo (stubs/): wrappers around React Native's host and delegate, and the
// application lifecycle dispatch to Expo modules, of which none is linked here.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override val reactInstanceManager get() = host.reactInstanceManager
  override fun getPackages(): MutableList<ReactPackage> = host.getPackages()
  override fun getJSMainModuleName() = host.getJSMainModuleName()
  override val useDeveloperSupport get() = host.useDeveloperSupport

  companion object {
    /**
     * Returns the host's ReactInstanceManager as the ReactHost, where Expo builds a separate
     * bridgeless host.
     */
    @JvmStatic
    fun createReactHost(context: Context, host: ReactNativeHost): ReactHost = host.reactInstanceManager
  }
}

/**
 * isNewArchitectureEnabled is ignored, and calls go straight to the wrapped delegate with no Expo
 * lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)
  override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)
}

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}
  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
