/*
 * Runs a foreground service that keeps a call alive while the app may be in the background. It
 * shows an ongoing call notification, holds a partial wake lock and a high-performance Wi-Fi lock,
 * and sends React Native JavaScript a ping with the elapsed call time every ten seconds. onCreate
 * enters the foreground at once with a plain notification; onStartCommand then reads caller and
 * label extras, starts the timers once and rebuilds the notification. The isRunning flag gates
 * every runnable and every notification refresh. onDestroy stops the timers, removes the
 * notification, releases the locks and shuts down the avatar loader.
 */
package com.solvonor.mashallah

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Icon
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Executors

class CallKeepAliveTaskService : Service() {

    companion object {
        /**
         * The same id is used by startForeground and notify, so each refresh replaces the
         * foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 1234
        /**
         * Used only by notificationRunnable, which is scheduled only below Android 12.
         */
        private const val NOTIFICATION_UPDATE_INTERVAL = 1000L
        private const val KEEP_ALIVE_INTERVAL = 10000L // 10 seconds

        /**
         * The two channels differ only in importance: LOW while the app is visible and HIGH while
         * it is in the background; createNotification chooses between them.
         */
        const val CHANNEL_ID_FOREGROUND = "call_keep_alive_channel_foreground"
        const val CHANNEL_ID_BACKGROUND = "call_keep_alive_channel_background"

        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_CALL_START_TIME = "callStartTime"
        /**
         * Broadcast action sent to CallEndBroadcastReceiver when the hang-up action or the
         * CallStyle hang-up button is pressed.
         */
        const val ACTION_END_CALL = "com.solvonor.mektoube.ACTION_END_CALL"

        const val EXTRA_CALLER_NAME = "callerName"
        const val EXTRA_CALLER_AVATAR = "callerAvatar"
        const val EXTRA_NOTIFICATION_TITLE = "notificationTitle"
        const val EXTRA_NOTIFICATION_CONTENT = "notificationContent"
        const val EXTRA_SPEAKER_TEXT = "speakerText"
        const val EXTRA_END_CALL_TEXT = "endCallText"
        const val EXTRA_IS_FOREGROUND = "isForeground"

        /**
         * Restyles an already running call for a foreground or background change; if no call is
         * running, the service stops instead.
         */
        const val ACTION_UPDATE_VISIBILITY = "com.solvonor.mektoube.ACTION_UPDATE_VISIBILITY"
        /**
         * Attached only to the legacy notification, and only while the app is in the background.
         */
        const val ACTION_TOGGLE_SPEAKER = "com.solvonor.mektoube.ACTION_TOGGLE_SPEAKER"

        /**
         * Volatile, so a write here is seen by any thread that reads it; it mirrors isRunning but
         * can be read without a service instance.
         */
        @Volatile
        var isServiceRunning = false

        /**
         * Read by emitKeepAliveEvent but never assigned in this class; while it is null,
         * keep-alive events are dropped without error.
         */
        var reactContext: ReactContext? = null
        /**
         * Defaults to true and is reset to true on the first start, so a new call begins with the
         * compact, low-importance style.
         */
        var isAppForeground: Boolean = true
    }

    /**
     * The runnables and the avatar refresh are all posted to this main-looper handler, so
     * notification rebuilds run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs avatar downloads one at a time off the main thread; onDestroy shuts it
     * down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stops startKeepAliveTimer from posting the runnables twice; stopKeepAliveTimer clears it.
     */
    private var isRunning = false

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private var callId: String? = null
    /**
     * Zero means the start time is unknown; startKeepAliveTimer then replaces it with the current
     * time.
     */
    private var callStartTime: Long = 0L
    private var callerName: String = "Unknown"
    private var callerAvatar: String? = null
    /**
     * Written on the executor thread and read on the main thread when a notification is built.
     */
    private var callerAvatarIcon: Icon? = null

    private var notificationTitle: String = "Mektoube"
    /**
     * Format string whose single %s receives the mm:ss text in the legacy notification.
     */
    private var notificationContent: String = "Duration: %s – tap to manage call"
    private var speakerText: String = "Speaker"
    private var endCallText: String = "End"

