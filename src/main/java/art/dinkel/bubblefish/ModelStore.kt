/*
 * Keeps downloaded speech model files in a private directory and records the installed set in a
 * JSON index. A download goes to a .part file named by its checksum, can resume from that file's
 * length, and is checked for size and SHA-256 before it is renamed to .bin and the index is
 * rewritten. The catalog and the index use the same parse routine, so both must pass the same
 * limits on schema, count, uniqueness, size and URL.
 */
package art.dinkel.bubblefish

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class ModelStore(context: Context) {
    private val root = File(context.filesDir, "speech-models").apply { mkdirs() }
    private val installed = File(root, "installed.json")
    fun file(p: SpeechPack) = File(root, "${p.sha}.bin")
    fun part(p: SpeechPack) = File(root, "${p.sha}.part")
    // Only a file of the expected length counts as installed; its checksum was verified at download time.
    fun isInstalled(p: SpeechPack) = file(p).isFile && file(p).length() == p.bytes
    /**
     * A missing index or any rejected content yields an empty list, so a damaged index reads as
     * nothing installed.
     */
    fun saved() = runCatching { parse(installed.readText()) }.getOrDefault(emptyList())
    private fun persist(items: List<SpeechPack>) {
        // Engine, type and format are written as the fixed values that parse demands, so the index
        // can be read back.
        val json = JSONObject()
            .put("schemaVersion", 1)
            .put(
                "models",
                JSONArray(
                    items.map { p ->
                        JSONObject()
                            .put("id", p.id)
                            .put("name", p.name)
                            .put("engine", "whisper.cpp")
                            .put("type", "asr")
                            .put("format", "ggml")
                            .put("url", p.url)
                            .put("sizeBytes", p.bytes)
                            .put("sha256", p.sha)
                            .put("license", p.license)
                            .put("sourceUrl", p.source)
                            .put("languages", JSONArray(p.languages.toList()))
                    },
                ),
            )
        // Writing to a temporary file and then renaming it replaces the index in one step. A
        // failed rename throws, so the index is never left half-written.
        val temp = File(root, "installed.tmp")
        temp.writeText(json.toString())
        check(temp.renameTo(installed))
    }
    fun delete(p: SpeechPack) {
        if (file(p).exists()) check(file(p).delete())
        if (part(p).exists()) check(part(p).delete())
        // The entry is removed from the index even when neither file existed.
        persist(saved().filterNot { it.id == p.id })
    }
    fun catalog() = connection("https://models.example/catalog.json").run {
        try {
            check(responseCode == 200)
            val out = ByteArrayOutputStream()
            inputStream.use { input ->
                val buf = ByteArray(8192)
                // The size is tested before each read, so the buffer can grow up to one chunk past
                // 256 KiB. The check below then rejects such a body.
                while (out.size() <= 256 * 1024) input.read(buf).takeIf { it >= 0 }?.let { out.write(buf, 0, it) } ?: break
            }
            val bytes = out.toByteArray()
            check(bytes.size <= 256 * 1024)
            parse(bytes.decodeToString())
        } finally { disconnect() }
    }
    /**
     * The URL is vetted before any connection opens. Because redirects are not followed, a
     * redirect status fails the callers' status checks. Identity encoding keeps the byte counts
     * equal to the stored file size.
     */
    private fun connection(url: String) = require(allowedUrl(url)).let { URL(url).openConnection() as HttpURLConnection }.apply {
        connectTimeout = 15_000; readTimeout = 15_000; instanceFollowRedirects = false; setRequestProperty("Accept-Encoding", "identity")
    }
    fun download(p: SpeechPack, cancelled: () -> Boolean, progress: (Long) -> Unit) {
        // Size and checksum are validated here as well as in parse, because a pack may arrive from
        // any source.
        require((1L until 1_000_000_000L).contains(p.bytes) && p.sha.matches(Regex("[a-f0-9]{64}")))
        val temporary = part(p)
        val offset = resumeOffset(temporary, p.bytes)
        // A range is requested only when a partial file remains after resumeOffset.
        connection(p.url).also { if (offset > 0) it.setRequestProperty("Range", "bytes=$offset-") }.apply {
            try {
                val code = responseCode
                // A 206 response counts only if a range was requested. A 200 response means the
                // whole body is being sent, so the file is opened without append and the partial
                // data is truncated.
                val resuming = code == 206 && offset > 0
                if (code != 200 && !resuming) error("HTTP $code")
                // The server's range must start exactly where the partial file ends, or the new
                // bytes would be joined at the wrong position.
                if (resuming) check(getHeaderField("Content-Range")?.startsWith("bytes $offset-") == true)
                var written = if (resuming) offset else 0L
                // The disk needs room for the remaining bytes plus a 20,000,000-byte margin. For
                // example, 500,000,000 expected with 200,000,000 already written needs more than
                // 320,000,000 free.
                check(root.usableSpace > p.bytes - written + 20_000_000) { "Zu wenig freier Speicher" }
                inputStream.use { input ->
                    FileOutputStream(temporary, resuming).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            if (cancelled()) throw CancellationException()
                            val n = input.read(buf); if (n < 0) break
                            written += n
                            // The download stops as soon as it passes the declared size, before
                            // the extra bytes are written.
                            if (written > p.bytes) error("Download größer als erwartet")
                            out.write(buf, 0, n); progress(written)
                        }
                        // Sync to disk before the file is verified and renamed.
                        out.fd.sync()
                    }
                }
                if (cancelled()) throw CancellationException()
                // The length is checked before hashing, so a short body never reaches the digest
                // step.
                check(temporary.length() == p.bytes) { "Download unvollständig" }
                val sum = MessageDigest.getInstance("SHA-256")
                temporary.inputStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        if (cancelled()) throw CancellationException()
                        sum.update(buf, 0, n)
                    }
                }
                // Masking with 255 makes each byte unsigned and gives two lowercase hex digits per
                // byte, the same 64-character form as p.sha.
                val actual = sum.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
                // Deleting the bad file makes the next attempt start from zero instead of resuming
                // corrupt data.
                if (actual != p.sha) { temporary.delete(); error("Integritätsprüfung fehlgeschlagen") }
                check(temporary.renameTo(file(p))) { "Modell konnte nicht gespeichert werden" }
                // Any earlier index entry with the same id is replaced.
                persist(saved().filterNot { it.id == p.id } + p)
            } finally { disconnect() }
        }
    }
    companion object {
        // A partial file that is already full-size or larger is discarded;
        // otherwise its length is the offset to resume from.
        internal fun resumeOffset(temp: File, expectedBytes: Long): Long {
            require(expectedBytes > 0)
            // File.length returns 0 for a missing file, so after deletion this returns 0. For
            // example, expected 100 with 100 on disk returns 0, and 40 on disk returns 40.
            if (temp.length() >= expectedBytes) check(!temp.exists() || temp.delete())
            return temp.length()
        }
        fun allowedUrl(raw: String) = runCatching {
            val u = URI(raw)
            // A port of -1 means none was written. Any string that URI cannot parse yields false.
            u.scheme == "https" && u.host == "models.example" && u.port == -1 && u.userInfo == null && u.fragment == null
        }.getOrDefault(false)
        /**
         * Any broken rule or missing key throws, so the whole list is rejected rather than only
         * the bad entry.
         */
        fun parse(text: String): List<SpeechPack> {
            val root = JSONObject(text)
            require(root.getInt("schemaVersion") == 1)
            val models = root.getJSONArray("models")
            require(models.length() <= 20)
            val ids = mutableSetOf<String>()
            val shas = mutableSetOf<String>()
            return (0 until models.length()).map { i ->
                val o = models.getJSONObject(i)
                require(o.getString("engine") == "whisper.cpp" && o.getString("type") == "asr" && o.getString("format") == "ggml")
                val sha = o.getString("sha256")
                require(sha.matches(Regex("[a-f0-9]{64}")))
                require(shas.add(sha)) { "Duplicate model artifact" }
                val id = o.getString("id"); require(id.isNotBlank() && ids.add(id)) { "Blank or duplicate model ID" }
                val bytes = o.getLong("sizeBytes")
                require(bytes in 1L until 1_000_000_000L)
                val url = o.getString("url")
                require(allowedUrl(url))
                val languages = o.getJSONArray("languages")
                SpeechPack(id, o.getString("name"), url, bytes, sha, o.getString("license"), o.getString("sourceUrl"), (0 until languages.length()).map(languages::getString).toSet())
            }
        }
        fun mergeCatalog(preferred: List<SpeechPack>, incoming: List<SpeechPack>): List<SpeechPack> {
            val ids = mutableSetOf<String>()
            val shas = mutableSetOf<String>()
            // Earlier entries win, and an entry is dropped if its id or its checksum was already
            // taken. For example, after preferred (a, x), incoming (a, y) and (c, x) are both
            // dropped.
            return (preferred + incoming).filter { it.id !in ids && it.sha !in shas && ids.add(it.id) && shas.add(it.sha) }
        }
    }
}
