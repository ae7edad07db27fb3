package photo.tsuyopon.pontoambient

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

const val RATE = 48000

fun samples(seconds: Float) = (RATE * seconds).toInt()

/** A voiced sound: 200 Hz and its first harmonics, like a sung vowel, at about -30 dBFS rms. */
fun voice(seconds: Float) = ShortArray(samples(seconds)) { i ->
    var value = 0.0
    for (harmonic in 1..6) value += sin(2 * PI * 200 * harmonic * i / RATE) / harmonic
    (value * 1000).toInt().toShort()
}

/** Uniform noise; 0.01 of full scale is a quiet room (about -45 dBFS). */
fun noise(seconds: Float, amplitude: Float): ShortArray {
    val random = Random(7)
    return ShortArray(samples(seconds)) { ((random.nextFloat() * 2 - 1) * amplitude * 32767).toInt().toShort() }
}

/** Feeds the shadow microphone: the given sound, then silence, or read errors once it is used up. */
class ScriptedMicrophone(vararg parts: ShortArray, private val failAtEnd: Boolean = false) :
    ShadowAudioRecord.AudioRecordSource {
    private val script = parts.reduce { all, part -> all + part }

    @Volatile
    var position = 0

    val length get() = script.size

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        if (position >= script.size) {
            if (failAtEnd) return AudioRecord.ERROR_INVALID_OPERATION
            audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
            return sizeInShorts
        }
        val count = minOf(sizeInShorts, script.size - position)
        script.copyInto(audioData, offsetInShorts, position, position + count)
        position += count
        return count
    }
}

/** Keeps the first 20 s that the app plays, as the headphones would hear it. */
@Implements(AudioTrack::class)
class HeadphonesAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        synchronized(played) {
            val count = minOf(sizeInShorts, played.size - playedCount)
            audioData.copyInto(played, playedCount, offsetInShorts, offsetInShorts + count)
            playedCount += count
        }
        return sizeInShorts
    }

    companion object {
        val played = ShortArray(samples(20f))
        var playedCount = 0
    }
}

/** MonitorService, bound and started as MainActivity and the system do, with headphones plugged in. */
class ServiceHost(microphone: ScriptedMicrophone, headphones: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    val audioManager: AudioManager = app.getSystemService(AudioManager::class.java)
    val headphonesDevice: AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    val controller = Robolectric.buildService(MonitorService::class.java)
    val snapshots = CopyOnWriteArrayList<MonitorSnapshot>()
    private var seen = 0

    init {
        ShadowAudioRecord.setSourceProvider { microphone }
        synchronized(HeadphonesAudioTrack.played) { HeadphonesAudioTrack.playedCount = 0 }
        if (headphones) shadowOf(audioManager).addOutputDevice(headphonesDevice, false)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller.create()
    }

    val service: MonitorService get() = controller.get()

    val binder = (service.onBind(Intent(app, MonitorService::class.java)) as MonitorService.LocalBinder)
        .also { it.registerListener { snapshot -> snapshots += snapshot } }

    fun start(config: MonitorConfig = MonitorConfig(holdDurationSeconds = 2f)) {
        binder.updateConfig(config)
        service.onStartCommand(Intent(MonitorService.ACTION_START), 0, 1)
    }

    /** Waits for a snapshot after the last one awaited that matches, running the main looper. */
    fun await(what: String, matches: (MonitorSnapshot) -> Boolean): MonitorSnapshot {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val index = (seen until snapshots.size).firstOrNull { matches(snapshots[it]) }
            if (index != null) {
                seen = index + 1
                return snapshots[index]
            }
            Thread.sleep(2)
        }
        throw AssertionError("no snapshot: $what; last ${snapshots.lastOrNull()}")
    }

    fun destroy() {
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
