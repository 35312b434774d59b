/*
 * Gets a Google ID token, display name and email for JavaScript, first through Credential Manager
 * and, when that finds no credential, through the Google Sign-In activity. setWebClientId must be
 * called before requestCredentials, which rejects while no client id is stored. The fallback keeps
 * the caller's promise in fallbackPromise and starts an activity for result. onActivityResult,
 * registered at construction, matches the request code, settles that promise and clears it. Every
 * successful path resolves a map with the keys idToken, displayName and email.
 */
package com.solvonor.mashallah.googlecredentialmanager

import android.app.Activity
import android.content.Intent

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This module interacts with Google Credential Manager (or Google Sign In as fallback)
 * in order to get user's google account informations.
 */

class CredentialModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener
{
  override fun getName() = "CredentialModule"

  init {
    // Without this registration, onActivityResult is never called and a fallback promise would
    // never settle.
    reactContext.addActivityEventListener(this)
  }

  // Stays null until setWebClientId is called, and both sign-in paths read it on each request.
  private var webClientId: String? = null
  private val SIGN_IN_REQUEST_CODE = 9001
  // Single slot for the promise waiting on the sign-in activity, set in fallbackGoogleSignIn and
  // cleared once settled.
  private var fallbackPromise: Promise? = null

  /**
   * Helper method that put string in writable map.
   */
  private fun putStringSafe(
      map: WritableMap,
      key: String,
      value: String?,
      fallback: String? = null
  ) {
    // Order of preference: the value, then the fallback, otherwise an explicit null. For example,
    // value null with fallback "x" stores "x", so every key is always present in the map.
    when {
      value != null -> map.putString(key, value)
      fallback != null -> map.putString(key, fallback)
      else -> map.putNull(key)
    }
  }

  /**
   * Defines which Web Client Id to use.
   */
  @ReactMethod
  fun setWebClientId(clientId: String, promise: Promise) {
    // Not validated here: an empty string is stored, and requestCredentials rejects it later.
    webClientId = clientId
    promise.resolve("Web Client ID set successfully")
  }

  /**
   * The main method to request credentials
   */
  @ReactMethod
  fun requestCredentials(promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("ACTIVITY_NULL", "Activity is null")
      return
    }
    
    if (webClientId.isNullOrEmpty()) {
      promise.reject("WEB_CLIENT_ID_NOT_SET", "Empty Web Client ID")
      return
    }

    // False means every Google account on the device is offered, not only accounts that already
    // authorized this app.
    val credentialManager = CredentialManager.create(activity)
    val googleIdOption = GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(webClientId ?: run {
        promise.reject("WEB_CLIENT_ID_NOT_SET", "Web Client ID is null")
        return
      })
      .build()

    val request = GetCredentialRequest.Builder()
      .addCredentialOption(googleIdOption)
      .build()

    // getCredential is a suspend call that shows account-picker UI, so it is launched on the main
    // dispatcher.
    CoroutineScope(Dispatchers.Main).launch {
      try {
        val result = credentialManager.getCredential(activity, request)
        val credential = result.credential
        
        // The token can arrive either typed directly or as a CustomCredential whose data bundle
        // createFrom parses. Both branches build the same three keys.
        if (credential is GoogleIdTokenCredential) {
          val response = WritableNativeMap().apply {
            putStringSafe(this, "idToken", credential.idToken)
            putStringSafe(this, "displayName", credential.displayName)
            putStringSafe(this, "email", credential.id) // `email` as `id` here
          }
          promise.resolve(response)
        } else if (credential is CustomCredential) {
          // A parse failure here is thrown inside the try and is rejected by the catch below.
          val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
          val response = WritableNativeMap().apply {
            putStringSafe(this, "idToken", googleCredential.idToken)
            putStringSafe(this, "displayName", googleCredential.displayName)
            putStringSafe(this, "email", googleCredential.id)
          }
          promise.resolve(response)
        } else {
          promise.reject(
            "INVALID_CREDENTIAL", 
            "Unsupported credential type: ${credential.javaClass.name}"
          )
        }
      } catch (e: Exception) {

        /**
         * Calls the fallback method in case no credential is found.
         */

        when (e) {
          is NoCredentialException -> fallbackGoogleSignIn(activity, promise)
          /**
           * GetCredentialException is a superclass of NoCredentialException,
           * which is already handled above, so the fallback is not called
           * a second time.
           */
          is GetCredentialException -> promise.reject("CREDENTIAL_ERROR", e.message)
          else -> promise.reject("UNKNOWN_ERROR", e.message ?: "Unknown error")
        }
      }
    }
  }
  
  // Does not settle the promise itself unless the client id is missing; on success it is settled
  // later in onActivityResult.
  private fun fallbackGoogleSignIn(activity: Activity, promise: Promise) {
    fallbackPromise = promise
    val webClientIdValue = webClientId 
      ?: run {
        promise.reject("WEB_CLIENT_ID_NOT_SET", "Web Client ID is null in fallback")
        // Cleared right after rejecting so a later activity result cannot settle the same promise
        // a second time.
        fallbackPromise = null
        return
      }

    // requestIdToken with the web client id makes the account carry an ID token for that server
    // client, and requestEmail fills account.email.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestIdToken(webClientIdValue)
      .requestEmail()
      .build()

    val client = GoogleSignIn.getClient(activity, gso)
    val signInIntent = client.signInIntent
    // The result comes back through onActivityResult tagged with SIGN_IN_REQUEST_CODE.
    activity.startActivityForResult(signInIntent, SIGN_IN_REQUEST_CODE)
  }
  
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes are ignored, and so is a matching result when no fallback
    // promise is pending.
    if (requestCode == SIGN_IN_REQUEST_CODE) {
      fallbackPromise?.let { promise ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
          // getResult throws ApiException when sign-in failed or was cancelled, which is rejected
          // as MANUAL_SIGNIN_FAILED.
          val account = task.getResult(ApiException::class.java)
          val response = WritableNativeMap().apply {
            putStringSafe(this, "idToken", account.idToken)
            // Unlike the Credential Manager path, the email here comes from the account's email
            // field and not from its id.
            putStringSafe(this, "email", account.email)
            putStringSafe(this, "displayName", account.displayName)
          }
          promise.resolve(response)
        } catch (e: Exception) {
          promise.reject("MANUAL_SIGNIN_FAILED", e.message)
        }
        // Cleared after either outcome, so the slot is empty before the next request starts.
        fallbackPromise = null
      }
    }
  }
  
  // Required by ActivityEventListener; new intents play no part in sign-in.
  override fun onNewIntent(intent: Intent) {}
}
