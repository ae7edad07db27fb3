/*
 * A foreground service that owns an AudioMonitorEngine, runs it while monitoring is active, and
 * passes each engine snapshot to bound listeners and to its notification. Clients bind to get
 * LocalBinder, which lets them register listeners, replace the config (saved and pushed to the
 * engine), stop monitoring or test the output. Start commands with ACTION_START or no action begin
 * monitoring after a microphone permission check, and the notification's stop action sends
 * ACTION_STOP. Engine results are posted to the main thread, where acceptSnapshot stores the
 * latest snapshot. When that snapshot says monitoring has ended, it drops foreground status and
 * the wake lock, and it stops the service if no listener is left.
 */
package photo.tsuyopon.pontoambient

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArraySet

class MonitorService : Service() {

    fun interface Listener {
        fun onSnapshot(snapshot: MonitorSnapshot)
    }

    inner class LocalBinder : Binder() {
        /**
         * Sends the current snapshot at once, so a new listener has state to show before the
         * engine reports again.
         */
        fun registerListener(listener: Listener) {
            listeners.add(listener)
            listener.onSnapshot(snapshot)
        }

        fun unregisterListener(listener: Listener) {
            listeners.remove(listener)
        }

        /**
         * Keeps the service field, the stored preferences and the engine in step. The order
         * matters because currentConfig returns the field, and later calls to startMonitoring push
         * that same field to the engine.
         */
        fun updateConfig(value: MonitorConfig) {
            config = value
            value.save(preferences)
            engine.updateConfig(value)
        }

        fun currentConfig(): MonitorConfig = config

        fun currentSnapshot(): MonitorSnapshot = snapshot

        fun stopMonitoring() {
            this@MonitorService.stopMonitoring()
        }

        fun testOutput() {
            engine.testOutput()
        }
    }

    private val binder = LocalBinder()
    /**
     * Copy-on-write iteration lets a listener register or unregister while acceptSnapshot is
     * looping over the set, and the set ignores duplicate registrations.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    private lateinit var preferences: SharedPreferences
    private lateinit var engine: AudioMonitorEngine
    private lateinit var notificationManager: NotificationManager

    private var config = MonitorConfig()
    private var snapshot = MonitorSnapshot()
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the state last shown in the notification, so notify is called only when the state
     * changes; null means no monitoring notification is active.
     */
    private var lastNotificationState: MonitorState? = null

    override fun onCreate() {
        super.onCreate()
        preferences = getSharedPreferences(
            MonitorConfig.PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
        config = MonitorConfig.load(preferences)
        notificationManager = getSystemService(NotificationManager::class.java)

        createNotificationChannel()

        // The engine callback can arrive on any thread, so each snapshot is moved to the main
        // executor and all reads and writes of snapshot, the listeners and the notification happen
        // on one thread.
        engine = AudioMonitorEngine(this) { value ->
            mainExecutor.execute { acceptSnapshot(value) }
        }
        engine.updateConfig(config)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        // A bound client that leaves while monitoring keeps the service running; otherwise the
        // service ends with its last client.
        if (!snapshot.isMonitoring) stopSelf()
        return super.onUnbind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopMonitoring()
                return START_NOT_STICKY
            }
            // Any other action is ignored, and START_NOT_STICKY means the system will not recreate
            // the service after it is killed.
            ACTION_START, null -> startMonitoring()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        engine.stop()
        releaseWakeLock()
        listeners.clear()
        super.onDestroy()
    }

    private fun startMonitoring() {
        // Repeated start commands are ignored while the latest snapshot reports monitoring.
        if (snapshot.isMonitoring) return

        // The permission check comes first because starting a microphone-type foreground service
        // without RECORD_AUDIO fails; listeners receive the FAILED snapshot before the service
        // stops.
        if (
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            acceptSnapshot(
                MonitorSnapshot(
                    state = MonitorState.FAILED,
                    errorMessage = getString(R.string.permission_denied)
                )
            )
            stopSelf()
            return
        }

        // Foreground status and the wake lock are set up before the engine starts, so capture runs
        // with the notification showing.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
        acquireWakeLock()
        engine.updateConfig(config)
        engine.start()
    }

    private fun stopMonitoring() {
        // engine.stop() runs on its own thread so the caller, often the main thread, is not
        // blocked. Foreground, wake lock and self-stop cleanup happen later in acceptSnapshot,
        // once a snapshot that is not monitoring arrives.
        Thread({ engine.stop() }, "PonToAmbient-Stop").start()
    }

    private fun acceptSnapshot(value: MonitorSnapshot) {
        snapshot = value
        listeners.forEach { it.onSnapshot(value) }

        if (value.isMonitoring) {
            if (lastNotificationState != value.state) {
                notificationManager.notify(NOTIFICATION_ID, buildNotification())
                lastNotificationState = value.state
            }
        } else {
            // Resetting to null makes the next monitoring session post its notification again.
            lastNotificationState = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            releaseWakeLock()
            // Bound listeners keep the service alive; in that case onUnbind stops it when the last
            // client unbinds.
            if (listeners.isEmpty()) stopSelf()
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL,
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            // Low importance with no sound or vibration keeps the ongoing notification silent.
            setSound(null, null)
            enableVibration(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // Request codes 1 and 2 keep the open and stop PendingIntents separate.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, and
        // FLAG_IMMUTABLE is required on Android 12 and later.
        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, MonitorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.notification_stop),
                    stopIntent
                ).build()
            )
            .build()
    }

    private fun acquireWakeLock() {
        // Skips acquiring while a lock is already held, so repeated starts do not stack locks.
        if (wakeLock?.isHeld == true) return
        wakeLock = getSystemService(PowerManager::class.java)
            .newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "$packageName:monitor"
            )
            .apply { acquire(MAX_WAKE_LOCK_MS) }
    }

    private fun releaseWakeLock() {
        // isHeld is checked because releasing a timed lock that has already expired would throw.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    companion object {
        const val ACTION_START = "photo.tsuyopon.pontoambient.START"
        const val ACTION_STOP = "photo.tsuyopon.pontoambient.STOP"

        private const val NOTIFICATION_ID = 101
        private const val NOTIFICATION_CHANNEL = "ambient_monitor"
        /**
         * 8 × 60 × 60 × 1000 = 28,800,000 ms, or eight hours.
         */
        private const val MAX_WAKE_LOCK_MS = 8L * 60L * 60L * 1000L
    }
}
