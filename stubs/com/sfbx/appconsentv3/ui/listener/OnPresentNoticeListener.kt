// Stand-in for the AppConsent SDK (stubs/): told what came of a notice.
package com.sfbx.appconsentv3.ui.listener

interface OnPresentNoticeListener {
  fun presentConsentGiven()
  fun presentConsentError(error: Throwable?)
}
