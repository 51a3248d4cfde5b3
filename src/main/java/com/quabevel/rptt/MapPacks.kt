/*
 * Keeps offline map packs in filesDir/maps: each installed pack is a PMTiles file plus a sidecar
 * named after the pack's name with a .json suffix, holding Pack.toJson. fetchIndex reads the pack
 * list from the servers, and download writes into a .part file, renames it to the pack's file and
 * writes the sidecar last. local rebuilds the installed list from the sidecars, and prune and
 * remove delete both files. parse is used on server entries and on sidecars alike, so the same
 * name checks apply to data read back from disk.
 */
package com.quabevel.rptt

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Offline map packs: PMTiles files the servers offer under /maps/, downloaded into
 * filesDir/maps, each with a JSON sidecar describing it.
 */
class MapPacks(ctx: Context) {

    companion object {
        private const val TAG = "MapPacks"
        /** Pack file names become file names on disk: nothing else gets past this check. */
        private val SAFE = Regex("^[a-z0-9][a-z0-9-]{0,39}\\.pmtiles$")

        /** One pack from a /maps/index.json entry; null when unusable (the
        file name is checked BEFORE anything gets written to disk). */
        fun parse(o: JSONObject?): Pack? {
            if (o == null) return null
            val file = o.optString("file")
            // Example: "city-1.pmtiles" passes; "City.pmtiles", "../a.pmtiles" and a name with
            // more than 40 characters before ".pmtiles" do not.
            if (!SAFE.matches(file)) return null
            // Without a name entry, "city-1.pmtiles" is named "city-1".
            val name = o.optString("name", file.removeSuffix(".pmtiles"))
            // The name also names the sidecar file in the maps dir: it must stay a single
            // file name there.
            if (name.contains('/') || name.contains(File.separatorChar)) return null
            val b = o.optJSONArray("bbox") ?: return null
            // Needs exactly four entries. optDouble gives NaN for a non-number, and every
            // comparison with NaN is false, so contains() then rejects every point.
            if (b.length() != 4) return null
            return Pack(
                name, file,
                DoubleArray(4) { b.optDouble(it) },
                o.optInt("maxzoom", 14),
                o.optString("version", ""),
                o.optLong("bytes", 0),
            )
        }
    }

    /** One downloadable pack: file name (relative to the maps dir), bbox [minLon, minLat,
     * maxLon, maxLat], maxzoom, version and size in bytes. */
    class Pack(
        val name: String,
        val file: String,
        val bbox: DoubleArray,
        val maxzoom: Int,
        val version: String,
        val bytes: Long,
    ) {
        /** True if `lat`/`lon` lies inside the pack's bbox. */
        fun contains(lat: Double, lon: Double): Boolean =
            lon >= bbox[0] && lat >= bbox[1] && lon <= bbox[2] && lat <= bbox[3]

        /** The pack as JSON, as stored in its sidecar file. */
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("name", name).put("file", file)
            .put("maxzoom", maxzoom).put("version", version).put("bytes", bytes)
            .put("bbox", JSONArray().put(bbox[0]).put(bbox[1]).put(bbox[2]).put(bbox[3]))
    }

    /**
     * Created when the object is built, so it exists before listing or writing.
     */
    val dir: File = File(ctx.filesDir, "maps").apply { mkdirs() }

