/*
 * Registers an accelerometer listener on the given Handler at a 40 ms period, passes each sample's
 * three axes and timestamp to the MotionDetector, and forwards every event the detector appends to
 * the shared list to the callback. setArmed switches between start and stop. running is true only
 * while a listener is registered, and noSensor records that the device offered no accelerometer at
 * the last start.
 */
package com.quabevel.rptt

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.util.Log
import uniffi.ptt_ffi.FfiMotionEvent

/**
 * Lone worker motion watch.
 *
 * Listens to the accelerometer, feeds every sample to the [MotionDetector] and
 * passes each motion event it reports to [emit]. What happens with an event is
 * decided by the caller; this class only watches the sensor and signals events.
 */
class LoneWorker(
    private val ctx: Context,
    private val handler: Handler,
    private val emit: (FfiMotionEvent) -> Unit,
) {
    companion object {
        private const val TAG = "LoneWorker"
        /** 25 Hz. */
        private const val SAMPLE_PERIOD_US = 40_000
    }

    private var listener: SensorEventListener? = null
    var noSensor: Boolean = false
        private set
    private val detector = MotionDetector()
    /**
     * Reused for every sample and cleared before each onSample call, so only that sample's events
     * reach emit.
     */
    private val events = ArrayList<FfiMotionEvent>()

    val running: Boolean get() = listener != null

    /** Start or stop the sensor. */
    fun setArmed(on: Boolean) {
        if (on) start() else stop()
    }

    private fun start() {
        // Already registered: a second start is a no-op and keeps the detector's state.
        if (listener != null) return
        // Without a SensorManager it returns without touching noSensor, and running stays false.
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accel == null) {
            // No accelerometer: man-down, tilt and no-movement cannot work.
            noSensor = true
            Log.w(TAG, "no accelerometer: man-down, tilt and no-movement cannot work")
            return
        }
        noSensor = false
        // Clears the detector's state so a new arming does not carry over anything from before the
        // last stop.
        detector.reset()
        val l = object : SensorEventListener {
            override fun onSensorChanged(ev: SensorEvent) {
                events.clear()
                detector.onSample(
                    ev.values[0], ev.values[1], ev.values[2], ev.timestamp, events,
                )
                for (e in events) emit(e)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        try {
            // The listener is stored only when registration succeeds, so running stays false if
            // registration is refused or throws.
            if (sm.registerListener(l, accel, SAMPLE_PERIOD_US, handler)) listener = l
        } catch (e: Exception) {
            Log.w(TAG, "accelerometer: ${e.message}")
        }
    }

    fun stop() {
        val l = listener ?: return
        // Cleared before unregistering, so running is false even if the unregister call throws.
        listener = null
        try {
            (ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
                ?.unregisterListener(l)
        } catch (e: Exception) {
            Log.w(TAG, "stop accelerometer: ${e.message}")
        }
    }
}
