/*
 * Robolectric tests for CredentialModule's Google sign-in. requestCredentials goes through
 * androidx credentials to the provider in the manifest, which signs in the first Google account in
 * AccountManager. With no account, the module starts SignInActivity for a result. request sets the
 * web client id before each request, and fallback plays the sign-in screen and returns its result
 * to MainActivity.
 */
package com.solvonor.mashallah.googlecredentialmanager

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.api.signin.SignInActivity
import com.solvonor.mashallah.RecordingPromise
import com.solvonor.mashallah.TestHost
import com.solvonor.mashallah.TestHost.app
import com.solvonor.mashallah.TestHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class CredentialModuleTest {
  // The framework's credential service never answers under Robolectric: the manifest's provider serves.
  @Before fun setUp() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

  private fun request(clientId: String = "web-client"): RecordingPromise {
    val module = TestHost.module<CredentialModule>("CredentialModule")
    // The setWebClientId answer is ignored; an empty id is expected to make requestCredentials
    // reject with WEB_CLIENT_ID_NOT_SET.
    module.setWebClientId(clientId, RecordingPromise())
    return RecordingPromise().also { module.requestCredentials(it) }
  }

  @Test
  fun googleAccountOnTheDeviceSignsIn() {
    val account = Account("ann@example.com", "com.google")
    shadowOf(AccountManager.get(app)).addAccount(account)
    // The provider copies this displayName user data into the credential.
    AccountManager.get(app).setUserData(account, "displayName", "Ann")
    TestHost.launch()
    val promise = request()
    idleUntil { promise.settled }
    assertEquals("ann@example.com", promise.map["email"])
    assertEquals("Ann", promise.map["displayName"])
    assertTrue((promise.map["idToken"] as String).isNotEmpty())
  }

  /** With no account, requestCredentials opens the sign-in screen; [user] acts on it and its result comes back. */
  private fun fallback(user: (SignInActivity) -> Unit): RecordingPromise {
    val main = TestHost.launch().get()
    val promise = request()
    // The for-result start follows the failed lookup, not the call itself, so the looper is pumped
    // until it is recorded.
    idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
    val forResult = shadowOf(main).nextStartedActivityForResult
    val signIn = Robolectric.buildActivity(SignInActivity::class.java, forResult.intent).setup().get()
    user(signIn)
    // Robolectric returns no activity results on its own, so SignInActivity's code and intent are
    // handed to MainActivity here.
    shadowOf(main).receiveResult(forResult.intent, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
    return promise
  }

  @Test
  fun withNoAccountTheSignInScreenAnswers() {
    val promise = fallback {
      it.emailField.setText("bob@example.com")
      it.signInButton.performClick()
    }
    assertEquals("bob@example.com", promise.map["email"])
    assertTrue((promise.map["idToken"] as String).isNotEmpty())
  }

  @Test
  fun backingOutOfTheSignInScreenRejects() {
    assertEquals("MANUAL_SIGNIN_FAILED", fallback { it.onBackPressed() }.code)
  }

  @Test
  fun missingActivityOrClientIdRejects() {
    val main = TestHost.launch()
    // Neither rejection needs idle, because both checks fail inside the call; the second fails
    // because destroy leaves no current activity.
    assertEquals("WEB_CLIENT_ID_NOT_SET", request(clientId = "").code)
    main.pause().stop().destroy()
    assertEquals("ACTIVITY_NULL", request().code)
  }
}