    /** Installed packs: a pack is counted only while its PMTiles file exists on disk. */
    fun local(): List<Pack> = (dir.listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".json") }
        .mapNotNull {
            // A sidecar that cannot be read or parsed is skipped instead of failing the whole
            // listing.
            try {
                parse(JSONObject(it.readText()))
            } catch (_: Exception) {
                null
            }
        }
        .filter { File(dir, it.file).isFile }

    /** The pack's PMTiles file in the maps dir. */
    fun fileOf(p: Pack): File = File(dir, p.file)

    /** The maps index from the first server that serves one. null when no server answered
     * with it, empty when the server serves no map. */
    fun fetchIndex(servers: List<String>): List<Pack>? {
        // Servers are tried in order. A connection or parse failure is logged and the loop moves
        // on to the next server.
        for (server in servers) {
            try {
                val conn = URL("$server/maps/index.json")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.useCaches = false
                try {
                    // A status other than 200 or 404 falls out of the when, so the next server is
                    // tried.
                    when (conn.responseCode) {
                        // A 404 means the server has no maps. The method returns an empty list at
                        // once and does not ask the other servers.
                        HttpURLConnection.HTTP_NOT_FOUND -> return emptyList()
                        HttpURLConnection.HTTP_OK -> {
                            val body = conn.inputStream.bufferedReader().use { it.readText() }
                            // A body without a "packs" array also counts as no maps.
                            val arr = JSONObject(body).optJSONArray("packs")
                                ?: return emptyList()
                            val packs = ArrayList<Pack>()
                            for (i in 0 until arr.length()) {
                                // Entries rejected by parse are dropped one by one; they do not
                                // fail the index.
                                parse(arr.optJSONObject(i))?.let(packs::add)
                            }
                            return packs
                        }
                    }
                } finally {
                    // Runs on the early returns too, so each connection is closed.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.d(TAG, "map index from $server: ${e.message}")
            }
        }
        // null only when no server answered 200 or 404; callers can tell this apart from an empty
        // list.
        return null
    }

    /** Drop every installed pack that is not in [server]'s list. */
    fun prune(server: List<Pack>) {
        for (p in local()) {
            // Matched by name only, so a local pack whose version differs from the server's entry
            // is kept.
            if (server.none { it.name == p.name }) remove(p)
        }
    }

    fun remove(p: Pack) {
        // Once the PMTiles file is gone, local() stops listing the pack even if deleting the
        // sidecar fails.
        File(dir, p.file).delete()
        File(dir, p.name + ".json").delete()
    }

    /** Download [p] from the first server that serves it, writing into a `.part` file first.
     * [progress] reports 0..100 on the calling thread. Falls through to the next server on
     * an I/O failure. */
    @Throws(IOException::class, JSONException::class)
    fun download(servers: List<String>, p: Pack, progress: (Int) -> Unit) {
        // Kept so the last server's I/O error is the one thrown after every server has failed.
        var lastErr: IOException? = null
        for (server in servers) {
            // The same .part path is used for every server; each attempt truncates it.
            val part = File(dir, p.file + ".part")
            try {
                val conn = URL("$server/maps/${p.file}").openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("server answered ${conn.responseCode}")
                    }
                    // Content-Length is used when it is positive, otherwise the pack's byte count.
                    // If both are 0, progress stays at 0 and the length check below is skipped.
                    val expected = conn.contentLengthLong.takeIf { it > 0 } ?: p.bytes
                    var written = 0L
                    var lastPct = -1
                    conn.inputStream.use { input ->
                        FileOutputStream(part).use { out ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val r = input.read(buf)
                                if (r < 0) break
                                out.write(buf, 0, r)
                                written += r
                                // Example: expected 1,000,000 and written 250,000 gives 25. The
                                // coercion caps the value at 100 if more bytes arrive than
                                // expected.
                                val pct = if (expected > 0) (100 * written / expected).toInt()
                                    .coerceIn(0, 100) else 0
                                // progress is called only when the whole percent changes, not for
                                // every 64 KiB buffer.
                                if (pct != lastPct) {
                                    lastPct = pct
                                    progress(pct)
                                }
                            }
                        }
                    }
                    // Throws on a short download and also on one longer than expected, since any
                    // mismatch fails.
                    if (expected > 0 && written != expected) throw IOException("download ended early")
                    if (!part.renameTo(File(dir, p.file))) throw IOException("could not save the map")
                    // The sidecar is written only after the rename, so an interrupted download
                    // never shows up in local().
                    File(dir, p.name + ".json").writeText(p.toJson().toString())
                    return
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                lastErr = e
                // Only I/O failures remove the partial file and move on to the next server.
                part.delete()
            }
        }
        // With an empty server list, this throws "no server".
        throw lastErr ?: IOException("no server")
    }

}
