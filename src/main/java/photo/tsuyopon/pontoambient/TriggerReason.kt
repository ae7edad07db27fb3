/*
 * Reasons an output can be triggered, including a manual test.
 */
package photo.tsuyopon.pontoambient

enum class TriggerReason {
    VOICE,
    LOUD_SOUND,
    MANUAL_TEST
}
