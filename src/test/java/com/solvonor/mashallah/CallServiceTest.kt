/*
 * Robolectric tests for the call keep-alive flow. JS calls startKeepAliveTask on HeadlessJsModule,
 * and the test takes the service intent Android recorded and builds CallKeepAliveTaskService from
 * it. It then checks the notification posted under NOTIFICATION_ID, the events reaching JS, the
 * wake lock and stop requests. Later intents, for visibility changes or a second start, go to the
 * same service instance through deliver or withIntent. A loopback MockWebServer serves the
 * caller's avatar when a test needs one.
 */
package com.solvonor.mashallah

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.solvonor.mashallah.TestHost.app
import com.solvonor.mashallah.TestHost.idle
import com.solvonor.mashallah.TestHost.idleUntil
import com.solvonor.mashallah.TestHost.launch
import com.solvonor.mashallah.headlessjs.HeadlessJsModule
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
  private val server = MockWebServer()
  private val notifications get() = app.getSystemService(NotificationManager::class.java)
  /**
   * Re-read on each access, so after each command it gives the notification last posted under
   * NOTIFICATION_ID.
   */
  private val shown: Notification get() = shadowOf(notifications).getNotification(CallKeepAliveTaskService.NOTIFICATION_ID)

  /**
   * isServiceRunning is static and so outlives each test's application; it is cleared before every
   * test.
   */
  @Before fun setUp() { CallKeepAliveTaskService.isServiceRunning = false }

  @After fun tearDown() = server.shutdown()

  /** The JS call, then the service that Android starts from the intent it recorded. */
  private fun startCall(avatar: String? = null, startTime: Double? = 1_000.0): ServiceController<CallKeepAliveTaskService> {
    val data = Arguments.createMap().apply {
      putString("callId", "call-1")
      startTime?.let { putDouble("callStartTime", it) }
      putString("callerName", "Amina")
      avatar?.let { putString("callerAvatar", it) }
    }
    TestHost.module<HeadlessJsModule>("HeadlessJsManager").startKeepAliveTask(data)
    // Robolectric records start requests without running services, so the test pops the recorded
    // intent and builds the service itself.
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(CallKeepAliveTaskService::class.java, intent).create().startCommand(0, 1)
  }

  /**
   * Pops the next recorded start intent and hands it to the same running instance, with startId 2.
   */
  private fun deliver(service: ServiceController<CallKeepAliveTaskService>) =
      service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

  @Test
  fun jsStartsAndStopsTheKeepAliveService() {
    launch()
    val module = TestHost.module<HeadlessJsModule>("HeadlessJsManager")
    module.startKeepAliveTask(Arguments.createMap().apply {
      putString("callId", "call-1")
      putDouble("callStartTime", 1_700_000_000_000.0)
    })
    val started = shadowOf(app).nextStartedService
    assertEquals(CallKeepAliveTaskService::class.java.name, started.component?.className)
    assertEquals("call-1", started.getStringExtra("callId"))
    assertEquals(1_700_000_000_000L, started.getLongExtra("callStartTime", 0))
    module.stopKeepAliveTask()
    assertEquals(CallKeepAliveTaskService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test
  fun runningServiceShowsTheCallPingsJsAndHoldsLocks() {
    launch()
    val events = TestHost.events()
    server.enqueue(MockResponse().setBody(Buffer().write(png())))
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    // The start time is 25 s in the past, so the first ping's elapsedSeconds is checked against 25
    // within a tolerance of 1.
    val service = startCall(avatar = server.url("/avatar.png").toString(), startTime = (System.currentTimeMillis() - 25_000).toDouble())
    val foreground = shadowOf(service.get()).lastForegroundNotification
    assertEquals(R.mipmap.ic_notification_icon, foreground.smallIcon.resId)
    assertTrue(CallKeepAliveTaskService.isServiceRunning)
    assertEquals("Amina", shown.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    // The avatar is fetched off the main thread, so the looper is pumped until the large icon
    // becomes a bitmap; the 8 by 4 image from png is expected back as 4 by 4.
    idleUntil { shown.getLargeIcon()?.type == Icon.TYPE_BITMAP }
    val avatar = shown.getLargeIcon().bitmap
    assertEquals(listOf(4, 4), listOf(avatar.width, avatar.height))
    assertEquals("/avatar.png", server.takeRequest().path)

    idle()
    // Exactly two pings are expected once pending work and 10 more seconds of looper time have
    // run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    val pings = events.filter { it.first == "CallKeepAlive" }.map { it.second }
    assertEquals(2, pings.size)
    assertEquals("call-1", pings[0]["callId"])
    assertEquals(25.0, pings[0]["elapsedSeconds"] as Double, 1.0)
    // The latest wake lock created is taken as the service's: it is held while running and
    // released by destroy.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)

    service.destroy()
    assertFalse(wakeLock.isHeld)
    assertFalse(CallKeepAliveTaskService.isServiceRunning)
    // 30 more seconds without a new ping show that the repeating task stops with the service.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    assertEquals(2, events.count { it.first == "CallKeepAlive" })
  }

  @Test
  fun notificationFollowsTheAppBetweenCallStyleAndCompact() {
    val activity = launch()
    val service = startCall()
    // Pausing makes the app send ACTION_UPDATE_VISIBILITY; with a default of true, the extra must
    // be present and false for the check to pass.
    activity.pause()
    val hidden = shadowOf(app).nextStartedService
    assertEquals(CallKeepAliveTaskService.ACTION_UPDATE_VISIBILITY, hidden.action)
    assertFalse(hidden.getBooleanExtra("isForeground", true))
    service.withIntent(hidden).startCommand(0, 2)
    // In the background the notification moves to the background channel and the platform
    // CallStyle template, with the caller as the call person.
    assertEquals(CallKeepAliveTaskService.CHANNEL_ID_BACKGROUND, shown.channelId)
    assertEquals(Notification.CallStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals("Amina", shown.extras.getParcelable("android.callPerson", android.app.Person::class.java)?.name)

    activity.resume()
    deliver(service)
    assertEquals(CallKeepAliveTaskService.CHANNEL_ID_FOREGROUND, shown.channelId)
    assertNull(shown.extras.getString(Notification.EXTRA_TEMPLATE))
  }

  @Test
  fun hangUpButtonEndsTheCall() {
    launch()
    val events = TestHost.events()
    val service = startCall()
    // Sends the background visibility update directly, without pausing an activity, so the
    // CallStyle hang-up action exists.
    service.withIntent(Intent(CallKeepAliveTaskService.ACTION_UPDATE_VISIBILITY).putExtra("isForeground", false)).startCommand(0, 2)
    shown.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!.send()
    idle()
    // The tap clears isServiceRunning at once and opens the app's launcher activity.
    assertFalse(CallKeepAliveTaskService.isServiceRunning)
    assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, shadowOf(app).nextStartedActivity.component)
    // Within 300 ms of looper time JS gets one end_call event but no stop request has been made;
    // the stop comes by 800 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    assertEquals(listOf("buttonPressedNotification" to mapOf("event" to "end_call")), events.filter { it.first != "CallKeepAlive" })
    assertNull(shadowOf(app).nextStoppedService)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertEquals(CallKeepAliveTaskService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
  }

  @Test
  fun speakerButtonFlipsTheSpeakerAndFallsBackToTheAppContext() {
    launch()
    val events = TestHost.events()
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val toggle = Intent(app, CallEndBroadcastReceiver::class.java).setAction(CallKeepAliveTaskService.ACTION_TOGGLE_SPEAKER)
    app.sendBroadcast(toggle)
    idle()
    assertTrue(audio.isSpeakerphoneOn)
    // With the static reactContext cleared the receiver must still emit the event. The second
    // toggle turns the speaker off, and two events are counted in all.
    CallKeepAliveTaskService.reactContext = null
    app.sendBroadcast(toggle)
    idle()
    assertFalse(audio.isSpeakerphoneOn)
    assertEquals(2, events.count { it == "buttonPressedNotification" to mapOf("event" to "toggle_speaker") })
  }

  @Test
  fun visibilityUpdateWithNoCallStopsTheService() {
    // A visibility update on a freshly created service, with no call started, makes the service
    // stop itself.
    val service = Robolectric.buildService(CallKeepAliveTaskService::class.java,
        Intent(app, CallKeepAliveTaskService::class.java).setAction(CallKeepAliveTaskService.ACTION_UPDATE_VISIBILITY)).create().startCommand(0, 1)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun laterStartWithoutStartTimeKeepsTheFirst() {
    launch()
    val service = startCall(startTime = 5_000.0)
    assertEquals(5_000L, shown.`when`)
    TestHost.module<HeadlessJsModule>("HeadlessJsManager")
        .startKeepAliveTask(Arguments.createMap().apply { putString("callerName", "Amina B.") })
    // The second start carries no callStartTime, so when stays 5000 ms from the first while the
    // title takes the new callerName.
    deliver(service)
    assertEquals(5_000L, shown.`when`)
    assertEquals("Amina B.", shown.extras.getString(Notification.EXTRA_TITLE))
  }

  @Test
  fun failingAvatarKeepsTheAppIcon() {
    launch()
    server.enqueue(MockResponse().setResponseCode(404))
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    startCall(avatar = server.url("/missing.png").toString())
    // takeRequest waits for the fetch. The sleep lets the failure finish before idle runs any
    // posted update, and the app icon must remain.
    server.takeRequest()
    Thread.sleep(200)
    idle()
    assertEquals(Icon.TYPE_RESOURCE, shown.getLargeIcon().type)
    assertEquals(R.mipmap.ic_notification_icon, shown.getLargeIcon().resId)
  }

  private fun png(): ByteArray {
    // A one-colour 8 by 4 bitmap encoded as PNG, served as the avatar.
    val bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
  }
}
