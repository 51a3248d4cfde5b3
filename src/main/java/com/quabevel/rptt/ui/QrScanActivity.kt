/*
 * Runs a full-screen camera scanner that reads QR codes from the preview and forwards the app's
 * join, enroll or checkpoint codes to MainActivity. The camera opens only after two conditions
 * hold: the preview surface exists and camera permission is granted. So onResume, surfaceCreated
 * and the permission result each try startCamera, and onPause or surfaceDestroyed close it. Each
 * preview frame passes through onFrame to a single decoder thread, and any decoded text is posted
 * back to the main thread for onScanned. Two atomic flags, handled and busy, gate this path so
 * that at most one decode runs at a time and nothing is acted on after a code has been accepted.
 */
package com.quabevel.rptt.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.quabevel.rptt.MainActivity
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * QR scanner for the app's codes:
 *  - a `rptt://join` or `rptt://enroll` link,
 *  - an `airptt-cp:` checkpoint.
 * Both are handed to MainActivity.
 *
 * It uses the legacy android.hardware.Camera API. The preview is cover-cropped to fill the screen,
 * and each accepted preview frame is copied and decoded with ZXing core on a background thread,
 * restricted to QR codes with DecodeHintType.TRY_HARDER.
 */
class QrScanActivity : Activity(), SurfaceHolder.Callback {

