/*
 * Moves a conversation from DELAYED to WAITING_FOR_SILENCE after two voice detections in a row
 * with the gate open, then to LIVE when enterLiveMode is called. Only reset returns it to DELAYED,
 * and registerVoiceDetection ignores calls while disabled.
 */
package photo.tsuyopon.pontoambient

class ConversationModeTracker {
    var state: ConversationState = ConversationState.DELAYED
        private set
    var consecutiveVoiceDetections: Int = 0
        private set

    fun registerVoiceDetection(gateWasOpen: Boolean, isEnabled: Boolean): Boolean {
        if (!isEnabled) return false
        // A detection made while the gate was closed restarts the count at 1, so it is counted but
        // never completes a pair.
        consecutiveVoiceDetections =
            if (gateWasOpen) consecutiveVoiceDetections + 1 else 1
        if (consecutiveVoiceDetections >= 2 &&
            state == ConversationState.DELAYED
        ) {
            state = ConversationState.WAITING_FOR_SILENCE
        }
        return state == ConversationState.WAITING_FOR_SILENCE
    }

    fun enterLiveMode(): Boolean {
        if (state != ConversationState.WAITING_FOR_SILENCE) return false
        state = ConversationState.LIVE
        return true
    }

    fun reset() {
        state = ConversationState.DELAYED
        consecutiveVoiceDetections = 0
    }
}
