/*
 * Turns 16-bit PCM input into output, one sample at a time. Each sample goes through a pre-roll
 * delay line (or straight through in live mode), then a one-pole high-pass filter, a ramped gate
 * gain, a leveler that only boosts, and a soft-knee limiter. All filter, gain and delay state
 * lasts across process calls, so consecutive buffers act as one continuous stream, and reset
 * clears it. Gate gain starts at 0, so output stays silent until setGate(open = true) ramps it up.
 * setGate and useLivePath take effect from the next processed sample.
 */
package photo.tsuyopon.pontoambient

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

class AudioSignalProcessor(
    sampleRate: Int = 48000,
    preRollSeconds: Float = 0.4f
) {
    /**
     * Ring buffer holding preRollSeconds of audio; at the defaults 48000 × 0.4 = 19200 samples.
     */
    private val delayLine = FloatArray((sampleRate * preRollSeconds).roundToInt())
    private var delayIndex = 0
    private var previousInput = 0f
    private var previousHighPass = 0f
    // One-pole high-pass with a 90 Hz corner.
    private val highPassAlpha = exp(-2.0 * Math.PI * 90.0 / sampleRate).toFloat()

    private var gateGain = 0f
    private var gateTarget = 0f
    private var rampSamplesRemaining = 0
    private var rampStep = 0f
    private var bypassDelay = false

    private var levelEnvelope = 0f
    private var levelerGain = 1f
    /**
     * exp(-1/(rate × τ)) is a per-sample smoothing factor with time constant τ: the envelope uses
     * 10 ms attack and 220 ms release, and the leveler gain uses 30 ms and 280 ms.
     */
    private val envelopeAttack = exp(-1.0 / (sampleRate * 0.010)).toFloat()
    private val envelopeRelease = exp(-1.0 / (sampleRate * 0.220)).toFloat()
    private val levelerAttack = exp(-1.0 / (sampleRate * 0.030)).toFloat()
    private val levelerRelease = exp(-1.0 / (sampleRate * 0.280)).toFloat()

    fun reset() {
        delayLine.fill(0f)
        delayIndex = 0
        previousInput = 0f
        previousHighPass = 0f
        gateGain = 0f
        gateTarget = 0f
        rampSamplesRemaining = 0
        rampStep = 0f
        bypassDelay = false
        levelEnvelope = 0f
        levelerGain = 1f
    }

    fun setGate(open: Boolean, rampMilliseconds: Int, sampleRate: Int = 48000) {
        gateTarget = if (open) 1f else 0f
        // This uses its own sampleRate argument, not the constructor's; 20 ms at 48000 gives 960
        // samples, and 0 ms still ramps over one sample.
        rampSamplesRemaining = max(1, sampleRate * rampMilliseconds / 1000)
        // The step is taken from the current gateGain, so reversing the gate mid-ramp continues
        // smoothly from wherever the gain is.
        rampStep = (gateTarget - gateGain) / rampSamplesRemaining
    }

    fun useLivePath(enabled: Boolean) {
        bypassDelay = enabled
    }

    fun process(
        input: ShortArray,
        count: Int,
        output: ShortArray,
        outputGain: Float,
        maximumOutput: Float
    ) {
        val frames = count.coerceAtMost(min(input.size, output.size))
        for (index in 0 until frames) {
            val rawSample = input[index] / Short.MAX_VALUE.toFloat()
            val delayedSample = delayLine[delayIndex]
            // The slot is read before it is overwritten, so delayedSample was written exactly
            // delayLine.size samples ago; writing continues even in live mode.
            delayLine[delayIndex] = rawSample
            delayIndex = (delayIndex + 1) % delayLine.size

            val signal = if (bypassDelay) rawSample else delayedSample
            // y[n] = a·(y[n−1] + x[n] − x[n−1]), applied to whichever path is selected.
            val highPassed = highPassAlpha * (previousHighPass + signal - previousInput)
            previousInput = signal
            previousHighPass = highPassed

            if (rampSamplesRemaining > 0) {
                gateGain += rampStep
                rampSamplesRemaining -= 1
                // Snapping to the target removes accumulated float error from repeated additions.
                if (rampSamplesRemaining == 0) gateGain = gateTarget
            }

            val beforeLeveler = highPassed * outputGain
            val envelopeCoefficient =
                if (abs(beforeLeveler) > levelEnvelope) envelopeAttack else envelopeRelease
            levelEnvelope = envelopeCoefficient * levelEnvelope +
                    (1f - envelopeCoefficient) * abs(beforeLeveler)
            val levelerTarget = minOf(
                MAX_LEVELER_TARGET,
                maximumOutput * 0.60f
            )
            // The leveler never attenuates and stays at 1 when outputGain < 1 or the envelope is
            // under 0.001. Example: maximumOutput 0.5 gives target min(0.126, 0.3) = 0.126, and
            // envelope 0.063 gives desired gain 2.0.
            val desiredLevelerGain = when {
                outputGain < 1f -> 1f
                levelEnvelope < MIN_LEVELER_ENVELOPE -> 1f
                else -> (levelerTarget / levelEnvelope).coerceIn(
                    1f,
                    MAX_LEVELER_GAIN
                )
            }
            // Gain falls with the faster 30 ms coefficient and recovers with the 280 ms one.
            val levelerCoefficient =
                if (desiredLevelerGain < levelerGain) levelerAttack else levelerRelease
            levelerGain = levelerCoefficient * levelerGain +
                    (1f - levelerCoefficient) * desiredLevelerGain

            val amplified = beforeLeveler * levelerGain * gateGain
            val limited = applySafetyLimiter(amplified, maximumOutput)
            val pcm = (limited * Short.MAX_VALUE).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            output[index] = pcm.toShort()
        }
        // Samples beyond the processed frames are zeroed so no stale audio remains in output.
        for (index in frames until output.size) output[index] = 0
    }

    // Soft knee above 82% of the ceiling, approaching the ceiling exponentially.
    private fun applySafetyLimiter(sample: Float, ceiling: Float): Float {
        // With ceiling 1 the knee is 0.82 and the range 0.18, so an input of 1.0 becomes 0.82 +
        // 0.18·(1 − e⁻¹) ≈ 0.934.
        val safeCeiling = ceiling.coerceIn(0.0001f, 1f)
        val magnitude = abs(sample)
        val knee = 0.82f * safeCeiling
        if (magnitude <= knee) return sample
        val range = safeCeiling - knee
        val compressed = knee + range * (1f - exp(-(magnitude - knee) / range))
        return sign(sample) * compressed.coerceAtMost(safeCeiling)
    }

    companion object {
        private const val MAX_LEVELER_TARGET = 0.126f
        private const val MAX_LEVELER_GAIN = 2.818f
        private const val MIN_LEVELER_ENVELOPE = 0.001f
    }
}