    private lateinit var surface: SurfaceView
    private lateinit var holderView: PreviewLayout
    private lateinit var hint: TextView
    private lateinit var torchBtn: TextView
    private var camera: Camera? = null
    private var torchOn = false
    private var surfaceReady = false
    private val handled = AtomicBoolean(false)      // a decoded code has been accepted; stop listening
    private val busy = AtomicBoolean(false)         // a decode is in flight; drop new frames until done
    /**
     * Having only one worker means decodes never overlap, and the shared reader below is only
     * touched from this thread; onDestroy shuts it down.
     */
    private val decoder = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The hints narrow ZXing to QR codes only and ask it to spend more effort per frame instead of
     * returning quickly.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true
            )
        )
    }
    /**
     * Ensures the system permission dialog is shown at most once per activity instance; a later
     * onResume without the grant shows the warning hint instead of asking again.
     */
    private var permissionAsked = false

    /**
     * Restores the normal prompt in the normal colour after a warning; posted with a delay from
     * onScanned and cancelled in onPause.
     */
    private val resetHint = Runnable { setHint(PROMPT, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.init(this)
        // Keeps the display awake while the user is aiming, since no touch input is expected
        // during scanning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(buildUi())
    }

    private fun buildUi(): View {
        val ctx = this
        val root = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }

        // Preview, cover-cropped by PreviewLayout.
        holderView = PreviewLayout(ctx).apply {
            // The activity is the surface callback, so surfaceCreated and surfaceDestroyed drive
            // when the camera may be opened and must be closed.
            surface = SurfaceView(ctx).apply { holder.addCallback(this@QrScanActivity) }
            addView(surface, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        root.addView(holderView, fl(MATCH, MATCH))

        // Dimmed overlay with a square cut-out to aim at.
        root.addView(FrameView(ctx), fl(MATCH, MATCH))

        hint = tv(ctx, PROMPT, 18f, Theme.text).apply {
            gravity = Gravity.CENTER
            setPadding(ctx.dp(24), ctx.dp(14), ctx.dp(24), ctx.dp(14))
            val lp = fl(MATCH, WRAP).apply { gravity = Gravity.TOP; topMargin = ctx.dp(48) }
            root.addView(this, lp)
        }

        val controls = linear(ctx, false).apply {
            gravity = Gravity.CENTER
            setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(24))
        }
        torchBtn = button(ctx, "Flashlight off", BtnStyle.OUTLINE) { toggleTorch() }.also {
            it.visibility = View.GONE // only shown once the camera reports a torch mode
            controls.addView(it, lpw(ctx.dp(56)).m(0, 0, ctx.dp(6), 0))
        }
        controls.addView(
            button(ctx, "Cancel", BtnStyle.OUTLINE) { finish() },
            lpw(ctx.dp(56)).m(ctx.dp(6), 0, 0, 0)
        )
        root.addView(controls, fl(MATCH, WRAP).apply { gravity = Gravity.BOTTOM })

        return root
    }

    override fun onResume() {
        super.onResume()
        // Devices without any camera never request permission or reach startCamera; the activity
        // only shows a warning.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setHint("This device has no camera. Paste the link instead.", true)
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionAsked) {
                permissionAsked = true
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            } else {
                setHint(NO_PERMISSION, true)
            }
            return
        }
        startCamera()
    }

    override fun onPause() {
        stopCamera()
        // Drops a pending resetHint so it does not fire while the activity is paused.
        main.removeCallbacks(resetHint)
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow stops the decoder thread; if a late frame arrives, execute throws, and
        // onFrame's catch clears busy.
        decoder.shutdownNow()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults, as when the request is cancelled, is handled the same way as
            // a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera()
            else setHint(NO_PERMISSION, true)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startCamera()
    }

    /**
     * Orientation and aspect are fixed when the camera starts, so size changes need no handling
     * here.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        stopCamera()
    }

    @Suppress("DEPRECATION")
    private fun startCamera() {
        // Returns without doing anything if a camera is already open or the surface is not ready
        // yet; the call that arrives later then opens it.
        if (camera != null || !surfaceReady) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        var cam: Camera? = null
        try {
            val id = backCameraId()
            cam = Camera.open(id)
            val info = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
            // Converts the display rotation constant into degrees for the orientation formula
            // below.
            val rot = when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // For example, a back camera with orientation 90 on an unrotated display gives (90 - 0
            // + 360) % 360 = 90. A front camera with orientation 270 gives (360 - 270) % 360 = 90,
            // which also cancels its mirroring.
            val degrees = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (360 - (info.orientation + rot) % 360) % 360
            } else {
                (info.orientation - rot + 360) % 360
            }
            cam.setDisplayOrientation(degrees)

            val params = cam.parameters
            val preview = pickPreviewSize(params.supportedPreviewSizes)
            params.setPreviewSize(preview.width, preview.height)
            params.previewFormat = ImageFormat.NV21
            // Continuous focus is used only when the camera lists it; otherwise the camera's
            // default focus mode stays.
            if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            val hasTorch = params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true
            // All parameter changes are applied here in one call; the torch check above only reads
            // support and does not turn it on.
            cam.parameters = params

            // After rotation the preview is portrait; swap the ratio so it cover-crops right.
            val swapped = degrees == 90 || degrees == 270
            // For example, a 1280x720 preview shown at 90 degrees makes the layout use a 720:1280
            // ratio.
            holderView.setAspect(if (swapped) preview.height else preview.width,
                if (swapped) preview.width else preview.height)

            // The surface must be attached before startPreview; startCamera only reaches this
            // point once surfaceReady is true.
            cam.setPreviewDisplay(surface.holder)
            val w = preview.width
            val h = preview.height
            // Width and height are captured once per open, so every frame is decoded with the size
            // that was actually configured.
            cam.setPreviewCallback { data, _ -> onFrame(data!!, w, h) }
            cam.startPreview()
            camera = cam
            // A camera that opens after a refusal or a failed try brings the normal prompt back.
            setHint(PROMPT, false)
            // The torch flag and the button label are reset together so that they agree for the
            // newly opened camera.
            torchOn = false
            torchBtn.text = "Flashlight off"
            torchBtn.visibility = if (hasTorch) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            // If any step fails, a partly opened camera is released and camera stays null, so a
            // later call can retry.
            try { cam?.release() } catch (_: Exception) {}
            camera = null
            setHint("Cannot open the camera. Paste the link instead.", true)
        }
    }

    private fun stopCamera() {
        val cam = camera ?: return
        // Clearing camera before release makes a second call, such as onPause followed by
        // surfaceDestroyed, return at once.
        camera = null
        try {
            cam.setPreviewCallback(null)
            cam.stopPreview()
        } catch (_: Exception) {}
        try { cam.release() } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun backCameraId(): Int {
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i
        }
        // Falls back to camera 0 when no camera reports facing back.
        return 0
    }

    // Prefers the size closest to 16:9 within the pixel budget, then the largest within it,
    // then the smallest available.
    private fun pickPreviewSize(sizes: List<Camera.Size>): Camera.Size {
        val budget = 1_500_000
        // A size qualifies in the first pass only if its pixel count is between 600,000 and
        // 1,500,000. For example, 1280x720 has 921,600 pixels and a ratio error of |1280*9 -
        // 720*16| = 0, so it wins. 1920x1080 is over the budget. 640x480 is below the range and
        // can only be chosen by the later fallbacks.
        return sizes.filter { it.width * it.height in 600_000..budget }
            .minByOrNull { abs(it.width * 9 - it.height * 16) }
            ?: sizes.filter { it.width * it.height <= budget }.maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }!!
    }

    @Suppress("DEPRECATION")
    private fun toggleTorch() {
        // Does nothing when no camera is open.
        val cam = camera ?: return
        try {
            val p = cam.parameters
            torchOn = !torchOn
            p.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            cam.parameters = p
        } catch (_: Exception) {
            // If the camera rejects the change, the flag reverts to off so the label does not
            // claim a torch that failed.
            torchOn = false
        }
        torchBtn.text = if (torchOn) "Flashlight on" else "Flashlight off"
    }

    private fun onFrame(data: ByteArray, w: Int, h: Int) {
        // compareAndSet lets exactly one frame claim the decoder; frames that arrive while it is
        // busy are dropped, not queued.
        if (handled.get() || !busy.compareAndSet(false, true)) return
        // The decoder thread works on its own copy, separate from the array handed to the
        // callback.
        val copy = data.copyOf()
        try {
            decoder.execute {
                try {
                    decode(copy, w, h)?.let { text -> main.post { onScanned(text) } }
                } finally {
                    // busy is cleared in finally, so a failed or empty decode still lets the next
                    // frame through.
                    busy.set(false)
                }
            }
        } catch (_: Exception) {
            busy.set(false)
        }
    }

    private fun decode(yuv: ByteArray, w: Int, h: Int): String? = try {
        // Only the first w*h bytes of an NV21 frame, the luminance plane, are read; the whole
        // frame is the crop, and no horizontal flip is applied.
        val source = PlanarYUVLuminanceSource(yuv, w, h, 0, 0, w, h, false)
        // When no QR code is found, ZXing throws, and the catch turns that into null.
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: Exception) {
        null
    } finally {
        // Resets the reader after every attempt so that state from decodeWithState is not carried
        // into the next frame.
        reader.reset()
    }

    private fun onScanned(text: String) {
        // Decodes that finish after a code was accepted may still have queued posts on the main
        // thread; this check makes them do nothing.
        if (handled.get()) return
        val trimmed = text.trim()

        // Hand a checkpoint payload to MainActivity along with this process's nonce.
        if (trimmed.startsWith(CHECKPOINT_PREFIX)) {
            handled.set(true)
            val handoff = Intent(this, MainActivity::class.java).apply {
                putExtra(EXTRA_CHECKPOINT, trimmed)
                putExtra(EXTRA_NONCE, NONCE)
                // SINGLE_TOP delivers the intent to a MainActivity already on top instead of
                // stacking a new copy.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(handoff)
            finish()
            return
        }

        // Anything that is neither a checkpoint nor a join or enroll link leaves handled false, so
        // scanning continues.
        if (isAirPttLink(trimmed)) {
            handled.set(true)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)).apply {
                setClass(this@QrScanActivity, MainActivity::class.java) // explicit, so only MainActivity handles it
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
            finish()
        } else {
            setHint("This isn't an AIR PTT code", true)
            // Removing the pending reset before posting again restarts the 2.5 second timer on
            // each misread, so the warning stays up while wrong codes keep being seen.
            main.removeCallbacks(resetHint)
            main.postDelayed(resetHint, 2500) // keep scanning; just remind them what we expect
        }
    }

    private fun setHint(msg: String, warn: Boolean) {
        hint.text = msg
        // A warning uses the red text colour; the normal prompt uses the theme text colour.
        hint.setTextColor(if (warn) Theme.redText else Theme.text)
    }

    /** Shows the camera at its own aspect ratio, cover-cropped and centred, instead of stretching it. */
    private class PreviewLayout(ctx: Context) : FrameLayout(ctx) {
        private var aw = 3
        private var ah = 4 // 3:4 until the preview size is known
        /**
         * requestLayout makes the new ratio take effect through onMeasure and onLayout.
         */
        fun setAspect(w: Int, h: Int) { aw = w; ah = h; requestLayout() }
        /**
         * For example, a 1080x2400 view with aspect 720:1280 gives 1080*1280/720 = 1920, which is
         * less than 2400. The child becomes 2400*720/1280 = 1350 wide by 2400 high, so it
         * overflows sideways instead of leaving bars.
         */
        private fun childSize(vw: Int, vh: Int): IntArray =
            if (vw * ah / aw < vh) intArrayOf(vh * aw / ah, vh) else intArrayOf(vw, vw * ah / aw)

        /**
         * This view keeps its own measured size from super, and every child is forced to the
         * larger cover size.
         */
        override fun onMeasure(wSpec: Int, hSpec: Int) {
            super.onMeasure(wSpec, hSpec)
            val s = childSize(measuredWidth, measuredHeight)
            for (i in 0 until childCount) {
                getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(s[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(s[1], MeasureSpec.EXACTLY)
                )
            }
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val w = r - l
            val h = b - t
            val s = childSize(w, h)
            // The offsets can be negative, as in -135 for the 1350-wide child in a 1080-wide view,
            // which centres the child and lets both edges be clipped equally.
            val cl = (w - s[0]) / 2
            val ct = (h - s[1]) / 2
            for (i in 0 until childCount) getChildAt(i).layout(cl, ct, cl + s[0], ct + s[1])
        }
    }

    /** Dimmed surround with a clear square to aim at, plus corner ticks to mark it. */
    private class FrameView(ctx: Context) : View(ctx) {
        /**
         * A translucent black whose alpha byte lets part of the preview show through outside the
         * square.
         */
        private val dim = Paint().apply { color = 0x99000000.toInt() }
        private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Theme.red
            style = Paint.Style.STROKE
            strokeWidth = ctx.dpf(5f)
            strokeCap = Paint.Cap.SQUARE
        }
        private val hair = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x66FFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = ctx.dpf(1f)
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val hgt = height.toFloat()
            // The square's side is 72% of the shorter view edge, so a 1080-wide view gives a side
            // of about 777.6 px. The square is raised 16 dp above centre.
            val side = minOf(w, hgt) * 0.72f
            val rect = RectF((w - side) / 2, (hgt - side) / 2 - context.dpf(16f), (w + side) / 2, (hgt + side) / 2 - context.dpf(16f))

            // Dim everything outside the square: fill the view, then punch the square out.
            val hole = android.graphics.Path().apply {
                // With even-odd filling, the square is covered twice and so stays unfilled,
                // leaving a clear window in the dim layer.
                fillType = android.graphics.Path.FillType.EVEN_ODD
                addRect(0f, 0f, w, hgt, android.graphics.Path.Direction.CW)
                addRect(rect, android.graphics.Path.Direction.CW)
            }
            c.drawPath(hole, dim)

            c.drawRect(rect, hair)
            // Each corner tick is 14% of the side, about 109 px for a 777.6 px square, and is
            // drawn as two strokes meeting at the corner.
            val t = side * 0.14f
            val ticks = android.graphics.Path().apply {
                moveTo(rect.left, rect.top + t); lineTo(rect.left, rect.top); lineTo(rect.left + t, rect.top)
                moveTo(rect.right - t, rect.top); lineTo(rect.right, rect.top); lineTo(rect.right, rect.top + t)
                moveTo(rect.right, rect.bottom - t); lineTo(rect.right, rect.bottom); lineTo(rect.right - t, rect.bottom)
                moveTo(rect.left + t, rect.bottom); lineTo(rect.left, rect.bottom); lineTo(rect.left, rect.bottom - t)
            }
            c.drawPath(ticks, corner)
        }
    }

    companion object {
        /**
         * The request code passed to requestPermissions and checked in onRequestPermissionsResult.
         */
        private const val REQ_CAMERA = 77
        private const val PROMPT = "Point at the QR code"
        private const val NO_PERMISSION = "Camera access is off. Allow it in Settings, or paste the link instead."

        /** Whether [s] is a join or enroll deep link. */
        fun isAirPttLink(s: String): Boolean =
            s.startsWith("rptt://join") || s.startsWith("rptt://enroll")

        /**
         * Starts the scanner from any context; the result leaves through MainActivity intents, not
         * an activity result.
         */
        fun launch(ctx: Context) = ctx.startActivity(Intent(ctx, QrScanActivity::class.java))

        /** Per-process nonce sent with a checkpoint handed to MainActivity. */
        val NONCE: String = java.util.UUID.randomUUID().toString()

        /** Extra carrying the scanned checkpoint payload for MainActivity. */
        const val EXTRA_CHECKPOINT = "com.quabevel.rptt.CHECKPOINT"

        /** Nonce travelling with EXTRA_CHECKPOINT; see [NONCE]. */
        const val EXTRA_NONCE = "com.quabevel.rptt.CHECKPOINT_NONCE"

        /** Checkpoint QR payloads start with this prefix. */
        const val CHECKPOINT_PREFIX = "airptt-cp:"
    }
}
