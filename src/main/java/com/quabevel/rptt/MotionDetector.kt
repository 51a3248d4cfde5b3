/*
 * Turns accelerometer samples in m/s² into motion events added to a list the caller passes in.
 * onSample tests each sample's magnitude in g for free-fall and impact, then adds it to running
 * sums. When a block closes, closeBlock turns those sums into a still or moving decision and a
 * tilt update. State persists across calls, so samples must arrive in time order from one sensor,
 * and reset starts a fresh stream.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.FfiMotionEvent
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Contextual event detection — a *deterministic state machine*, not a score.
 *
 * One-second blocks of the acceleration magnitude tell STILL from MOVING by their
 * standard deviation, with hysteresis between the two thresholds. Free-fall and
 * impact are read from single samples. Tilt is read from the block's mean
 * acceleration vector, only while the phone is not moving.
 */
class MotionDetector {

    private var blockStartNs = 0L
    /**
     * n counts samples in the open block. The sums give the magnitude's mean and variance and the
     * mean raw vector, and they are cleared together.
     */
    private var n = 0
    private var sumG = 0.0
    private var sumG2 = 0.0
    private var sumX = 0.0
    private var sumY = 0.0
    private var sumZ = 0.0

    // free-fall: how long we have been inside the weak-gravity band
    private var freeFallStartNs = 0L
    /**
     * Keeps FREE_FALL to one event per fall, until the magnitude climbs above FREE_FALL_END_G.
     */
    private var freeFallSent = false
    private var lastImpactNs = 0L

    private var calmBlocks = 0
    private var still = false
    /**
     * Shared by both heartbeats, so a switch to moving less than 5 s after a STILL emission stays
     * silent until 5 s have passed.
     */
    private var lastEmitNs = 0L

    // tilt hysteresis on the angle between the y axis and gravity
    private var tilted = false
    private var tiltBlocks = 0
    private var uprightBlocks = 0

    fun onSample(x: Float, y: Float, z: Float, tNs: Long, out: MutableList<FfiMotionEvent>) {
        val mag = sqrt((x * x + y * y + z * z).toDouble()) / G

        // --- free-fall ---
        if (mag < FREE_FALL_G) {
            if (freeFallStartNs == 0L) freeFallStartNs = tNs
            if (!freeFallSent && tNs - freeFallStartNs >= FREE_FALL_NS) {
                freeFallSent = true
                out.add(FfiMotionEvent.FREE_FALL)
            }
        } else if (mag > FREE_FALL_END_G) {
            // Magnitudes from 0.30 to 0.60 g touch neither branch, so a short wobble in that band
            // does not restart the 80 ms timer.
            freeFallStartNs = 0L
            freeFallSent = false
        }

        // --- impact ---
        if (mag > IMPACT_G && tNs - lastImpactNs > IMPACT_GAP_NS) {
            // Spikes of 3 g at t and t + 0.2 s give only one IMPACT.
            lastImpactNs = tNs
            out.add(FfiMotionEvent.IMPACT)
        }

        // --- still / moving from per-second blocks ---
        if (n == 0) blockStartNs = tNs
        n++
        sumG += mag; sumG2 += mag * mag
        sumX += x; sumY += y; sumZ += z

        // A block needs both a full second and five samples, so a slow sensor stretches the block
        // instead of closing it early.
        if (tNs - blockStartNs >= BLOCK_NS && n >= MIN_BLOCK_SAMPLES) {
            closeBlock(tNs, out)
            n = 0; sumG = 0.0; sumG2 = 0.0; sumX = 0.0; sumY = 0.0; sumZ = 0.0
        }
    }

    private fun closeBlock(tNs: Long, out: MutableList<FfiMotionEvent>) {
        val mean = sumG / n
        val variance = (sumG2 / n) - mean * mean
        val std = if (variance > 0.0) sqrt(variance) else 0.0

        // still / moving, with hysteresis between the two thresholds
        val nowMoving = if (still) std > MOVING_STD_G else std >= CALM_STD_G
        // With a std of 0.08 g, a still phone stays still and a moving one stays moving.
        if (nowMoving) {
            calmBlocks = 0
            still = false
            if (tNs - lastEmitNs >= MOVING_HEARTBEAT_NS) {
                lastEmitNs = tNs
                out.add(FfiMotionEvent.MOVING)
            }
            return
        } else {
            // Two calm blocks in a row make the phone still. STILL is emitted at once and then
            // every 30 s, and the early return above means tilt is checked only on calm blocks.
            calmBlocks++
            if (calmBlocks >= 2 && (!still || tNs - lastEmitNs >= STILL_HEARTBEAT_NS)) {
                still = true
                lastEmitNs = tNs
                out.add(FfiMotionEvent.STILL)
            }
        }

        // tilt: cosine between the y axis and the block's mean acceleration
        val mx = sumX / n; val my = sumY / n; val mz = sumZ / n
        val mNorm = sqrt(mx * mx + my * my + mz * mz)
        if (mNorm > 0.5 * G) {
            // cosTilt is 1 with the y axis along gravity. Under 0.50 (over 60°) counts as tilted
            // and over 0.64 as upright, and values in between change neither counter, so a flip
            // needs two such blocks with no opposite one between them.
            val cosTilt = abs(my) / mNorm
            if (cosTilt < COS_TILT_ON) { tiltBlocks++; uprightBlocks = 0 }
            else if (cosTilt > COS_TILT_OFF) { uprightBlocks++; tiltBlocks = 0 }
            if (!tilted && tiltBlocks >= 2) { tilted = true; out.add(FfiMotionEvent.TILT_ON) }
            else if (tilted && uprightBlocks >= 2) { tilted = false; out.add(FfiMotionEvent.TILT_OFF) }
        }
    }

    fun reset() {
        blockStartNs = 0L
        n = 0; sumG = 0.0; sumG2 = 0.0; sumX = 0.0; sumY = 0.0; sumZ = 0.0
        freeFallStartNs = 0L; freeFallSent = false; lastImpactNs = 0L
        calmBlocks = 0; still = false; lastEmitNs = 0L
        tilted = false; tiltBlocks = 0; uprightBlocks = 0
    }

    companion object {
        private const val G = 9.80665
        private const val BLOCK_NS = 1_000_000_000L
        private const val MIN_BLOCK_SAMPLES = 5

        // A still phone must exceed MOVING_STD_G to count as moving; a moving one
        // must drop below CALM_STD_G to count as calm.
        private const val MOVING_STD_G = 0.10
        private const val CALM_STD_G = 0.06
        private const val MOVING_HEARTBEAT_NS = 5_000_000_000L
        private const val STILL_HEARTBEAT_NS = 30_000_000_000L

        private const val FREE_FALL_G = 0.30
        private const val FREE_FALL_END_G = 0.60
        private const val FREE_FALL_NS = 80_000_000L
        private const val IMPACT_G = 2.5
        private const val IMPACT_GAP_NS = 300_000_000L

        private const val COS_TILT_ON = 0.50
        private const val COS_TILT_OFF = 0.64
    }
}
