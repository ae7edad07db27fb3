/*
 * Serves as the control screen for a background audio monitor: it builds the settings controls,
 * loads the saved MonitorConfig from shared preferences, and binds to MonitorService from onStart
 * to onStop. A user edit on any switch, the spinner or a seek bar goes through
 * configChangedFromControls, which rebuilds the whole config, saves it and pushes it to the bound
 * service. Snapshots come back through serviceListener and are rendered on the UI thread by
 * renderSnapshot. The suppressConfigCallbacks flag keeps programmatic control updates from being
 * read back as edits. Starting monitoring first asks for any missing runtime permissions, possibly
 * after a rationale dialog, and then starts the service in the foreground with its start action.
 */
package photo.tsuyopon.pontoambient

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

class MainActivity : Activity() {

    companion object {
        /**
         * Matches the permission result in onRequestPermissionsResult to the request made by
         * requestPermissionAndStart.
         */
        private const val REQUEST_MONITOR_PERMISSIONS = 200
    }

    private lateinit var statusTitle: TextView
    private lateinit var routeText: TextView
    private lateinit var triggerText: TextView
    private lateinit var levelText: TextView
    private lateinit var levelMeter: LevelMeterView

    private lateinit var monitorButton: Button
    private lateinit var testButton: Button
    private lateinit var licensesButton: Button

    private lateinit var voiceSwitch: Switch
    private lateinit var loudSwitch: Switch
    private lateinit var conversationSwitch: Switch
    private lateinit var duckMusicSwitch: Switch

    private lateinit var sensitivitySpinner: Spinner
    private lateinit var loudThresholdSeek: SeekBar
    private lateinit var outputGainSeek: SeekBar
    private lateinit var maxOutputSeek: SeekBar
    private lateinit var holdSeek: SeekBar

    private lateinit var loudThresholdLabel: TextView
    private lateinit var outputGainLabel: TextView
    private lateinit var maxOutputLabel: TextView
    private lateinit var holdLabel: TextView

    /**
     * True only while applyConfigToControls sets controls, so the listeners those setters fire do
     * not rebuild, save and resend the config.
     */
    private var suppressConfigCallbacks = false
    /**
     * Lets onStop unbind only when onStart has bound, so unbindService is called once per binding.
     */
    private var isBound = false
    private var serviceBinder: MonitorService.LocalBinder? = null
    /**
     * True only while a permission request started by the monitor button is pending. The cancel
     * button or the result handler clears it, so a result for no start click does not start the
     * service.
     */
    private var pendingStartAfterPermission = false

    /**
     * The last rendered snapshot. The monitor button reads isMonitoring from it to choose stop or
     * start, and updateSettingLabels redraws the meter with its levels.
     */
    private var snapshot = MonitorSnapshot()
    private var config = MonitorConfig()

