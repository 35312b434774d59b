// Stand-in for the Google credential provider that play-services' credentials module brings
// (stubs/), a sign-in service: answers a Google ID request from the device's Google accounts.
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.signin.googleIdToken
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {
  /**
   * Always true in this stub; the library's provider checks that Google Play services is
   * available.
   */
  override fun isAvailableOnDevice() = true

  override fun onGetCredential(
      context: Context,
      request: GetCredentialRequest,
      cancellationSignal: CancellationSignal?,
      executor: Executor,
      callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
  ) {
    val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
    val accountManager = AccountManager.get(context)
    // This stub signs in the first local Google account with no UI or network; the library goes
    // through Google Play services.
    val account = accountManager.getAccountsByType("com.google").firstOrNull()
    if (option == null || account == null) {
      executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
      return
    }
    val credential = GoogleIdTokenCredential.Builder()
        .setId(account.name)
        .setIdToken(googleIdToken(option.serverClientId, account.name))
        .setDisplayName(accountManager.getUserData(account, "displayName"))
        .build()
    val response = GetCredentialResponse(
        CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.data))
    executor.execute { callback.onResult(response) }
  }

  override fun onCreateCredential(
      context: Context,
      request: CreateCredentialRequest,
      cancellationSignal: CancellationSignal?,
      executor: Executor,
      callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
  ) {
    // Every create fails in this stub, while the library's provider can save passwords and
    // passkeys.
    executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
  }

  override fun onClearCredential(
      request: ClearCredentialStateRequest,
      cancellationSignal: CancellationSignal?,
      executor: Executor,
      callback: CredentialManagerCallback<Void?, ClearCredentialException>
  ) {
    executor.execute { callback.onResult(null) }
  }
}

/** The service the manifest names to carry the provider's meta-data. */
class CredentialProviderMetadataHolder : Service() {
  override fun onBind(intent: Intent?) = null
}
