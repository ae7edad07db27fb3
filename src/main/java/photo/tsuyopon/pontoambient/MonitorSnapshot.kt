/*
 * Immutable snapshot of monitor status, signal levels in dB, output and input devices, input
 * source mode and any error. Its defaults describe an idle, silent monitor at -80 dB with no
 * trigger.
 */
package photo.tsuyopon.pontoambient

data class MonitorSnapshot(
    val state: MonitorState = MonitorState.IDLE,
    val rmsDb: Float = -80f,
    val peakDb: Float = -80f,
    val isOutputting: Boolean = false,
    val triggerReason: TriggerReason? = null,
    val isConversationLive: Boolean = false,
    val isDuckingMusic: Boolean = false,
    val outputDeviceName: String? = null,
    val inputDeviceName: String? = null,
    val inputSourceMode: InputSourceMode = InputSourceMode.VOICE_RECOGNITION,
    val errorMessage: String? = null
) {
    /**
     * True while the state is STARTING or MONITORING, so a start in progress already counts; IDLE
     * and FAILED give false.
     */
    val isMonitoring: Boolean
        get() = state == MonitorState.STARTING || state == MonitorState.MONITORING
}
