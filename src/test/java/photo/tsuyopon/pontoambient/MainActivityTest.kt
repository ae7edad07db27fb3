package photo.tsuyopon.pontoambient

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences(MonitorConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Binds to MonitorService as the activity does; both get the one running service. */
    private fun boundService(): MonitorService.LocalBinder {
        var binder: MonitorService.LocalBinder? = null
        app.bindService(Intent(activity, MonitorService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                binder = service as MonitorService.LocalBinder
            }

            override fun onServiceDisconnected(name: ComponentName) = Unit
        }, Context.BIND_AUTO_CREATE)
        idle()
        return binder!!
    }

    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun opensIdleWithTheSavedSettings() {
        MonitorConfig(voiceSensitivity = VoiceSensitivity.HIGH, loudSoundThresholdDb = -30f, holdDurationSeconds = 9f, duckMusicEnabled = false)
            .save(preferences)
        controller.setup()
        idle()

        assertEquals(activity.getString(R.string.status_idle), text(R.id.statusTitle))
        assertEquals(activity.getString(R.string.route_unknown), text(R.id.routeText))
        assertEquals(activity.getString(R.string.trigger_none), text(R.id.triggerText))
        assertEquals(activity.getString(R.string.level_format, -80, -80), text(R.id.levelText))
        assertEquals(activity.getString(R.string.start_monitoring), text(R.id.monitorButton))
        assertFalse(activity.findViewById<Button>(R.id.testButton).isEnabled)
        assertEquals(2, activity.findViewById<Spinner>(R.id.sensitivitySpinner).selectedItemPosition)
        assertFalse(activity.findViewById<Switch>(R.id.duckMusicSwitch).isChecked)
        assertTrue(activity.findViewById<Switch>(R.id.voiceSwitch).isChecked)
        assertEquals(20, activity.findViewById<SeekBar>(R.id.loudThresholdSeek).progress)
        assertTrue(text(R.id.loudThresholdLabel).endsWith("-30 dBFS"))
        assertTrue(text(R.id.outputGainLabel).endsWith("+6 dB"))
        assertTrue(text(R.id.holdLabel).endsWith("9 seconds"))
    }

    @Test
    fun movingAControlSavesItUpdatesItsLabelAndReachesTheService() {
        controller.setup()
        val service = boundService()

        val hold = activity.findViewById<SeekBar>(R.id.holdSeek)
        hold.progress = 13
        shadowOf(hold).onSeekBarChangeListener.onProgressChanged(hold, 13, true)
        activity.findViewById<Switch>(R.id.voiceSwitch).performClick()
        activity.findViewById<Spinner>(R.id.sensitivitySpinner).setSelection(0)
        idle()

        val saved = MonitorConfig.load(preferences)
        assertEquals(MonitorConfig(holdDurationSeconds = 15f, voiceDetectionEnabled = false, voiceSensitivity = VoiceSensitivity.LOW), saved)
        assertEquals(saved, service.currentConfig())
        assertTrue(text(R.id.holdLabel).endsWith("15 seconds"))
    }

    @Test
    fun theLicencesButtonShowsTheApacheLicence() {
        controller.setup()
        activity.findViewById<Button>(R.id.licensesButton).performClick()
        idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = ((shadowOf(dialog).view as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(message.startsWith(activity.getString(R.string.open_source_license_summary)))
        assertTrue(message.contains("Apache License\nVersion 2.0, January 2004"))
        assertTrue(message.contains("END OF TERMS AND CONDITIONS"))
    }

    @Test
    fun aDeniedMicrophoneLeadsToTheAppSettings() {
        controller.setup()
        activity.findViewById<Button>(R.id.monitorButton).performClick()
        idle()
        assertEquals(activity.getString(R.string.permission_rationale), latestMessage())
        clickPositive()

        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_denied), latestMessage())
        clickPositive()

        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertTrue(startedServices().none { it.action == MonitorService.ACTION_START })
    }

    @Test
    fun startWithTheMicrophoneGrantedMonitorsThroughTheHeadphones() {
        shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false
        )
        controller.setup()
        idle()
        activity.findViewById<Button>(R.id.monitorButton).performClick()
        idle()
        clickPositive()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))

        // The system's part: the started service gets the START command.
        val start = startedServices().single { it.action == MonitorService.ACTION_START }
        assertEquals(MonitorService::class.java.name, start.component?.className)
        val binder = boundService()
        val service = binder.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(binder) as MonitorService
        service.onStartCommand(start, 0, 1)

        val deadline = System.currentTimeMillis() + 20_000
        while (binder.currentSnapshot().state != MonitorState.MONITORING && System.currentTimeMillis() < deadline) idle()
        idle()
        assertEquals(activity.getString(R.string.status_monitoring), text(R.id.statusTitle))
        assertTrue(text(R.id.routeText).startsWith(activity.getString(R.string.input_source_voice_performance)))
        assertEquals(activity.getString(R.string.stop_monitoring), text(R.id.monitorButton))

        activity.findViewById<Button>(R.id.monitorButton).performClick()
        while (binder.currentSnapshot().state != MonitorState.IDLE && System.currentTimeMillis() < deadline) idle()
        assertEquals(activity.getString(R.string.status_idle), text(R.id.statusTitle))
    }

    @Test
    fun eachColourIdResolvesToItsColour() {
        val expected = mapOf(
            R.color.background to 0xFF111418, R.color.surface_raised to 0xFF2A3039,
            R.color.text_primary to 0xFFF2F4F7, R.color.text_secondary to 0xFFA8B0BB,
            R.color.blue to 0xFF4DA3FF, R.color.orange to 0xFFFF9F40, R.color.danger to 0xFFFF5C5C
        )
        expected.forEach { (id, colour) -> assertEquals(colour.toInt(), app.getColor(id)) }
    }
}
