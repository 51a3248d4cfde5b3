/*
 * Exchanges provisioning data through files in the app's external "provision" directory. It
 * publishes this device's 64-byte identity key and a readable device name, then detects a
 * bundle.bin placed beside them and reads it under a size cap. It records the outcome either by
 * writing bundle.applied and deleting the bundle, or by renaming the bundle to bundle.rejected and
 * writing bundle.error.txt. Every written file goes through writeAtomic, so its final name appears
 * only once its content is complete. The expected call order is pendingBundle, then readBundle,
 * then markApplied or markRejected with the same File. Only readBundle lets an IOException escape;
 * the other calls log their failures.
 */
package com.quabevel.rptt

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets

/** File layout of the provisioning bundle handoff.
 *
 * State machine mirrored by these file names:
 *   none → identity.pub (+ identity.txt) → bundle.bin → bundle.applied
 *                                                     ↘ bundle.rejected + bundle.error.txt
 */
object Provisioning {
    private const val TAG = "Provisioning"
    /**
     * Passed to getExternalFilesDir, so all handoff files live in this app's own directory on
     * external storage.
     */
    private const val DIR_NAME = "provision"

    /** Ceiling on the bundle.bin size read back. */
    private const val MAX_BUNDLE_BYTES = 256 * 1024L

    /** The provisioning directory, or null when external storage is unavailable
     *  or the directory cannot be created. */
    private fun dir(context: Context): File? {
        // getExternalFilesDir returns null when shared storage is not available. In that case
        // every caller treats provisioning as absent.
        val d = context.getExternalFilesDir(DIR_NAME) ?: return null
        // The directory is created only if it is missing. A failed mkdirs yields null rather than
        // a path that cannot be used.
        if (!d.exists() && !d.mkdirs()) return null
        return d
    }

    /** Write a file via a temp file and a rename. Throws IOException on failure. */
    @Throws(IOException::class)
    private fun writeAtomic(target: File, bytes: ByteArray) {
        // The temp file sits in the same directory as the target, so the rename never crosses
        // filesystems.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeBytes(bytes)
        // The old target is removed first, because File.renameTo can fail when the destination
        // already exists.
        if (target.exists()) target.delete()
        // If the rename fails, the temp file is removed and the method throws, so the caller's
        // catch block logs the failure.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("cannot write ${target.name}")
        }
    }

    /** Write identity.pub (raw 64 bytes) + identity.txt (device name). No-op for a
     *  key of any other length or when the directory is unavailable. */
    fun writeIdentity(context: Context, identityPublic: ByteArray) {
        try {
            // Any key length other than 64 writes nothing. For example, a 65-byte key returns
            // immediately.
            if (identityPublic.size != 64) return
            val d = dir(context) ?: return
            writeAtomic(File(d, "identity.pub"), identityPublic)
            // Manufacturer and model, for humans only.
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            // Written after identity.pub. If this write fails, identity.pub stays in place without
            // its identity.txt.
            writeAtomic(File(d, "identity.txt"), (deviceName + "\n").toByteArray(StandardCharsets.UTF_8))
        } catch (e: Exception) {
            // Errors are only logged, so the caller cannot tell whether the identity files exist.
            Log.w(TAG, "cannot write identity: ${e.message}")
        }
    }

    /** The pending bundle file, or null when no bundle awaits. */
    fun pendingBundle(context: Context): File? {
        val d = dir(context) ?: return null
        val f = File(d, "bundle.bin")
        // isFile rejects a directory that happens to be named bundle.bin.
        return if (f.isFile) f else null
    }

    /** Read the bundle bytes. Returns null when the file is oversized. */
    @Throws(IOException::class)
    fun readBundle(file: File): ByteArray? {
        // The cap is 256 × 1024 = 262144 bytes. A file of exactly 262144 bytes is read, while one
        // of 262145 bytes returns null without being read.
        if (file.length() > MAX_BUNDLE_BYTES) return null
        return file.readBytes()
    }

    /** Record a successful apply: write bundle.applied (kit name, radio device and
     *  time) and delete bundle.bin. */
    fun markApplied(file: File, kitName: String, deviceName: String) {
        // Without a parent directory, nothing is recorded and bundle.bin is left in place.
        val d = file.parentFile ?: return
        // The time field is epoch milliseconds from System.currentTimeMillis.
        val receipt = "applied\nkit: $kitName\nradio: $deviceName\ntime: ${System.currentTimeMillis()}\n"
        try {
            // A failed receipt write is logged, and the bundle is still deleted afterwards.
            writeAtomic(File(d, "bundle.applied"), receipt.toByteArray(StandardCharsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "cannot write the receipt: ${e.message}")
        }
        // Deleting the bundle makes pendingBundle return null afterwards, so the same bundle is
        // not applied again.
        if (file.exists() && !file.delete()) Log.w(TAG, "cannot delete the applied bundle")
    }

    /** Record a rejection: move bundle.bin → bundle.rejected and write the reason
     *  to bundle.error.txt. */
    fun markRejected(file: File, reason: String) {
        try {
            val d = file.parentFile ?: return
            val rejected = File(d, "bundle.rejected")
            // Any earlier rejected bundle is removed so that the rename can take its name.
            if (rejected.exists()) rejected.delete()
            // The rename result is ignored, so bundle.error.txt is written even if bundle.bin
            // stays where it was.
            file.renameTo(rejected)
            writeAtomic(File(d, "bundle.error.txt"), (reason + "\n").toByteArray(StandardCharsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "cannot mark the bundle rejected: ${e.message}")
        }
    }
}
