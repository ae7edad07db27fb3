package photo.tsuyopon.pontoambient

import android.Manifest
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeadphonesAudioTrack::class])
class MonitorServiceTest {
    private lateinit var host: ServiceHost

    @After
    fun tearDown() = host.destroy()

    private fun awaitPlayed(count: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        while (HeadphonesAudioTrack.playedCount < count && System.currentTimeMillis() < deadline) Thread.sleep(2)
    }

    private fun loudness(from: Int, to: Int) =
        (from until to).maxOf { abs(HeadphonesAudioTrack.played[it].toInt()) }

    private fun assertFailed(message: Int) {
        val failed = host.await("failed") { it.state == MonitorState.FAILED }
        assertEquals(host.app.getString(message), failed.errorMessage)
        assertTrue(shadowOf(host.service).isForegroundStopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock()?.isHeld ?: false)
    }

    @Test
    fun startRunsInTheForegroundWithTheRouteNamed() {
        host = ServiceHost(ScriptedMicrophone(noise(1f, 0.01f)))
        host.start()

        host.await("starting") { it.state == MonitorState.STARTING }
        val monitoring = host.await("monitoring") { it.state == MonitorState.MONITORING }
        assertEquals(InputSourceMode.VOICE_PERFORMANCE, monitoring.inputSourceMode)
        assertEquals(host.headphonesDevice.productName.toString(), monitoring.outputDeviceName)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals(host.app.getString(R.string.notification_stop), notification.actions[0].title)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun voiceIsHeardFromItsStartAndTheGateClosesAfterTheHold() {
        host = ServiceHost(ScriptedMicrophone(noise(1f, 0.01f), voice(0.5f), noise(4f, 0.01f)))
        host.start()

        assertEquals(TriggerReason.VOICE, host.await("open") { it.isOutputting }.triggerReason)
        host.await("closed") { it.state == MonitorState.MONITORING && !it.isOutputting && it.triggerReason == null }
        awaitPlayed(samples(5.5f))
        // Nothing passes before the voice; its first 100 ms arrive 0.4 s late, through the pre-roll.
        assertEquals(0, loudness(0, samples(1f)))
        val heard = samples(1.4f)
        assertTrue(loudness(heard, heard + samples(0.1f)) > 500)
        // The last detection lies in the voice (1.0 to 1.5 s), so the 2 s hold ends between 3.0 and
        // 3.5 s, plus the closing ramp.
        val lastSound = (0 until samples(5.5f)).last { HeadphonesAudioTrack.played[it].toInt() != 0 }
        assertTrue("last sound at $lastSound", lastSound in samples(3.2f)..samples(3.7f))
    }

    @Test
    fun aLoudBurstOpensThePassThroughAndAQuietOneDoesNot() {
        host = ServiceHost(
            ScriptedMicrophone(noise(0.5f, 0.01f), noise(0.2f, 0.05f), noise(1f, 0.01f), noise(0.2f, 0.8f), noise(1f, 0.01f))
        )
        host.start()

        assertEquals(TriggerReason.LOUD_SOUND, host.await("loud") { it.isOutputting }.triggerReason)
        awaitPlayed(samples(2.9f))
        // The gate stays shut through the quiet burst (0.5 to 0.7 s) until the loud one at 1.7 s.
        assertEquals(0, loudness(0, samples(1.7f)))
    }

    @Test
    fun conversationGoesLiveAtAPauseAndResetsWhenTheGateCloses() {
        host = ServiceHost(ScriptedMicrophone(noise(0.5f, 0.01f), voice(1f), noise(2f, 0.01f)))
        host.start()

        val live = host.await("live") { it.isConversationLive }
        assertTrue(live.isOutputting)
        assertEquals(TriggerReason.VOICE, live.triggerReason)
        host.await("closed") { !it.isOutputting && !it.isConversationLive && it.state == MonitorState.MONITORING }
    }

    @Test
    fun musicIsDuckedWhileThePassThroughIsOpen() {
        host = ServiceHost(ScriptedMicrophone(noise(0.5f, 0.01f), voice(0.5f), noise(1f, 0.01f)))
        host.start()

        assertTrue(host.await("open") { it.isOutputting }.isDuckingMusic)
        val request = shadowOf(host.audioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint)
        host.await("closed") { !it.isOutputting && !it.isDuckingMusic && it.state == MonitorState.MONITORING }
        assertSame(request.audioFocusRequest, shadowOf(host.audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun noDuckingWhenItIsOff() {
        host = ServiceHost(ScriptedMicrophone(noise(0.5f, 0.01f), voice(0.5f)))
        host.start(MonitorConfig(duckMusicEnabled = false))

        assertFalse(host.await("open") { it.isOutputting }.isDuckingMusic)
        assertNull(shadowOf(host.audioManager).lastAudioFocusRequest)
    }

    @Test
    fun testOutputOpensThePassThrough() {
        host = ServiceHost(ScriptedMicrophone(noise(0.1f, 0.01f)))
        host.start()
        host.await("monitoring") { it.state == MonitorState.MONITORING }

        host.binder.testOutput()
        host.await("test") { it.isOutputting && it.triggerReason == TriggerReason.MANUAL_TEST }
    }

    @Test
    fun stopFromTheAppAndFromTheNotificationEndsMonitoring() {
        host = ServiceHost(ScriptedMicrophone(noise(0.1f, 0.01f)))
        host.start()
        host.await("monitoring") { it.state == MonitorState.MONITORING }
        host.binder.stopMonitoring()
        host.await("idle") { it.state == MonitorState.IDLE }
        assertTrue(shadowOf(host.service).notificationShouldRemoved)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        host.start()
        host.await("monitoring again") { it.state == MonitorState.MONITORING }
        val stopAction = shadowOf(host.service).lastForegroundNotification.actions[0].actionIntent
        host.service.onStartCommand(shadowOf(stopAction).savedIntent, 0, 2)
        host.await("idle again") { it.state == MonitorState.IDLE }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun withoutHeadphonesNothingIsOpened() {
        host = ServiceHost(ScriptedMicrophone(noise(0.1f, 0.01f)), headphones = false)
        host.start()
        assertFailed(R.string.error_no_safe_output)
    }

    @Test
    fun removingTheHeadphonesStopsMonitoring() {
        host = ServiceHost(ScriptedMicrophone(noise(0.1f, 0.01f)))
        host.start()
        host.await("monitoring") { it.state == MonitorState.MONITORING }

        shadowOf(host.audioManager).removeOutputDevice(host.headphonesDevice, true)
        assertFailed(R.string.error_route_changed)
    }

    @Test
    fun aReadErrorStopsMonitoring() {
        host = ServiceHost(ScriptedMicrophone(noise(0.2f, 0.01f), failAtEnd = true))
        host.start()
        assertFailed(R.string.error_audio_runtime)
    }

    @Test
    fun withoutTheMicrophonePermissionTheServiceRefusesToStart() {
        host = ServiceHost(ScriptedMicrophone(noise(0.1f, 0.01f)))
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        host.start()

        val failed = host.await("failed") { it.state == MonitorState.FAILED }
        assertEquals(host.app.getString(R.string.permission_denied), failed.errorMessage)
        assertNull(shadowOf(host.service).lastForegroundNotification)
    }
}
