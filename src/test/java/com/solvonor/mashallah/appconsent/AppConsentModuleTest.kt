/*
 * Robolectric tests for the consent module registered as AppConsent. initialize shows a notice as
 * an AlertDialog, answerNotice taps one of its buttons, and the tests read the map that the
 * initialize promise resolves with. setUp reruns androidx startup's InitializationProvider on a
 * cleared AppInitializer and resets ShadowAlertDialog, so each test starts with fresh initializers
 * and no earlier dialog. Vendor checks made while consent is unknown are expected to be held or
 * answered false.
 */
package com.solvonor.mashallah.appconsent

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.android.gms.auth.api.signin.SignInActivity
import com.solvonor.mashallah.RecordingPromise
import com.solvonor.mashallah.TestHost
import com.solvonor.mashallah.TestHost.app
import com.solvonor.mashallah.TestHost.idle
import com.solvonor.mashallah.TestHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppConsentModuleTest {
  @Before fun setUp() {
    // AppInitializer is a process singleton: each test's new application needs its own
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.solvonor.mashallah.androidx-startup")
    ShadowAlertDialog.reset()
  }

  private val module get() = TestHost.module<AppConsentModule>("AppConsent")

  private fun answerNotice(button: Int) {
    // Advances 200 ms of looper time so the notice, which is shown after a delay, can be read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
    idle()
    // Reset so a later answerNotice cannot find and click this dialog again.
    ShadowAlertDialog.reset()
  }

  @Test
  fun noticeAcceptedGivesConsentAndLaterLaunchesNeedNone() {
    TestHost.launch()
    // A check made before initialize resolves false once the looper runs, before the notice is
    // answered.
    val early = RecordingPromise().also { module.isIABVendorAllowed(755, it) }
    val init = RecordingPromise().also { module.initialize("app-key", it) }
    idle()
    assertEquals(false, early.value)
    answerNotice(DialogInterface.BUTTON_POSITIVE)
    val given = init.map
    assertEquals("given", given["status"])
    assertNotNull(given["consentUuid"])
    assertEquals(true, given["isGoogleVendor755"])
    assertEquals(listOf(mapOf("extraId" to "batch", "allowed" to true)), (given["extraVendors"] as List<*>).map { (it as com.facebook.react.bridge.ReadableMap).toHashMap() })
    assertTrue((given["consentListPurpose"] as List<*>).isNotEmpty())
    assertEquals(true, RecordingPromise().also { module.isExtraVendorAllowed("batch", it); idle() }.value)

    // With consent stored, a second initialize shows no notice and resolves not_required with the
    // same consentUuid.
    val again = RecordingPromise().also { module.initialize("app-key", it) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals("not_required", again.map["status"])
    assertEquals(given["consentUuid"], again.map["consentUuid"])

    // forceShowNotice reopens the notice; refusing it makes vendor 755 disallowed.
    module.forceShowNotice()
    answerNotice(DialogInterface.BUTTON_NEGATIVE)
    assertEquals(false, RecordingPromise().also { module.isIABVendorAllowed(755, it); idle() }.value)
  }

  @Test
  fun withoutAnActivityConsentIsPending() {
    app.reactNativeHost.reactInstanceManager.createReactContextInBackground()
    idle()
    val init = RecordingPromise().also { module.initialize("app-key", it) }
    // With a React context but no activity, initialize must resolve pending_activity.
    idleUntil { init.settled }
    assertEquals("pending_activity", init.map["status"])
  }

  @Test
  fun blockerActivityServesWhenReactNativeHasNone() {
    app.reactNativeHost.reactInstanceManager.createReactContextInBackground()
    // Only SignInActivity runs, an activity React Native does not hold as current, yet the notice
    // must appear and accepting it gives consent.
    Robolectric.buildActivity(SignInActivity::class.java).setup()
    idle()
    val init = RecordingPromise().also { module.initialize("app-key", it) }
    answerNotice(DialogInterface.BUTTON_POSITIVE)
    assertEquals("given", init.map["status"])
  }

  @Test
  fun blankKeyFailsAndQueuedChecksWaitForTheKey() {
    TestHost.launch()
    val queued = RecordingPromise().also { module.isExtraVendorAllowed("batch", it) }
    val init = RecordingPromise().also { module.initialize(" ", it) }
    idle()
    // A blank key rejects with INIT_FAILED, and a check queued before it stays unsettled.
    assertEquals("INIT_FAILED", init.code)
    assertFalse(queued.settled)

    // React Native calls off the UI thread: the second initialize waits on the first, which fails
    val first = RecordingPromise()
    val second = RecordingPromise()
    // join returns after both calls; idle then runs any work they posted to the main looper before
    // the codes are checked.
    Thread { module.initialize(" ", first); module.initialize(" ", second) }.apply { start(); join() }
    idle()
    assertEquals("INIT_FAILED", first.code)
    assertEquals("INIT_FAILED", second.code)
  }
}
