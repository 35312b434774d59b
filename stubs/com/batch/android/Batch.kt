// Stand-in for the Batch push SDK (stubs/), which no registry serves: it keeps what it is given.
package com.batch.android

import android.app.Activity
import android.content.Intent

object Batch {
  var apiKey: String? = null
    private set
  var lastIntent: Intent? = null
    private set

  @JvmStatic fun start(apiKey: String) {
    this.apiKey = apiKey
  }

  @JvmStatic fun onNewIntent(activity: Activity, intent: Intent) {
    lastIntent = intent
  }
}