    /**
     * Rewrites the legacy notification text and reschedules itself every second; once isRunning is
     * false it stops rescheduling.
     */
    private val notificationRunnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val seconds = getElapsedSeconds()
            updateNotification(seconds)
            handler.postDelayed(this, NOTIFICATION_UPDATE_INTERVAL)
        }
    }

    /**
     * The first run is posted immediately, so the first event reports about 0 seconds and later
     * events follow every 10 seconds.
     */
    private val keepAliveRunnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val seconds = getElapsedSeconds()
            Log.d("CallKeepAlive", "Keep-alive ping (${seconds}s)")
            emitKeepAliveEvent(seconds)
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL)
        }
    }

    /**
     * With an unknown start time this returns 0. For a call started 65,400 ms ago, integer
     * division gives 65.
     */
    private fun getElapsedSeconds(): Long {
        val startTime = if (callStartTime > 0) callStartTime else System.currentTimeMillis()
        return (System.currentTimeMillis() - startTime) / 1000
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground is called here, before any extras are read, so the first notification uses
     * the default title.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("CallKeepAlive", "Service created")

        try {
            createNotificationChannels()
            val notification = createSimpleNotification()
            // On Android 14 and later, the microphone service type requires RECORD_AUDIO, so that
            // type is used only when the permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            Log.d("CallKeepAlive", "Foreground service started in onCreate")
        } catch (e: Exception) {
            Log.e("CallKeepAlive", "Failed with full notification, trying fallback: ${e.message}")
            try {
                // Fallback: Create minimal notification
                createNotificationChannels()
                val fallbackNotification = NotificationCompat.Builder(this, CHANNEL_ID_FOREGROUND)
                    .setContentTitle(notificationTitle)
                    .setContentText("Call in progress")
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .build()
                startForeground(NOTIFICATION_ID, fallbackNotification)
                Log.d("CallKeepAlive", "Foreground service started with fallback notification")
            } catch (fallbackError: Exception) {
                Log.e("CallKeepAlive", "Fallback also failed, stopping service: ${fallbackError.message}")
                stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("CallKeepAlive", "Service onStartCommand action=${intent?.action}")

        try {
            // Handle visibility update action
            if (intent?.action == ACTION_UPDATE_VISIBILITY) {
                // A visibility update with no running call does not start one; the service stops
                // instead.
                if (!isRunning) {
                    Log.d("CallKeepAlive", "Received visibility action but service is not running, ignoring")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // A missing extra counts as foreground.
                isAppForeground = intent.getBooleanExtra(EXTRA_IS_FOREGROUND, true)
                Log.d("CallKeepAlive", "Updating notification style for visibility change: isAppForeground=$isAppForeground")
                updateNotification(getElapsedSeconds())
                return START_STICKY
            }

            // Extract extras
            intent?.extras?.let { extras ->
                extras.getString(EXTRA_CALL_ID)?.let { callId = it }
                // containsKey stops an absent key from resetting the start time to 0 through
                // getLong's default.
                if (extras.containsKey(EXTRA_CALL_START_TIME)) {
                    callStartTime = extras.getLong(EXTRA_CALL_START_TIME)
                }
                extras.getString(EXTRA_CALLER_NAME)?.let { callerName = it }
                extras.getString(EXTRA_CALLER_AVATAR)?.let { callerAvatar = it }
                extras.getString(EXTRA_NOTIFICATION_TITLE)?.let { notificationTitle = it }
                extras.getString(EXTRA_NOTIFICATION_CONTENT)?.let { notificationContent = it }
                extras.getString(EXTRA_SPEAKER_TEXT)?.let { speakerText = it }
                extras.getString(EXTRA_END_CALL_TEXT)?.let { endCallText = it }
            }

            if (!isRunning) {
                isAppForeground = true
            }

            // startKeepAliveTimer sets isRunning before updateNotification, which does nothing
            // until isRunning is true.
            loadCallerAvatarAsync()
            acquireLocks()
            startKeepAliveTimer()
            updateNotification(getElapsedSeconds())
        } catch (e: Exception) {
            Log.e("CallKeepAlive", "Error in onStartCommand: ${e.message}")
        }

        // START_STICKY lets the system recreate the service with a null intent; the extras block
        // is then skipped and the stored or default values are used.
        return START_STICKY
    }

    private fun loadCallerAvatarAsync() {
        // The avatar appears only in the Android 12+ notification styles, so there is nothing to
        // load below Android 12 or when no URL was given.
        if (callerAvatar.isNullOrEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        executor.execute {
            try {
                Log.d("CallKeepAlive", "Loading caller avatar from: $callerAvatar")
                val url = URL(callerAvatar)
                // The connection is wrapped by Firebase Performance for network tracing; a
                // malformed URL or a network error is caught below.
                val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                // decodeStream returns null for data it cannot decode; the previous icon is then
                // kept.
                val bitmap = connection.getInputStream().use { BitmapFactory.decodeStream(it) }

                if (bitmap != null) {
                    val circularBitmap = createCircularBitmap(bitmap)
                    callerAvatarIcon = Icon.createWithBitmap(circularBitmap)
                    Log.d("CallKeepAlive", "Caller avatar loaded successfully")
                    // The refresh is posted to the main thread and skipped if the call stopped
                    // during the download.
                    handler.post {
                        if (isRunning) {
                            updateNotification(getElapsedSeconds())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("CallKeepAlive", "Failed to load caller avatar: ${e.message}")
            }
        }
    }

    /**
     * Center-crops the image to a square and paints it through a circle. For a 300x200 source:
     * size 200, x 50, y 0, radius 100.
     */
    private fun createCircularBitmap(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        // When the crop covers the whole image, createBitmap can return the source itself, which
        // is why the check below compares them.
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            isAntiAlias = true
            // CLAMP repeats edge pixels, but the circle lies inside the square, so no repeated
            // pixels are drawn.
            shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        // Only the intermediate crop is recycled; the caller still owns the source.
        if (squaredBitmap != source) squaredBitmap.recycle()
        return output
    }

    /**
     * The timers stop first, so no runnable can post the notification again after stopForeground
     * removes it.
     */
    override fun onDestroy() {
        Log.d("CallKeepAlive", "Service destroyed")
        stopKeepAliveTimer()
        isServiceRunning = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        releaseLocks()
        // shutdownNow interrupts an avatar download that is still running.
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun acquireLocks() {
        try {
            // Each lock is created only once per service; later starts leave an existing lock as
            // it is.
            if (wakeLock == null) {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Mektoube:CallWakeLock"
                ).apply {
                    // Not reference-counted, so one release frees the lock however many times it
                    // was acquired.
                    setReferenceCounted(false)
                    // 60*60*1000 = 3,600,000 ms, so the wake lock releases itself after one hour
                    // even if the call is still going.
                    acquire(60 * 60 * 1000L)
                }
                Log.d("CallKeepAlive", "WakeLock acquired")
            }

            if (wifiLock == null) {
                val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "Mektoube:CallWifiLock"
                ).apply {
                    setReferenceCounted(false)
                    // The Wi-Fi lock has no timeout and is held until releaseLocks runs.
                    acquire()
                }
                Log.d("CallKeepAlive", "WifiLock acquired")
            }
        } catch (e: Exception) {
            // If the Wi-Fi lock fails after the wake lock succeeded, the wake lock stays held and
            // the service continues.
            Log.e("CallKeepAlive", "Failed to acquire locks: ${e.message}")
        }
    }

    private fun releaseLocks() {
        try {
            // Release only if the lock is still held, since the wake lock may already have timed
            // out; clearing the fields lets the next acquireLocks create fresh locks.
            wakeLock?.takeIf { it.isHeld }?.let {
                it.release()
                Log.d("CallKeepAlive", "WakeLock released")
            }
            wakeLock = null

            wifiLock?.takeIf { it.isHeld }?.let {
                it.release()
                Log.d("CallKeepAlive", "WifiLock released")
            }
            wifiLock = null
        } catch (e: Exception) {
            Log.e("CallKeepAlive", "Failed to release locks: ${e.message}")
        }
    }

    private fun startKeepAliveTimer() {
        // Repeated start commands return here, so the runnables are never posted twice.
        if (isRunning) return

        isRunning = true
        isServiceRunning = true

        if (callStartTime == 0L) {
            callStartTime = System.currentTimeMillis()
        }

        Log.d("CallKeepAlive", "Starting keep-alive timer, callStartTime=$callStartTime")

        // Android 12 and later show the duration with the system chronometer, so the per-second
        // text rewrite runs only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            handler.post(notificationRunnable)
        }
        handler.post(keepAliveRunnable)
    }

    private fun stopKeepAliveTimer() {
        isRunning = false
        isServiceRunning = false

        handler.removeCallbacks(notificationRunnable)
        handler.removeCallbacks(keepAliveRunnable)

        Log.d("CallKeepAlive", "Stopped keep-alive timer")
    }

    /**
     * Emits only while a context with an active React instance exists. Numbers are sent as doubles
     * because the bridge map has no long type.
     */
    private fun emitKeepAliveEvent(elapsedSeconds: Long) {
        try {
            val ctx = reactContext
            if (ctx != null && ctx.hasActiveReactInstance()) {
                val params = Arguments.createMap().apply {
                    putString("callId", callId)
                    putDouble("elapsedSeconds", elapsedSeconds.toDouble())
                    putDouble("timestamp", System.currentTimeMillis().toDouble())
                }
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("CallKeepAlive", params)
                Log.d("CallKeepAlive", "Emitted CallKeepAlive event to JS")
            }
        } catch (e: Exception) {
            Log.e("CallKeepAlive", "Failed to emit event: ${e.message}")
        }
    }

    /**
     * Channel importance is fixed once a channel exists, so later calls with other settings do not
     * change it.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val foregroundChannel = NotificationChannel(
            CHANNEL_ID_FOREGROUND,
            "Call Active (Foreground)",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notification for active voice calls in foreground"
            setShowBadge(false)
            enableVibration(false)
            // Vibration and sound are off on both channels, so even the HIGH channel shows the
            // notification without ringing.
            vibrationPattern = null
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(foregroundChannel)

        val backgroundChannel = NotificationChannel(
            CHANNEL_ID_BACKGROUND,
            "Call Active (Background)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notification for active voice calls in background"
            setShowBadge(false)
            enableVibration(false)
            vibrationPattern = null
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(backgroundChannel)
    }

    /**
     * Minutes are not wrapped into hours: 3725 seconds gives 62:05.
     */
    private fun formatDuration(seconds: Long): String {
        val minutes = seconds / 60
        val secs = seconds % 60
        return String.format("%02d:%02d", minutes, secs)
    }

    private fun updateNotification(elapsedSeconds: Long) {
        // Skipping when the call is not running keeps a late post from bringing the notification
        // back after onDestroy removed it.
        if (!isRunning) return

        try {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, createNotification(elapsedSeconds))
        } catch (e: Exception) {
            Log.e("CallKeepAlive", "Failed to update notification: ${e.message}")
        }
    }

    private fun createSimpleNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID_FOREGROUND)
            .setContentTitle(notificationTitle)
            .setContentText("Call in progress...")
            .setSmallIcon(R.mipmap.ic_notification_icon)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun createNotification(elapsedSeconds: Long = 0L): Notification {
        val channelId = if (isAppForeground) CHANNEL_ID_FOREGROUND else CHANNEL_ID_BACKGROUND

        // Null if the package has no launcher activity; the PendingIntent is still built from it.
        val launchIntent = packageManager
            .getLaunchIntentForPackage(packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }

        // Request codes 0, 1 and 2 are used for opening the app, ending the call and toggling the
        // speaker. Android 12 requires the mutability flag to be set explicitly.
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val endCallIntent = Intent(this, CallEndBroadcastReceiver::class.java).setAction(ACTION_END_CALL)
        val endCallPendingIntent = PendingIntent.getBroadcast(
            this,
            1,
            endCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )



        // On Android 12 and later, the foreground style is compact and the background style is
        // CallStyle; older versions always use the legacy layout.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            if (isAppForeground) {
                createCompactNotification(channelId, openAppPendingIntent)
            } else {
                createCallStyleNotification(channelId, openAppPendingIntent, endCallPendingIntent)
            }
        } else {
            // Android <12
            createLegacyNotification(channelId, openAppPendingIntent, endCallPendingIntent, elapsedSeconds)
        }
    }

    // Compact notification for Android 12+ (when app is foreground)
    private fun createCompactNotification(channelId: String, contentIntent: PendingIntent): Notification {
        // Falls back to the app icon until the avatar finishes loading, or if it never loads.
        val icon = callerAvatarIcon ?: Icon.createWithResource(this, R.mipmap.ic_notification_icon)
        return Notification.Builder(this, channelId)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.mipmap.ic_notification_icon)
            .setContentTitle(callerName)
            .setContentText("Ongoing call")
            .setLargeIcon(icon)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setWhen(callStartTime)
            .build()
    }

    // Call-style notification for Android 12+ (when app is background)
    private fun createCallStyleNotification(
        channelId: String,
        contentIntent: PendingIntent,
        hangupIntent: PendingIntent
    ): Notification {
        val icon = callerAvatarIcon ?: Icon.createWithResource(this, R.mipmap.ic_notification_icon)
        // CallStyle needs a Person for the caller; the avatar or the fallback icon is shown as the
        // caller picture.
        val caller = Person.Builder()
            .setName(callerName)
            .setImportant(true)
            .setIcon(icon)
            .build()

        return Notification.Builder(this, channelId)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.mipmap.ic_notification_icon)
            .setStyle(Notification.CallStyle.forOngoingCall(caller, hangupIntent))
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setWhen(callStartTime)
            .build()
    }

    // Legacy notification for Android <12
    private fun createLegacyNotification(
        channelId: String,
        contentIntent: PendingIntent,
        endCallIntent: PendingIntent,
        elapsedSeconds: Long
    ): Notification {
        val toggleSpeakerIntent = Intent(this, CallEndBroadcastReceiver::class.java).setAction(ACTION_TOGGLE_SPEAKER)
        val toggleSpeakerPendingIntent = PendingIntent.getBroadcast(
            this, 2, toggleSpeakerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val durationText = formatDuration(elapsedSeconds)
        // With the default content and 65 seconds, this gives "Duration: 01:05 – tap to manage
        // call".
        val contentText = String.format(notificationContent, durationText)

        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(notificationTitle)
            .setContentText(contentText)
            .setSmallIcon(R.mipmap.ic_notification_icon)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setPriority(if (isAppForeground) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setOnlyAlertOnce(true)

        // Speaker and end-call actions appear only in the background style; icon 0 means the
        // actions have no icon.
        if (!isAppForeground) {
            builder.addAction(0, speakerText, toggleSpeakerPendingIntent)
            builder.addAction(0, endCallText, endCallIntent)
        }

        return builder.build()
    }
}