    /**
     * runOnUiThread runs the render at once when already on the main thread and otherwise posts it
     * there, because views may only be touched on that thread.
     */
    private val serviceListener = MonitorService.Listener { updatedSnapshot ->
        runOnUiThread {
            renderSnapshot(updatedSnapshot)
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A binder of any other type leaves serviceBinder null, and every serviceBinder call
            // becomes a no-op.
            serviceBinder = service as? MonitorService.LocalBinder
            // The service's current config replaces the one loaded from preferences in onCreate,
            // and the listener is registered after that, so snapshots render against matching
            // controls.
            serviceBinder?.let { binder ->
                applyConfigToControls(binder.currentConfig())
                binder.registerListener(serviceListener)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the binder reference is dropped. The controls keep the last config, and button
            // clicks become no-ops until a reconnect.
            serviceBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        configureSystemBarInsets()

        bindViews()
        configureControls()

        // Preferences give the controls their starting values before the service connects, and
        // those values are still shown when it never connects.
        val prefs = getSharedPreferences(MonitorConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
        applyConfigToControls(MonitorConfig.load(prefs))
        // Renders the default snapshot, so the status, route, trigger and buttons have text before
        // the first service update.
        renderSnapshot(snapshot)
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, MonitorService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        // The binding is held until unbindService, whether or not the service has connected yet.
        isBound = true
    }

    override fun onStop() {
        if (isBound) {
            // Unregistering before unbinding stops the service from rendering into a stopped
            // activity.
            serviceBinder?.unregisterListener(serviceListener)
            unbindService(serviceConnection)
            isBound = false
            serviceBinder = null
        }
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Ignores results for other request codes, and results that arrive after the rationale
        // dialog was cancelled.
        if (requestCode == REQUEST_MONITOR_PERMISSIONS && pendingStartAfterPermission) {
            pendingStartAfterPermission = false

            // Only RECORD_AUDIO decides, so a denied notification permission still starts the
            // service. It is checked again with checkSelfPermission rather than read from
            // grantResults, which also covers an interrupted request that returns empty arrays.
            val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                startMonitoringService()
            } else {
                showMicrophoneDeniedDialog()
            }
        }
    }

    private fun bindViews() {
        statusTitle = findViewById(R.id.statusTitle)
        routeText = findViewById(R.id.routeText)
        triggerText = findViewById(R.id.triggerText)
        levelText = findViewById(R.id.levelText)
        levelMeter = findViewById(R.id.levelMeter)

        monitorButton = findViewById(R.id.monitorButton)
        testButton = findViewById(R.id.testButton)
        licensesButton = findViewById(R.id.licensesButton)

        voiceSwitch = findViewById(R.id.voiceSwitch)
        loudSwitch = findViewById(R.id.loudSwitch)
        conversationSwitch = findViewById(R.id.conversationSwitch)
        duckMusicSwitch = findViewById(R.id.duckMusicSwitch)

        sensitivitySpinner = findViewById(R.id.sensitivitySpinner)
        loudThresholdSeek = findViewById(R.id.loudThresholdSeek)
        outputGainSeek = findViewById(R.id.outputGainSeek)
        maxOutputSeek = findViewById(R.id.maxOutputSeek)
        holdSeek = findViewById(R.id.holdSeek)

        loudThresholdLabel = findViewById(R.id.loudThresholdLabel)
        outputGainLabel = findViewById(R.id.outputGainLabel)
        maxOutputLabel = findViewById(R.id.maxOutputLabel)
        holdLabel = findViewById(R.id.holdLabel)
    }

    private fun configureSystemBarInsets() {
        val rootScrollView = findViewById<View>(R.id.rootScroll)

        // Pads the scroll root by the system bar insets so content is not drawn under the status
        // or navigation bars. The insets are returned unconsumed.
        rootScrollView.setOnApplyWindowInsetsListener { view, insets ->
            val systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars())
            view.setPadding(
                systemBarInsets.left,
                systemBarInsets.top,
                systemBarInsets.right,
                systemBarInsets.bottom
            )
            insets
        }
        // Asks for an inset pass so the listener also runs for the first layout.
        rootScrollView.requestApplyInsets()
    }

    private fun configureControls() {
        // The order must match the VoiceSensitivity entries, because spinner positions are used as
        // ordinals both when a config is shown and when it is read back.
        val sensitivityLabels = listOf(
            getString(R.string.sensitivity_low),
            getString(R.string.sensitivity_medium),
            getString(R.string.sensitivity_high)
        )

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sensitivityLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sensitivitySpinner.adapter = adapter

        sensitivitySpinner.onItemSelectedListener = SimpleItemSelectedListener {
            configChangedFromControls()
        }

        voiceSwitch.setOnCheckedChangeListener { _, _ -> configChangedFromControls() }
        loudSwitch.setOnCheckedChangeListener { _, _ -> configChangedFromControls() }
        conversationSwitch.setOnCheckedChangeListener { _, _ -> configChangedFromControls() }
        duckMusicSwitch.setOnCheckedChangeListener { _, _ -> configChangedFromControls() }

        // Only drags by the user count. Progress set by applyConfigToControls is ignored here by
        // fromUser as well as by the suppress flag.
        listOf(loudThresholdSeek, outputGainSeek, maxOutputSeek, holdSeek).forEach { seekBar ->
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) configChangedFromControls()
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit

                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }

        // Chooses between stop and start from the cached snapshot. With no bound service, stop
        // does nothing.
        monitorButton.setOnClickListener {
            if (snapshot.isMonitoring) {
                serviceBinder?.stopMonitoring()
            } else {
                requestPermissionAndStart()
            }
        }

        testButton.setOnClickListener {
            serviceBinder?.testOutput()
        }

        licensesButton.setOnClickListener {
            showOpenSourceLicenses()
        }
    }

