package com.solvonor.mashallah

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.batch.android.Batch
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import com.zoontek.rnbootsplash.RNBootSplash
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

    /**
     * Transmet le nouvel intent à Batch.com avant le traitement par le parent
     */
    override fun onNewIntent(intent: Intent) {
        // Batch receives the new intent before the parent handles it, so Batch sees it first.
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "mashallah"

    /**
     * Returns the instance of the [ReactActivityDelegate], wrapping a [DefaultReactActivityDelegate]
     * that uses the Fabric flag from [DefaultNewArchitectureEntryPoint]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
            this,
            true,
            DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ))
 
    override fun onCreate(savedInstanceState: Bundle?) {
      // The splash theme is applied before super.onCreate, so it is in place before the first
      // frame is drawn.
      RNBootSplash.init(this, R.style.BootTheme) // initialize the splash screen
      // The fragment factory must be set before super.onCreate, because fragment restoration runs
      // inside that call.
      supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
      // Passing null discards any saved instance state, so no fragments or views are restored
      // after process death and screens start fresh.
      super.onCreate(null)
      // This applies only on Android 15 and later, where edge-to-edge drawing is enforced. Older
      // versions keep the default window fitting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        val content = findViewById<View>(android.R.id.content)
        // Pad the content for the system bars on the sides and for the keyboard at the bottom
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
          val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
          val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
          // Top padding is left as it is, so content draws under the status bar. Bottom padding
          // follows only the keyboard. With the keyboard hidden, the IME bottom inset is 0, so a
          // 48 px navigation bar adds no padding.
          view.updatePadding(
            left = sysBars.left,
            right = sysBars.right,
            bottom = ime.bottom
          )
          // Consumed insets are not passed on to child views, so the padding is not applied a
          // second time.
          WindowInsetsCompat.CONSUMED
        }
      }
       }

  /**
     * Envoyer l'événement onDestroy à React Native quand l'activité est détruite
     */
    override fun onDestroy() {
        // Envoyer l'événement onDestroy à React Native
        withReactContext { reactContext ->
            sendDestroyEventToReact(reactContext)
        }
        
        // Appeler onDestroy du parent
        super.onDestroy()
    }
    
    /**
     * Notifier le service que l'app est revenue au premier plan.
     */
    override fun onResume() {
        super.onResume()
        // Only a service that is already running is notified. Calling startService here would
        // otherwise create the service.
        if (CallKeepAliveTaskService.isServiceRunning) {
            try {
                val serviceIntent = Intent(this, CallKeepAliveTaskService::class.java)
                serviceIntent.action = "com.solvonor.mektoube.ACTION_UPDATE_VISIBILITY"
                serviceIntent.putExtra("isForeground", true)
                // startService can throw, for example when the app may not start services. The
                // error is logged and resume continues.
                startService(serviceIntent)
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to update CallKeepAliveTaskService visibility onResume: ${e.message}")
            }
        }
    }

    /**
     * The React event and the service update are sent before super.onPause, while the activity is
     * still resumed.
     */
    override fun onPause() {
        // Envoyer un événement à React Native
        withReactContext { reactContext ->
            sendPauseEventToReact(reactContext)
        }
        
        // Notifier le service que l'app est en arrière-plan
        if (CallKeepAliveTaskService.isServiceRunning) {
            try {
                val serviceIntent = Intent(this, CallKeepAliveTaskService::class.java)
                serviceIntent.action = "com.solvonor.mektoube.ACTION_UPDATE_VISIBILITY"
                serviceIntent.putExtra("isForeground", false)
                startService(serviceIntent)
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to update CallKeepAliveTaskService visibility onPause: ${e.message}")
            }
        }
        
        super.onPause()
    }
    
    /**
     * Exécute l'action avec le contexte React, immédiatement s'il existe, sinon dès qu'il est initialisé
     */
    private fun withReactContext(action: (ReactContext) -> Unit) {
        // Outside a ReactApplication, the action is silently dropped.
        val application = application
        if (application is ReactApplication) {
            val reactInstanceManager = application.reactNativeHost.reactInstanceManager
            // The host is read once, so the same instance receives both the add and the remove of
            // the listener.
            val reactHost = application.reactHost
            val currentReactContext =
                reactHost?.currentReactContext ?: reactInstanceManager.currentReactContext
            if (currentReactContext != null) {
                action(currentReactContext)
                return
            }

            // If no context exists yet, the action runs later, possibly after this activity is
            // paused or destroyed. The first initialization removes the listener from both sources
            // before acting, so later initializations do not repeat the action.
            val listener = object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    reactInstanceManager.removeReactInstanceEventListener(this)
                    reactHost?.removeReactInstanceEventListener(this)
                    action(context)
                }
            }

            reactInstanceManager.addReactInstanceEventListener(listener)
            reactHost?.addReactInstanceEventListener(listener)

            // Without a new-architecture host, creation is started only if none is underway, so a
            // pending listener has a context to wait for. A host starts its own runtime, so no
            // second, bridge-based one is started beside it.
            if (reactHost == null && !reactInstanceManager.hasStartedCreatingInitialContext()) {
                reactInstanceManager.createReactContextInBackground()
            }
        }
    }
    
    /**
     * Envoie un événement générique à React Native
     */
    private fun sendEventToReact(reactContext: ReactContext, eventName: String, eventType: String) {
        val rctDeviceEventEmitter = reactContext
            .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        // The payload is {"event": eventType}. For example, onPauseApp carries {"event":
        // "onPause"}.
        val event = Arguments.createMap()
        event.putString("event", eventType)
        rctDeviceEventEmitter.emit(eventName, event)
    }

    /**
     * Envoie l'événement onPause à React Native
     */
    private fun sendPauseEventToReact(reactContext: ReactContext) {
        sendEventToReact(reactContext, "onPauseApp", "onPause")
    }

    /**
     * Envoie l'événement onDestroy à React Native
     */
    private fun sendDestroyEventToReact(reactContext: ReactContext) {
        sendEventToReact(reactContext, "onDestroyApp", "onDestroy")
    }
}
