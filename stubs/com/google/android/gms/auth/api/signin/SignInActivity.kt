// Stand-in for Google Sign-In's account screen (stubs/): the user enters an email and signs in,
// or backs out, which cancels.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class SignInActivity : Activity() {
  lateinit var emailField: EditText
  lateinit var signInButton: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    emailField = EditText(this).apply { hint = "Email" }
    signInButton = Button(this).apply { text = "Sign in" }
    signInButton.setOnClickListener {
      val email = emailField.text.toString().trim()
      if (email.isEmpty()) return@setOnClickListener
      val clientId = intent.getStringExtra(EXTRA_SERVER_CLIENT_ID)
      // Any non-blank email is accepted without a Google check, and a token comes only when the
      // caller sent a server client id.
      setResult(RESULT_OK, Intent()
          .putExtra(EXTRA_EMAIL, email)
          .putExtra(EXTRA_ID_TOKEN, clientId?.let { googleIdToken(it, email) }))
      finish()
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(emailField)
      addView(signInButton)
    })
    setResult(RESULT_CANCELED)
  }

  companion object {
    const val EXTRA_SERVER_CLIENT_ID = "serverClientId"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_ID_TOKEN = "idToken"
  }
}
