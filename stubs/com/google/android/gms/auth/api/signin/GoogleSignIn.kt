// Stand-in for play-services-auth's Google Sign-In (stubs/), a sign-in service: its sign-in
// screen is SignInActivity, where the user enters an email.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

/** An unsigned ID token for [email], addressed to the app's server client id. */
fun googleIdToken(serverClientId: String, email: String): String {
  fun part(json: String) =
      Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  // The token is unsigned, with alg none and only aud, email and sub claims, where Google issues a
  // signed JWT with more claims.
  return part("{\"alg\":\"none\"}") + "." +
      part("{\"aud\":\"$serverClientId\",\"email\":\"$email\",\"sub\":\"$email\"}") + "."
}

class GoogleSignInOptions private constructor(val serverClientId: String?) {
  class Builder(options: GoogleSignInOptions) {
    private var serverClientId = options.serverClientId
    fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
    /**
     * A no-op here, since the email is always returned.
     */
    fun requestEmail() = this
    fun build() = GoogleSignInOptions(serverClientId)
  }

  companion object {
    @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
  }
}

class GoogleSignInAccount(val email: String, val idToken: String?, val displayName: String?)

class GoogleSignInClient(private val activity: Activity, private val options: GoogleSignInOptions) {
  val signInIntent: Intent
    get() = Intent(activity, SignInActivity::class.java)
        .putExtra(SignInActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
}

object GoogleSignIn {
  @JvmStatic fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

  @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
    val email = data?.getStringExtra(SignInActivity.EXTRA_EMAIL)
        ?: return Task(null, ApiException(12501, "Sign in cancelled"))
    return Task(GoogleSignInAccount(email, data.getStringExtra(SignInActivity.EXTRA_ID_TOKEN), null), null)
  }
}
