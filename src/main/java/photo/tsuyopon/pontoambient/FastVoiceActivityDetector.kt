/*
 * Decides whether PCM audio contains speech. process normalizes samples into an accumulator and
 * evaluates overlapping frames one hop apart. evaluate turns each frame into a speech candidate
 * using its level above an adaptive noise floor, the speech-band energy share, and periodicity or
 * zero-crossing rate, then votes over the last five frames. A trigger starts a 20-frame cooldown.
 * Accumulator, floor, votes and cooldown carry across calls until reset.
 */
package photo.tsuyopon.pontoambient

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class FastVoiceActivityDetector(private val sampleRate: Int = 48000) {
    /**
     * At 48000 Hz a frame is 960 samples (20 ms) and a hop is 480 (10 ms); the 160/80 minimums
     * apply only below 8000 Hz.
     */
    private val frameSize = maxOf(160, (sampleRate * 0.020).roundToInt())
    private val hopSize = maxOf(80, (sampleRate * 0.010).roundToInt())
    private val accumulator = FloatArray(frameSize * 3)
    private var accumulatorCount = 0
    private val recentCandidates = BooleanArray(5)
    private var candidateIndex = 0
    private var noiseFloorDb: Float? = null
    private var triggerCooldownFrames = 0

    fun reset() {
        accumulatorCount = 0
        recentCandidates.fill(false)
        candidateIndex = 0
        noiseFloorDb = null
        triggerCooldownFrames = 0
    }

    fun process(
        samples: ShortArray,
        count: Int,
        sensitivity: VoiceSensitivity,
        allowNoiseFloorUpdate: Boolean
    ): Boolean {
        var offset = 0
        var triggered = false
        val validCount = count.coerceIn(0, samples.size)
        while (offset < validCount) {
            val copyCount = minOf(accumulator.size - accumulatorCount, validCount - offset)
            for (i in 0 until copyCount) {
                accumulator[accumulatorCount + i] = samples[offset + i] / Short.MAX_VALUE.toFloat()
            }
            accumulatorCount += copyCount
            offset += copyCount

            // Evaluate overlapping frames, advancing by one hop each time.
            while (accumulatorCount >= frameSize) {
                val frameTriggered = evaluate(sensitivity, allowNoiseFloorUpdate)
                triggered = triggered || frameTriggered
                // Shifting by one hop keeps the newest frameSize − hopSize samples as the start of
                // the next frame, giving 50% overlap at the defaults.
                val remaining = accumulatorCount - hopSize
                if (remaining > 0) {
                    System.arraycopy(accumulator, hopSize, accumulator, 0, remaining)
                }
                accumulatorCount = maxOf(0, remaining)
            }
        }
        return triggered
    }

    private fun evaluate(sensitivity: VoiceSensitivity, allowNoiseFloorUpdate: Boolean): Boolean {
        var mean = 0f
        for (i in 0 until frameSize) mean += accumulator[i]
        mean /= frameSize

        var power = 0f
        var zeroCrossings = 0
        var previousNegative = false
        val centered = FloatArray(frameSize)
        for (i in 0 until frameSize) {
            val sample = accumulator[i] - mean
            centered[i] = sample
            power += sample * sample
            val negative = sample < 0f
            if (i > 0 && negative != previousNegative) zeroCrossings += 1
            previousNegative = negative
        }

        val rms = sqrt(power / frameSize)
        val rmsDb = decibels(rms)
        // The first evaluated frame seeds the floor at its own level, capped at −45 dB so a loud
        // start can't set a high floor.
        if (noiseFloorDb == null) noiseFloorDb = min(rmsDb, -45f)
        val noiseFloor = noiseFloorDb ?: -55f
        val signalToNoise = rmsDb - noiseFloor
        val zeroCrossingRate = zeroCrossings.toFloat() / (frameSize - 1)
        val speechBandRatio = approximateSpeechBandRatio(centered)
        val periodicity = normalizedVoicePeriodicity(centered)
        val profile = sensitivity.profile
        // At 48000 Hz the zero-crossing window 0.015..0.300 matches a pure tone of about 360 Hz to
        // 7200 Hz (rate × sampleRate / 2).
        val candidate = rmsDb > -65f &&
            signalToNoise >= profile.minimumSnr &&
            speechBandRatio >= profile.minimumBandRatio &&
            (periodicity >= profile.minimumPeriodicity ||
                zeroCrossingRate in 0.015f..0.300f)

        // The floor falls quickly and rises slowly, only on non-speech frames.
        if (allowNoiseFloorUpdate && !candidate) {
            // Example: with a floor of −50 dB, a −60 dB frame moves it to −51.5, while a −40 dB
            // frame moves it only to −49.95.
            val adaptation = if (rmsDb < noiseFloor) 0.150f else 0.005f
            noiseFloorDb = noiseFloor + adaptation * (rmsDb - noiseFloor)
        }

        recentCandidates[candidateIndex] = candidate
        candidateIndex = (candidateIndex + 1) % recentCandidates.size
        // The cooldown counts down once per frame, so 20 frames is 200 ms at a 10 ms hop.
        if (triggerCooldownFrames > 0) triggerCooldownFrames -= 1
        // Votes include the current frame, so requiredVotes is out of 5.
        val votes = recentCandidates.count { it }
        if (votes >= profile.requiredVotes && triggerCooldownFrames == 0) {
            triggerCooldownFrames = 20
            return true
        }
        return false
    }

    // Energy share of roughly 200 Hz..4 kHz within roughly 80 Hz..8 kHz.
    private fun approximateSpeechBandRatio(samples: FloatArray): Float {
        // Each low-pass is a one-pole smoother; subtracting two of them gives a band-pass, so
        // speech ≈ 200 Hz..4 kHz and broad ≈ 80 Hz..8 kHz.
        val lowCutoffA = onePoleCoefficient(80.0)
        val lowCutoffB = onePoleCoefficient(200.0)
        // The 0.42 and 0.45 factors keep the cutoffs below Nyquist at low rates, for example 3360
        // Hz and 3600 Hz at 8000 Hz.
        val highCutoffA = onePoleCoefficient(minOf(4_000.0, sampleRate * 0.42))
        val highCutoffB = onePoleCoefficient(minOf(8_000.0, sampleRate * 0.45))
        var lowA = 0f
        var lowB = 0f
        var highA = 0f
        var highB = 0f
        var speechPower = 0f
        var broadPower = 0f

        for (sample in samples) {
            lowA += (sample - lowA) * lowCutoffA
            lowB += (sample - lowB) * lowCutoffB
            highA += (sample - highA) * highCutoffA
            highB += (sample - highB) * highCutoffB
            val speech = highA - lowB
            val broad = highB - lowA
            speechPower += speech * speech
            broadPower += broad * broad
        }
        // Near-silent frames return 0, and the ratio is clipped to 1.
        return if (broadPower > 1e-12f) min(1f, speechPower / broadPower) else 0f
    }

    // Peak normalized autocorrelation over pitch lags of 70..400 Hz.
    private fun normalizedVoicePeriodicity(samples: FloatArray): Float {
        // Box-averages groups of samples down to about 12 kHz; at 48000 Hz that is groups of 4,
        // turning a 960-sample frame into 240 values.
        val decimation = maxOf(1, (sampleRate / 12_000.0).roundToInt())
        val reducedSize = (samples.size + decimation - 1) / decimation
        val reduced = FloatArray(reducedSize)
        var writeIndex = 0
        var read = 0
        while (read < samples.size) {
            var sum = 0f
            val end = minOf(samples.size, read + decimation)
            for (i in read until end) sum += samples[i]
            reduced[writeIndex++] = sum / (end - read)
            read = end
        }

        val reducedRate = sampleRate.toDouble() / decimation
        // At 48000 Hz the lags run from 12000/400 = 30 up to min(240/2, 171) = 120, so the
        // half-frame limit makes the lowest pitch found 100 Hz, not 70 Hz.
        val minimumLag = maxOf(1, (reducedRate / 400.0).toInt())
        val maximumLag = minOf(writeIndex / 2, (reducedRate / 70.0).toInt())
        if (maximumLag <= minimumLag) return 0f

        var best = 0f
        for (lag in minimumLag..maximumLag) {
            var cross = 0f
            var first = 0f
            var second = 0f
            for (i in lag until writeIndex) {
                val left = reduced[i]
                val right = reduced[i - lag]
                cross += left * right
                first += left * left
                second += right * right
            }
            val denominator = sqrt(first * second)
            // Each lag's normalized correlation lies in −1..1, and because best starts at 0,
            // negative correlation yields 0.
            if (denominator > 1e-12f) best = maxOf(best, cross / denominator)
        }
        return best
    }

    private fun onePoleCoefficient(cutoffHz: Double): Float =
        (1.0 - exp(-2.0 * Math.PI * cutoffHz / sampleRate)).toFloat()

    private fun decibels(amplitude: Float): Float {
        // An amplitude of 1e-4 is exactly −80 dB, so the result never goes below −80.
        if (amplitude <= 1e-4f) return -80f
        return maxOf(-80f, 20f * log10(amplitude))
    }
}
