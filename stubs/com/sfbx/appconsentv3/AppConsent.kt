// Stand-in for the AppConsent SDK (stubs/), a consent service that no registry serves. Its notice
// lists a small fixed set in place of what the consent server sends, and the user's choice and a
// generated user id are kept in SharedPreferences.
package com.sfbx.appconsentv3

import android.app.AlertDialog
import android.content.Context
import com.sfbx.appconsentv3.ui.AppConsentSDK
import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener
import java.util.UUID

enum class ConsentableType { PURPOSE, EXTRA_PURPOSE }

enum class ConsentStatus { UNDEFINED, ALLOWED, DISALLOWED }

class Consentable(val type: ConsentableType, val status: ConsentStatus, val iabId: Int?, val extraId: String?)

class AppConsent internal constructor(context: Context) {
  private val prefs = context.getSharedPreferences("appconsent", Context.MODE_PRIVATE)
  private var listener: OnPresentNoticeListener? = null

  val userId: String
    get() = prefs.getString(KEY_USER_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_USER_ID, it).apply() }

  private val status: ConsentStatus
    get() = when {
      !prefs.contains(KEY_ACCEPTED) -> ConsentStatus.UNDEFINED
      prefs.getBoolean(KEY_ACCEPTED, false) -> ConsentStatus.ALLOWED
      else -> ConsentStatus.DISALLOWED
    }

  fun getAllExtraVendors(status: ConsentStatus?): Map<String, Boolean> =
      EXTRA_VENDORS.associateWith { this.status == ConsentStatus.ALLOWED }
          .filter { status == null || status == this.status }

  /**
   * Every purpose and the extra purpose take the one stored choice, so consent here is all or
   * nothing, unlike a TCF consent notice, where each purpose can be set on its own.
   */
  fun getAllConsentables(status: ConsentStatus?): List<Consentable> =
      (IAB_PURPOSES.map { Consentable(ConsentableType.PURPOSE, this.status, it, null) } +
          Consentable(ConsentableType.EXTRA_PURPOSE, this.status, null, EXTRA_PURPOSE))
          .filter { status == null || it.status == status }

  fun vendorAllowed(iabId: Int) = iabId in IAB_VENDORS && status == ConsentStatus.ALLOWED

  fun extraVendorAllowed(extraId: String) = extraId in EXTRA_VENDORS && status == ConsentStatus.ALLOWED

  fun setOnPresentNoticeListener(listener: OnPresentNoticeListener?) {
    this.listener = listener
  }

  /** Shows the notice when no choice is stored, or always when forced; says whether it did. */
  fun tryToDisplayNotice(forcedUpdate: Boolean): Boolean {
    if (!forcedUpdate && status != ConsentStatus.UNDEFINED) return false
    val activity = checkNotNull(AppConsentSDK.activity) { "No activity to show the notice on" }
    AlertDialog.Builder(activity)
        .setTitle("Your privacy")
        .setMessage("We and our partners use your data for the purposes below.")
        .setPositiveButton("Accept all") { _, _ -> choose(true) }
        .setNegativeButton("Refuse all") { _, _ -> choose(false) }
        .setCancelable(false)
        .show()
    return true
  }

  private fun choose(accepted: Boolean) {
    prefs.edit().putBoolean(KEY_ACCEPTED, accepted).apply()
    listener?.presentConsentGiven()
  }

  private companion object {
    const val KEY_USER_ID = "userId"
    const val KEY_ACCEPTED = "accepted"
    val IAB_PURPOSES = listOf(1, 2, 3, 4)
    val IAB_VENDORS = setOf(755)
    val EXTRA_VENDORS = listOf("batch")
    const val EXTRA_PURPOSE = "analytics"
  }
}
