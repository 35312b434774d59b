/*
 * Exposes the AppConsent SDK to React Native. ensureInitialized starts at most one SDK
 * initialization at a time on the UI thread, and callers wait until its callback delivers the
 * AppConsent instance. Vendor checks and forced display that arrive earlier go through
 * runWithConsentOrQueue, which parks them in checkQueue and triggers the same initialization once
 * initialize has supplied an app key. initialize then asks the SDK to show the notice if an
 * Activity window exists, and it settles its promise through the notice listener or with a
 * buildConsentResult payload.
 */
package com.solvonor.mashallah.appconsent

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.sfbx.appconsentv3.AppConsent
import com.sfbx.appconsentv3.ui.AppConsentSDK
import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AppConsent RN module
 *
 * Status strings
 * - "pending_activity": SDK asked to show, but Activity is not ready yet.
 * - "given"           : user submitted the form in this launch.
 * - "not_required"    : SDK decided no prompt is required this launch.
 * - Errors            : "CONSENT_ERROR" | "INIT_SHOW_FAILED" | "INIT_FAILED"
 */
class AppConsentModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  override fun getName() = "AppConsent"

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * This stays null until the SDK initialize callback runs, and once it is set every later call
   * skips initialization.
   */
  private var appConsent: AppConsent? = null
  /**
   * The init callback iterates over the actions waiting for the SDK, while other threads may still
   * append to them.
   */
  private val checkQueue = CopyOnWriteArrayList<() -> Unit>()
  private var lastAppKey: String? = null

  /**
   * The in-flight flag and the waiter list are only changed while holding the lock on initWaiters.
   */
  private val initFlag = AtomicBoolean(false)
  private val initWaiters = mutableListOf<Pair<(AppConsent) -> Unit, (Throwable) -> Unit>>()

  init {
    reactContext.addLifecycleEventListener(this)
  }

  // ---------- Helpers ----------

  /** Run on UI thread if needed. */
  private fun withUi(block: () -> Unit) {
    if (UiThreadUtil.isOnUiThread()) block() else UiThreadUtil.runOnUiThread { block() }
  }

  /** Current Activity, else ApplicationContext. */
  private fun activityOrContext(): Context {
    val act = reactContext.currentActivity
    if (act != null) return act
    return reactContext
  }

  /** Allow UI only if we can obtain a valid, not-destroyed Activity window. */
  private fun isActivityReady(): Boolean {
    // Falls back to the Activity recorded by AppConsentBlocker when React Native reports none.
    val act = reactContext.currentActivity ?: AppConsentBlocker.topActivityRef?.get() ?: return false
    if (act.isFinishing || act.isDestroyed) return false
    // A null window token means the decor view is not attached, so the Activity is treated as not
    // ready.
    if (act.window?.decorView?.windowToken == null) return false
    return true
  }

  /** Build RN consent payload, including consentListPurpose. */
  private fun buildConsentResult(status: String, ac: AppConsent): WritableMap {
    val out = Arguments.createMap()
    out.putString("status", status)
    out.putString("consentUuid", ac.userId)

    // Extra vendors
    val extras = Arguments.createArray()
    ac.getAllExtraVendors(null).forEach { (extraId, allowed) ->
      val m = Arguments.createMap()
      m.putString("extraId", extraId)
      m.putBoolean("allowed", allowed)
      extras.pushMap(m)
    }
    out.putArray("extraVendors", extras)
    out.putBoolean("isGoogleVendor755", ac.vendorAllowed(755))

    // consentListPurpose
    val consentArr = Arguments.createArray()
    ac.getAllConsentables(null).forEach { c ->
      val m = Arguments.createMap()
      // Enum names are sent as strings, and the iabId and extraId keys appear only when they are
      // non-null.
      m.putString("type", c.type.name)
      m.putString("status", c.status.name)
      c.iabId?.let { m.putInt("iabId", it) }
      c.extraId?.let { m.putString("extraId", it) }
      consentArr.pushMap(m)
    }
    out.putArray("consentListPurpose", consentArr)

    return out
  }

  // ---------- Init ----------

  private fun ensureInitialized(appKey: String, onReady: (AppConsent) -> Unit, onError: (Throwable) -> Unit) {
    // This fast path takes no lock, so the synchronized block checks again in case another thread
    // set appConsent in the meantime.
    appConsent?.let { onReady(it); return }
    synchronized(initWaiters) {
      if (appConsent != null) { onReady(appConsent!!); return }
      // A caller that arrives while initialization is in flight only registers its callback, so
      // initialization is not started twice.
      if (initFlag.get()) { initWaiters.add(onReady to onError); return }
      initFlag.set(true)
      initWaiters.add(onReady to onError)
    }

    withUi {
      try {
        AppConsentSDK.initialize(appKey) { ac ->
          appConsent = ac
          // Waiters are copied and cleared under the lock but run outside it, so other threads do
          // not block while the callbacks execute.
          val toRun = synchronized(initWaiters) {
            initFlag.set(false)
            val copy = initWaiters.toList()
            initWaiters.clear()
            copy
          }
          toRun.forEach { it.first(ac) }
          checkQueue.forEach { it() }
          checkQueue.clear()
        }
      } catch (t: Throwable) {
        // Resetting the flag lets a later call retry. The waiters that joined this initialization
        // fail with it, and then this caller's onError runs.
        val toFail = synchronized(initWaiters) {
          initFlag.set(false)
          val copy = initWaiters.filter { it.second !== onError }
          initWaiters.clear()
          copy
        }
        toFail.forEach { it.second(t) }
        onError(t)
      }
    }
  }

  private fun runWithConsentOrQueue(action: (AppConsent) -> Unit, onFatalError: (String) -> Unit) {
    val ac = appConsent
    if (ac != null) { action(ac); return }
    // The wrapper rereads appConsent when it is flushed, so the action runs only after
    // initialization has succeeded.
    checkQueue.add { appConsent?.let { action(it) } }
    val key = lastAppKey
    // If no key is known yet, the action stays queued until initialize provides one.
    if (key.isNullOrBlank()) return
    // The success callback is empty because the SDK callback already flushes checkQueue, and on
    // failure the queue is cleared so that its actions never run.
    ensureInitialized(key, { /* queued */ }, { t -> val msg = t.message ?: "Failed to initialize AppConsent"; checkQueue.clear(); onFatalError(msg) })
  }

  // ---------- Public API ----------

  @ReactMethod
  fun initialize(appKey: String, promise: Promise) {
    lastAppKey = appKey
    ensureInitialized(
      appKey,
      { ac ->
        // Flush queued ops
        checkQueue.forEach { it() }; checkQueue.clear()

        // Show only if needed (SDK decides). If Activity not ready, do not show.
        withUi {
          // The listener is attached before display so the SDK outcome settles the promise, and
          // every path detaches it so a later notice cannot settle this promise again.
          ac.setOnPresentNoticeListener(object : OnPresentNoticeListener {
            override fun presentConsentError(error: Throwable?) {
              ac.setOnPresentNoticeListener(null)
              promise.reject("CONSENT_ERROR", error?.message ?: "Unknown error", error)
            }
            override fun presentConsentGiven() {
              ac.setOnPresentNoticeListener(null)
              promise.resolve(buildConsentResult("given", ac))
            }
          })

          try {
            // Without a usable Activity, the promise resolves at once with "pending_activity", and
            // forceShowNotice can show the notice later.
            if (!isActivityReady()) {
              ac.setOnPresentNoticeListener(null)
              promise.resolve(buildConsentResult("pending_activity", ac))
              return@withUi
            }
            // Short delay, then ask the SDK (non-forced)
            mainHandler.postDelayed({
              try {
                // If the SDK decides no notice is needed, this returns false and the promise
                // resolves with "not_required". If it returns true, the promise waits for the
                // listener instead.
                val shown = ac.tryToDisplayNotice(forcedUpdate = false)
                if (!shown) {
                  ac.setOnPresentNoticeListener(null)
                  promise.resolve(buildConsentResult("not_required", ac))
                }
              } catch (t: Throwable) {
                ac.setOnPresentNoticeListener(null)
                promise.reject("INIT_SHOW_FAILED", t.message, t)
              }
            }, 120)
          } catch (t: Throwable) {
            ac.setOnPresentNoticeListener(null)
            promise.reject("INIT_SHOW_FAILED", t.message, t)
          }
        }
      },
      { t -> promise.reject("INIT_FAILED", t.message, t) }
    )
  }

  /**
   * Force-shows the consent UI when an Activity is ready.
   */
  @ReactMethod
  fun forceShowNotice() {
    runWithConsentOrQueue({ ac ->
      withUi {
        try {
          // Unlike initialize, this does nothing when no Activity is ready, and its errors are
          // swallowed because there is no promise to report them to.
          if (!isActivityReady()) return@withUi
          mainHandler.postDelayed({
            try { ac.tryToDisplayNotice(forcedUpdate = true) } catch (_: Throwable) {}
          }, 120)
        } catch (_: Throwable) {}
      }
    }, { /* errors ignored */ })
  }

  @ReactMethod
  fun isExtraVendorAllowed(extraId: String, promise: Promise) {
    runWithConsentOrQueue({ ac ->
      withUi {
        try { promise.resolve(ac.extraVendorAllowed(extraId)) }
        catch (e: Exception) { promise.reject("CHECK_FAILED", "Error checking extra vendor", e) }
      }
    }, { msg -> promise.reject("INIT_FAILED", msg) })
  }

  @ReactMethod
  fun isIABVendorAllowed(iabVendor: Int, promise: Promise) {
    runWithConsentOrQueue({ ac ->
      withUi {
        try { promise.resolve(ac.vendorAllowed(iabVendor)) }
        catch (e: Exception) { promise.reject("CHECK_FAILED", "Error checking IAB vendor", e) }
      }
    }, { msg -> promise.reject("INIT_FAILED", msg) })
  }

  override fun onHostResume() {}
  override fun onHostPause() {}
  override fun onHostDestroy() {
    // Detaching the listener drops its reference to a pending initialize promise when the React
    // host is destroyed.
    withUi { try { appConsent?.setOnPresentNoticeListener(null) } catch (_: Throwable) {} }
  }
}
