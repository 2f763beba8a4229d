/*
 * Tests the download, verification, resume, selection and deletion of speech packs against a local
 * HTTPS server process, and ModelStore's pure parsing, URL, merge and resume rules. Models starts
 * that server on a temporary folder, writes pack files into it and builds matching SpeechPack
 * records with their SHA-256. catalogJson writes catalog.json in the format the app parses. Tests
 * write the files they need, start the server, and @After stops the process.
 */
package art.dinkel.bubblefish

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The models.example stand-in on this machine, serving a folder that the test fills. */
class Models {
    val folder: File = Files.createTempDirectory("models").toFile()
    /**
     * Collects every server output line after the first one. It is filled from a background
     * thread, hence the synchronized list.
     */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var server: Process? = null

    fun serve() {
        // Runs the current JVM's executable on a single-file Java server, passing the served
        // folder and a keystore.
        server = ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/models/ModelsServer.java",
            folder.path, "target/models.p12", "bubblefish").redirectErrorStream(true).start()
        val output = server!!.inputStream.bufferedReader()
        val first = output.readLine()
        // Reading the first line blocks until the server reports that it is serving; any other
        // first line fails the check and shows that line.
        check(first.startsWith("models.example: serving")) { first }
        // Later lines are logged requests; tests look for entries such as a ranged GET.
        thread(isDaemon = true) { output.forEachLine { requests += it } }
    }

    fun stop() { server?.destroy(); server?.waitFor() }

    fun pack(id: String, bytes: ByteArray, vararg languages: String, sha: String? = null): SpeechPack {
        File(folder, "$id.bin").writeBytes(bytes)
        // Produces lowercase hex, two digits a byte and 64 characters for SHA-256, which is the
        // form the catalog rules accept.
        val sum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The sha parameter lets a test declare a checksum different from the one computed for the
        // served bytes.
        return SpeechPack(id, "Whisper $id", "https://models.example/$id.bin", bytes.size.toLong(),
            sha ?: sum, "MIT", "https://models.example/", languages.toSet())
    }

    fun install(vm: BubbleViewModel, pack: SpeechPack) {
        vm.download(pack)
        // downloadId clears after both success and failure, so this also waits for failed
        // downloads.
        waitFor { vm.downloadId == null }
    }
}

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val models = Models()

    @After fun stop() = models.stop()

    private fun catalog(vararg packs: SpeechPack) = File(models.folder, "catalog.json").writeText(catalogJson(*packs))

    @Test fun catalogLoadsAndMergesWithInstalledPacks() {
        val de = models.pack("de", Random(1).nextBytes(50_000), "de")
        val th = models.pack("th", Random(2).nextBytes(50_000), "th")
        catalog(de)
        models.serve()
        val vm = launch().vm
        click("Spracherkennung: Katalog laden")
        waitFor { !vm.catalogBusy }
        // A catalog that lists only th afterwards still yields de then th, because installed packs
        // are merged in.
        assertEquals(listOf(de), vm.catalog)
        assertTrue(shown("Whisper de") && shown("Katalog geladen."))
        models.install(vm, de)
        catalog(th)
        vm.fetchCatalog()
        waitFor { !vm.catalogBusy }
        assertEquals(listOf(de, th), vm.catalog)
        File(models.folder, "catalog.json").writeText("{\"schemaVersion\":2}")
        vm.fetchCatalog()
        waitFor { !vm.catalogBusy }
        // An invalid schema leaves the previous list and keeps the installed pack usable.
        assertEquals("Katalog nicht erreichbar oder ungültig. Installierte Modelle bleiben nutzbar.", vm.packMessage)
        assertEquals(listOf(de, th), vm.catalog)
        assertTrue(vm.asrReady("de"))
    }

    @Test fun downloadIsCheckedInstalledAndResumes() {
        val bytes = Random(3).nextBytes(300_000)
        val de = models.pack("de", bytes, "de")
        // The declared sha differs from the served bytes' sum, so verification must fail.
        val forged = models.pack("forged", Random(4).nextBytes(1000), "de", sha = "0".repeat(64))
        models.serve()
        val vm = launch().vm
        models.install(vm, forged)
        assertEquals("Download/Prüfung fehlgeschlagen. Netzwerk und Speicher prüfen, erneut versuchen.", vm.packMessage)
        // A failed check leaves neither a part file nor an installed pack.
        assertFalse(vm.store.part(forged).exists() || vm.store.isInstalled(forged))
        vm.download(de)
        vm.cancelDownload()
        waitFor { vm.downloadId == null }
        assertEquals("Abgebrochen. Erneut laden setzt den Download fort.", vm.packMessage)
        assertFalse(vm.store.isInstalled(de))
        // Puts the first 100,000 bytes in place as a partial download, so the next install must
        // ask the server for a range starting at 100000.
        vm.store.part(de).writeBytes(bytes.copyOf(100_000))
        models.install(vm, de)
        waitFor { "GET /de.bin bytes=100000-" in models.requests }
        assertEquals(de, vm.activePack)
        assertTrue(vm.store.isInstalled(de) && shown("Größe und SHA-256 geprüft."))
    }

    @Test fun chooseAndDeleteInstalledPacks() {
        val de = models.pack("de", Random(5).nextBytes(20_000), "de")
        val th = models.pack("th", Random(6).nextBytes(20_000), "th")
        models.serve()
        var app = launch()
        models.install(app.vm, de)
        models.install(app.vm, th)
        // The most recently installed pack becomes active. The explicit choice of de must survive
        // the restart.
        assertEquals(th, app.vm.activePack)
        app.vm.choosePack(de)
        app.pause().stop().destroy()
        app = launch()
        val vm = app.vm
        assertEquals(de, vm.activePack)
        // Picks the Löschen that follows the de pack's entry. This only opens the confirmation, so
        // the pack is still installed.
        click("Löschen", after = "Whisper de")
        assertTrue(vm.store.isInstalled(de))
        click("Modell löschen")
        assertNull(vm.activePack)
        assertFalse(vm.store.isInstalled(de))
        assertEquals(listOf(th), vm.store.saved())
    }

    @Test fun modelStoreRules() {
        val a = SpeechPack("a", "A", "https://models.example/a.bin", 10, "a".repeat(64), "MIT", "s", setOf("de"))
        fun parse(vararg packs: SpeechPack, text: String = catalogJson(*packs)) = runCatching { ModelStore.parse(text) }
        assertEquals(listOf(a), parse(a).getOrThrow())
        // Each catalog must fail: duplicate id, duplicate sha, blank id, non-HTTPS URL, zero size,
        // uppercase sha, another schema version and another engine.
        listOf(parse(a, a.copy(id = "b")), parse(a, a.copy(sha = "b".repeat(64))), parse(a.copy(id = " ")),
            parse(a.copy(url = "http://models.example/a.bin")), parse(a.copy(bytes = 0)), parse(a.copy(sha = "A".repeat(64))),
            parse(text = catalogJson(a).replace("\"schemaVersion\":1", "\"schemaVersion\":2")),
            parse(text = catalogJson(a).replace("whisper.cpp", "onnx")),
        ).forEach { assertTrue(it.isFailure) }
        assertTrue(ModelStore.allowedUrl("https://models.example/a.bin"))
        // Rejected forms: plain HTTP, an explicit port, user info, another host, a fragment and a
        // space.
        listOf("http://models.example/a", "https://models.example:8443/a", "https://u@models.example/a",
            "https://other.example/a", "https://models.example/a#b", "https://models.example/a b",
        ).forEach { assertFalse(it, ModelStore.allowedUrl(it)) }
        val sameId = a.copy(sha = "c".repeat(64))
        val sameSha = a.copy(id = "c")
        val other = a.copy(id = "d", sha = "d".repeat(64))
        // Incoming packs that share an id or a sha with a known pack are dropped; others are
        // appended after the known list.
        assertEquals(listOf(a, other), ModelStore.mergeCatalog(listOf(a), listOf(sameId, sameSha, other)))
        val part = File(models.folder, "a.part")
        part.writeBytes(ByteArray(5))
        // A part of 5 bytes toward 10 resumes at 5. A part already at full size gives 0 and is
        // deleted.
        assertEquals(5L, ModelStore.resumeOffset(part, 10))
        part.writeBytes(ByteArray(10))
        assertEquals(0L, ModelStore.resumeOffset(part, 10))
        assertFalse(part.exists())
    }
}

/** A catalog as models.example serves it. */
fun catalogJson(vararg packs: SpeechPack) = """{"schemaVersion":1,"models":[${packs.joinToString {
    """{"id":"${it.id}","name":"${it.name}","engine":"whisper.cpp","type":"asr","format":"ggml","url":"${it.url}",""" +
        """"sizeBytes":${it.bytes},"sha256":"${it.sha}","license":"${it.license}","sourceUrl":"${it.source}",""" +
        """"languages":[${it.languages.joinToString { code -> "\"$code\"" }}]}"""
}}]}"""