    private fun showOpenSourceLicenses() {
        // Reads the raw license text, strips leading indentation from each line and trims outer
        // blank lines so the text lines up in the monospace view.
        val licenseText = resources.openRawResource(R.raw.apache_license_2_0)
            .bufferedReader()
            .use { it.readText() }
            .lineSequence()
            .joinToString("\n") { it.trimStart() }
            .trim()
        val message = buildString {
            append(getString(R.string.open_source_license_summary))
            append("\n\n")
            append(licenseText)
        }
        // Converts 20 dp to pixels, for example density 2.0 gives 40 px and density 2.625 gives
        // 52.5, which rounds to 53 px.
        val paddingPx = (resources.displayMetrics.density * 20f).roundToInt()
        val messageView = TextView(this).apply {
            text = message
            textSize = 13f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.START
            setTextColor(getColor(R.color.text_primary))
            setTextIsSelectable(true)
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        }
        // The scroll view lets the long license text scroll inside the dialog.
        val scrollView = ScrollView(this).apply {
            addView(messageView)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.open_source_licenses)
            .setView(scrollView)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun applyConfigToControls(value: MonitorConfig) {
        config = value
        suppressConfigCallbacks = true

        voiceSwitch.isChecked = value.voiceDetectionEnabled
        loudSwitch.isChecked = value.loudSoundDetectionEnabled
        conversationSwitch.isChecked = value.conversationModeEnabled
        duckMusicSwitch.isChecked = value.duckMusicEnabled
        sensitivitySpinner.setSelection(value.voiceSensitivity.ordinal)

        // Each seek bar's progress is the offset from the bottom of its range. A threshold of -30
        // dBFS gives 20, an output gain of +6 dB gives 30, -24 dB gives 0, and a hold of 5 s gives
        // 3. toInt truncates, so fractional values lose their fraction.
        loudThresholdSeek.progress = (value.loudSoundThresholdDb + 50).toInt()
        outputGainSeek.progress = (value.outputGainDb + 24).toInt()
        maxOutputSeek.progress = (value.maximumOutputLevelDb + 30).toInt()
        holdSeek.progress = (value.holdDurationSeconds - 2).toInt()

        // Cleared before the labels update, because setting label text fires no config callbacks.
        suppressConfigCallbacks = false
        updateSettingLabels()
    }

    private fun configChangedFromControls() {
        if (suppressConfigCallbacks) return

        // coerceIn turns the spinner's -1 for no selection into 0, so the entries lookup cannot go
        // out of range.
        val selectedSensitivity = VoiceSensitivity.entries[sensitivitySpinner.selectedItemPosition.coerceIn(0, 2)]

        // Rebuilds the config from every control, reversing the offsets in applyConfigToControls.
        // For example, threshold progress 20 gives -50 + 20 = -30 dB, and hold progress 3 gives 5
        // s.
        config = MonitorConfig(
            voiceDetectionEnabled = voiceSwitch.isChecked,
            loudSoundDetectionEnabled = loudSwitch.isChecked,
            conversationModeEnabled = conversationSwitch.isChecked,
            duckMusicEnabled = duckMusicSwitch.isChecked,
            voiceSensitivity = selectedSensitivity,
            loudSoundThresholdDb = -50f + loudThresholdSeek.progress,
            outputGainDb = -24f + outputGainSeek.progress,
            maximumOutputLevelDb = -30f + maxOutputSeek.progress,
            holdDurationSeconds = 2f + holdSeek.progress
        )

        val prefs = getSharedPreferences(MonitorConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Saved before it is sent, so preferences hold the new value even when no service is
        // bound.
        config.save(prefs)
        serviceBinder?.updateConfig(config)
        updateSettingLabels()
    }

    private fun updateSettingLabels() {
        // toInt truncates toward zero, so -30.0 becomes "-30 dBFS".
        loudThresholdLabel.text = valueLabel(R.string.loud_threshold, "${config.loudSoundThresholdDb.toInt()} dBFS")
        outputGainLabel.text = valueLabel(R.string.output_gain, signedDb(config.outputGainDb))
        maxOutputLabel.text = valueLabel(R.string.maximum_output, "${config.maximumOutputLevelDb.toInt()} dBFS")
        // The integer seconds pick both the plural form and the shown number, for example 1 gives
        // the singular form and 5 the plural.
        holdLabel.text = valueLabel(
            R.string.hold_duration,
            resources.getQuantityString(
                R.plurals.seconds_format,
                config.holdDurationSeconds.toInt(),
                config.holdDurationSeconds.toInt()
            )
        )

        // Redraws the meter with the new threshold against the last levels, so the threshold mark
        // moves right away.
        levelMeter.update(snapshot.rmsDb, snapshot.peakDb, config.loudSoundThresholdDb)
    }

    private fun renderSnapshot(value: MonitorSnapshot) {
        snapshot = value

        // While monitoring, a live conversation takes precedence over outputting in the status
        // title.
        val statusTitleValue = when (value.state) {
            MonitorState.IDLE -> R.string.status_idle
            MonitorState.STARTING -> R.string.status_starting
            MonitorState.MONITORING -> {
                when {
                    value.isConversationLive -> R.string.status_conversation
                    value.isOutputting -> R.string.status_outputting
                    else -> R.string.status_monitoring
                }
            }
            MonitorState.FAILED -> R.string.status_failed
        }
        statusTitle.setText(statusTitleValue)
        statusTitle.setTextColor(
            when (value.state) {
                MonitorState.FAILED -> getColor(R.color.danger)
                MonitorState.MONITORING -> getColor(R.color.text_primary)
                else -> getColor(R.color.text_secondary)
            }
        )

        // An error message wins. Otherwise a route is shown only when the output device is known,
        // and the input device part is optional, giving "<tuning> · <mic>  →  <output>". With
        // neither, the unknown-route string is used.
        routeText.text = value.errorMessage ?: value.outputDeviceName?.let { output ->
            val tuningLabel = when (value.inputSourceMode) {
                InputSourceMode.VOICE_PERFORMANCE -> getString(R.string.input_source_voice_performance)
                InputSourceMode.UNPROCESSED -> getString(R.string.input_source_unprocessed)
                InputSourceMode.VOICE_RECOGNITION -> getString(R.string.input_source_voice_recognition)
            }
            val microphoneLabel = value.inputDeviceName?.let { " · $it" }.orEmpty()
            "$tuningLabel$microphoneLabel  →  $output"
        } ?: getString(R.string.route_unknown)

        // The ducking cases are tested first so each reason gets its ducking string. Any other
        // reason, including none, falls through to the no-trigger text.
        triggerText.setText(
            when {
                value.triggerReason == TriggerReason.VOICE && value.isDuckingMusic -> R.string.trigger_voice_ducking
                value.triggerReason == TriggerReason.LOUD_SOUND && value.isDuckingMusic -> R.string.trigger_loud_ducking
                value.triggerReason == TriggerReason.MANUAL_TEST && value.isDuckingMusic -> R.string.trigger_test_ducking
                value.triggerReason == TriggerReason.VOICE -> R.string.trigger_voice
                value.triggerReason == TriggerReason.LOUD_SOUND -> R.string.trigger_loud
                value.triggerReason == TriggerReason.MANUAL_TEST -> R.string.trigger_test
                else -> R.string.trigger_none
            }
        )

        // Levels are truncated toward zero, so -12.7 dB shows as -12.
        levelText.text = getString(R.string.level_format, value.rmsDb.toInt(), value.peakDb.toInt())
        // The threshold comes from this activity's config, not from the snapshot.
        levelMeter.update(value.rmsDb, value.peakDb, config.loudSoundThresholdDb)

        monitorButton.setText(if (value.isMonitoring) R.string.stop_monitoring else R.string.start_monitoring)
        // The monitor button is disabled only while starting, and test output is enabled only
        // while monitoring.
        monitorButton.isEnabled = value.state != MonitorState.STARTING
        testButton.isEnabled = value.state == MonitorState.MONITORING
    }

    private fun requestPermissionAndStart() {
        val permissions = mutableListOf<String>()

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions += Manifest.permission.RECORD_AUDIO
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so it is not
        // requested on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }

        if (permissions.isEmpty()) {
            startMonitoringService()
            return
        }

        pendingStartAfterPermission = true

        // The rationale dialog appears only when the microphone permission is missing. Its cancel
        // button clears the pending flag so no start follows.
        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.permission_rationale)
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    pendingStartAfterPermission = false
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    requestPermissions(permissions.toTypedArray(), REQUEST_MONITOR_PERMISSIONS)
                }
                .show()
        } else {
            requestPermissions(permissions.toTypedArray(), REQUEST_MONITOR_PERMISSIONS)
        }
    }

    private fun startMonitoringService() {
        val intent = Intent(this, MonitorService::class.java).setAction(MonitorService.ACTION_START)
        // Starting the service, not just binding it, lets it keep running after onStop unbinds.
        // The action tells it to begin monitoring.
        startForegroundService(intent)
    }

    private fun showMicrophoneDeniedDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.status_failed)
            .setMessage(R.string.permission_denied)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package URI opens this app's own details page in system settings, where
                    // the microphone permission can be granted.
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            .show()
    }

    /**
     * Joins the label and its value with four spaces.
     */
    private fun valueLabel(labelRes: Int, value: String): String = "${getString(labelRes)}    $value"

    private fun signedDb(value: Float): String {
        // Only values above zero get a "+". For example, 6.0 gives "+6 dB", -3.5 truncates to "-3
        // dB", and 0.5 gives "+0 dB".
        return String.format(Locale.getDefault(), if (value > 0f) "+%d dB" else "%d dB", value.toInt())
    }
}
