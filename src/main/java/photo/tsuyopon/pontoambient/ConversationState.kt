/*
 * The three stages ConversationModeTracker moves through, in order.
 */
package photo.tsuyopon.pontoambient

enum class ConversationState {
    DELAYED,
    WAITING_FOR_SILENCE,
    LIVE
}
