/*
 * Holds the user's monitoring settings with their defaults, turns the decibel settings into linear
 * amplitude factors, and stores and restores every field through SharedPreferences. save and load
 * both go through the private Keys names, so a setting survives only while its key string stays
 * the same. load clamps each numeric value to a fixed range and falls back to MEDIUM sensitivity
 * when the stored name is missing or unknown, but save writes values exactly as given.
 */
package photo.tsuyopon.pontoambient

import android.content.SharedPreferences
import kotlin.math.pow

data class MonitorConfig(
    val voiceSensitivity: VoiceSensitivity = VoiceSensitivity.MEDIUM,
    val loudSoundThresholdDb: Float = -22f,
    val outputGainDb: Float = 6f,
    val maximumOutputLevelDb: Float = -12f,
    val holdDurationSeconds: Float = 6f,
    val voiceDetectionEnabled: Boolean = true,
    val conversationModeEnabled: Boolean = true,
    val loudSoundDetectionEnabled: Boolean = true,
    val duckMusicEnabled: Boolean = true
) {
    /**
     * Amplitude ratio from decibels, 10^(dB/20); the default 6 dB gives about 1.995, and 0 dB
     * gives exactly 1.
     */
    val outputGainLinear: Float
        get() = 10f.pow(outputGainDb / 20f)

    /**
     * Same conversion for the output ceiling; the default -12 dB gives about 0.251, and the load
     * range -30 to -3 dB maps to about 0.032 to 0.708.
     */
    val maximumOutputLinear: Float
        get() = 10f.pow(maximumOutputLevelDb / 20f)

    fun save(preferences: SharedPreferences) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so save returns before the write finishes and reports no failure.
        preferences.edit()
            .putString(Keys.SENSITIVITY, voiceSensitivity.name)
            .putFloat(Keys.LOUD_THRESHOLD, loudSoundThresholdDb)
            .putFloat(Keys.OUTPUT_GAIN, outputGainDb)
            .putFloat(Keys.MAXIMUM_OUTPUT, maximumOutputLevelDb)
            .putFloat(Keys.HOLD_DURATION, holdDurationSeconds)
            .putBoolean(Keys.VOICE_ENABLED, voiceDetectionEnabled)
            .putBoolean(Keys.CONVERSATION_ENABLED, conversationModeEnabled)
            .putBoolean(Keys.LOUD_ENABLED, loudSoundDetectionEnabled)
            .putBoolean(Keys.DUCK_MUSIC_ENABLED, duckMusicEnabled)
            .apply()
    }

    companion object {
        const val PREFERENCES_NAME = "monitor_settings"

        fun load(preferences: SharedPreferences): MonitorConfig {
            // valueOf throws for a name that is not a VoiceSensitivity constant, and runCatching
            // turns that into MEDIUM; the ?: covers a null from getString.
            val sensitivity = runCatching {
                VoiceSensitivity.valueOf(
                    preferences.getString(Keys.SENSITIVITY, VoiceSensitivity.MEDIUM.name)
                        ?: VoiceSensitivity.MEDIUM.name
                )
            }.getOrDefault(VoiceSensitivity.MEDIUM)

            // Out-of-range stored values are clamped here rather than rejected, so a stored output
            // gain of 40 dB loads as 36 and a hold of 1 s loads as 2. The boolean flags are read
            // as stored, with true as the default.
            return MonitorConfig(
                voiceSensitivity = sensitivity,
                loudSoundThresholdDb = preferences
                    .getFloat(Keys.LOUD_THRESHOLD, -22f)
                    .coerceIn(-50f, -6f),
                outputGainDb = preferences
                    .getFloat(Keys.OUTPUT_GAIN, 6f)
                    .coerceIn(-24f, 36f),
                maximumOutputLevelDb = preferences
                    .getFloat(Keys.MAXIMUM_OUTPUT, -12f)
                    .coerceIn(-30f, -3f),
                holdDurationSeconds = preferences
                    .getFloat(Keys.HOLD_DURATION, 6f)
                    .coerceIn(2f, 15f),
                voiceDetectionEnabled = preferences.getBoolean(
                    Keys.VOICE_ENABLED,
                    true
                ),
                conversationModeEnabled = preferences.getBoolean(
                    Keys.CONVERSATION_ENABLED,
                    true
                ),
                loudSoundDetectionEnabled = preferences.getBoolean(
                    Keys.LOUD_ENABLED,
                    true
                ),
                duckMusicEnabled = preferences.getBoolean(
                    Keys.DUCK_MUSIC_ENABLED,
                    true
                )
            )
        }
    }

    /**
     * Changing any of these strings leaves values saved under the old name unread, so load returns
     * the defaults for them.
     */
    private object Keys {
        const val SENSITIVITY = "voice_sensitivity"
        const val LOUD_THRESHOLD = "loud_threshold_db"
        const val OUTPUT_GAIN = "output_gain_db"
        const val MAXIMUM_OUTPUT = "maximum_output_db"
        const val HOLD_DURATION = "hold_duration_seconds"
        const val VOICE_ENABLED = "voice_detection_enabled"
        const val CONVERSATION_ENABLED = "conversation_mode_enabled"
        const val LOUD_ENABLED = "loud_sound_detection_enabled"
        const val DUCK_MUSIC_ENABLED = "duck_music_enabled"
    }
}
