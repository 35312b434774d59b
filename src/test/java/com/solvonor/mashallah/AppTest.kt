/*
 * Robolectric tests that boot MainApplication and MainActivity and check the app's wiring end to
 * end: Batch start-up, the React packages and the names their modules answer to, the main screen's
 * theme, fragment factory and insets, lifecycle events delivered to JS, the order in which Batch
 * and React receive intents, and screen-capture blocking. Most tests call TestHost.launch, which
 * sets the activity up and idles the main looper so the React context exists before modules or
 * events are looked up.
 */
package com.solvonor.mashallah

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.batch.android.Batch
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactContext
import com.solvonor.mashallah.TestHost.app
import com.solvonor.mashallah.TestHost.idle
import com.solvonor.mashallah.TestHost.launch
import com.solvonor.mashallah.TestHost.reactContext
import com.solvonor.mashallah.blockscreencapture.BlockScreenCaptureModule
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Package order must match exactly. Module names are what getName returns, so AppConsent,
   * HeadlessJsManager and NativeWebSocket differ from their class names.
   */
  @Test
  fun appStartsBatchAndBuildsTheReactContextFromItsPackages() {
    assertSame(app, MainApplication.getAppContext())
    assertEquals(app.getString(R.string.BATCH_API_KEY), Batch.apiKey)
    assertEquals(
        listOf("CredentialPackage", "BlockScreenCapturePackage", "AppConsentPackage", "HeadlessJsPackage", "NativeWebSocketPackage"),
        app.reactNativeHost.getPackages().map { it.javaClass.simpleName })
    launch()
    for (name in listOf("CredentialModule", "BlockScreenCaptureModule", "AppConsent", "HeadlessJsManager", "NativeWebSocket")) {
      assertEquals(name, reactContext.getNativeModule(name)?.getName())
    }
  }

  @Test
  fun mainScreenAppliesBootThemeFragmentFactoryAndInsets() {
    val activity = launch().get()
    val background = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
    assertEquals(android.R.color.white, background.resourceId)
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    assertSame(activity, reactContext.currentActivity)
    val content = activity.findViewById<View>(android.R.id.content)
    val insets = WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 30, 20, 48))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        .build()
    ViewCompat.dispatchApplyWindowInsets(content, insets)
    // System bars of 10, 30, 20, 48 with a keyboard of 300 give padding 10, 0, 20, 300. The top
    // inset is left unapplied, and the bottom follows the keyboard rather than the bar's 48.
    assertEquals(listOf(10, 0, 20, 300), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
  }

  @Test
  fun pauseAndDestroyReachJs() {
    val controller = launch()
    // Recording starts before pause, since the listener only sees events emitted after it is
    // added; stop is expected to emit nothing.
    val events = TestHost.events()
    controller.pause().stop().destroy()
    assertEquals(
        listOf("onPauseApp" to mapOf("event" to "onPause"), "onDestroyApp" to mapOf("event" to "onDestroy")),
        events)
  }

  @Test
  fun eventsBeforeTheReactContextAreSentOnceWhenItIsReady() {
    val manager = app.reactNativeHost.reactInstanceManager
    var events: List<Pair<String, Map<String, Any?>>> = emptyList()
    manager.addReactInstanceEventListener(object : ReactInstanceEventListener {
      override fun onReactContextInitialized(context: ReactContext) { events = TestHost.events(context) }
    })
    // Without idle the React context is not built yet, so pause and destroy happen first. The
    // listener attaches the recorder in onReactContextInitialized, and each held event must then
    // arrive exactly once.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    controller.pause().stop().destroy()
    assertEquals(null, manager.currentReactContext)
    idle()
    assertEquals(listOf("onPauseApp", "onDestroyApp"), events.map { it.first })
  }

  @Test
  fun newIntentReachesBatchBeforeTheApp() {
    val controller = launch()
    val intent = Intent("push")
    var batchHadIt = false
    // The listener reads Batch.lastIntent at the moment React sees the intent, so the test passes
    // only if Batch received it first.
    reactContext.addActivityEventListener(object : ActivityEventListener {
      override fun onActivityResult(activity: android.app.Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
      override fun onNewIntent(intent: Intent) { batchHadIt = Batch.lastIntent === intent }
    })
    controller.newIntent(intent)
    assertTrue(batchHadIt)
  }

  @Test
  fun screenCaptureIsForbiddenThenAllowed() {
    val window = launch().get().window
    val module = TestHost.module<BlockScreenCaptureModule>("BlockScreenCaptureModule")
    val forbid = RecordingPromise()
    module.forbid(forbid)
    // idle runs the main-looper work that changes the window flags; a settled promise with no code
    // means it resolved.
    idle()
    assertTrue(forbid.settled && forbid.code == null)
    assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    val allow = RecordingPromise()
    module.allow(allow)
    idle()
    assertTrue(allow.settled && allow.code == null)
    assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
  }
}
