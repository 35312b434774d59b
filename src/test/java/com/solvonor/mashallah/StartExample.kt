package com.solvonor.mashallah

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.batch.android.Batch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as README runs it: Robolectric creates MainApplication from the manifest, the
 * launcher intent starts MainActivity, and this example stands in for the JavaScript side by
 * printing each event the app emits. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solvonor.mashallah.androidx-startup")
    val app = RuntimeEnvironment.getApplication() as MainApplication
    println("Batch started with key: ${Batch.apiKey}")
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    shadowOf(Looper.getMainLooper()).idle()
    val reactContext = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    println("React context ready, current activity: ${reactContext.currentActivity}")
    reactContext.addDeviceEventListener { name, data -> println("JS received $name $data") }
    activity.newIntent(Intent("com.solvonor.mashallah.PUSH"))
    println("Batch received intent: ${Batch.lastIntent?.action}")
    activity.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
  }
}
