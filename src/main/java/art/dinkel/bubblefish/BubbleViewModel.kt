/*
 * Holds the Compose-observable state for an offline speech translation screen. It records audio on
 * a worker thread and transcribes it with whisper.cpp using the active speech pack. It then
 * translates the text with on-device ML Kit models and reads the result aloud with an installed
 * offline TTS voice. Conversation carries the text through these stages: each stage takes a
 * ticket, and results are dropped unless conversation.current(ticket) still holds. Background work
 * runs on two single-thread executors and returns to the main thread through post, which ignores
 * blocks once onCleared has set dead. A log of spoken utterances is kept as JSON in private shared
 * preferences, capped at 100 entries.
 */
package art.dinkel.bubblefish

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BubbleViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Conversation is not Compose state itself, so every change to it is followed by bump() to
     * make observers recompose.
     */
    val conversation = Conversation()
    /**
     * Counter with no meaning beyond change; bump() increments it after conversation or pack
     * changes so readers of revision refresh.
     */
    var revision by mutableIntStateOf(0)
        private set
    var languageA by mutableStateOf("de"); private set
    var languageB by mutableStateOf("th"); private set
    /**
     * True means the A speaker talks, so the conversation source is languageA and the target
     * languageB; false swaps them.
     */
    var speakerA by mutableStateOf(true); private set
    var notice by mutableStateOf("Erst Pakete wählen. Oder direkt einen Text tippen."); private set
    /**
     * True only while an ML Kit translation is in flight; it blocks translate, speak and
     * translationPack.
     */
    var working by mutableStateOf(false); private set
    /**
     * capturing covers only the microphone loop, while asrBusy stays true until transcription has
     * finished or failed.
     */
    var capturing by mutableStateOf(false); private set
    var asrBusy by mutableStateOf(false); private set
    var catalogBusy by mutableStateOf(false); private set
    var catalog by mutableStateOf(emptyList<SpeechPack>()); private set
    var activePack by mutableStateOf<SpeechPack?>(null); private set
    /**
     * Non-null while a pack download runs; catalog fetch, recording, pack deletion and a second
     * download are refused meanwhile.
     */
    var downloadId by mutableStateOf<String?>(null); private set
    var downloadBytes by mutableLongStateOf(0L); private set
    var packMessage by mutableStateOf(""); private set
    var ttsReady by mutableStateOf(false); private set
    var voices by mutableStateOf(emptyList<Voice>()); private set
    var evidence by mutableStateOf(emptyList<Evidence>()); private set
    /**
     * Maps language code to a German status string; translationReady, refreshModels and
     * translationPack compare these exact strings, so rewording them changes behaviour.
     */
    val translationModels = mutableStateMapOf<String, String>()
    val languages = TranslateLanguage.getAllLanguages().sortedBy { label(it) }
    val store = ModelStore(app)
    private val main = Handler(Looper.getMainLooper())
    /**
     * io serves catalog fetches and pack downloads, audio serves recording plus transcription;
     * each runs one task at a time in order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val audio = Executors.newSingleThreadExecutor()
    /**
     * Written on the main thread and polled by the download thread through the lambda passed to
     * store.download.
     */
    @Volatile private var cancelDownload = false
    /**
     * Set in onCleared; post and the ML Kit listeners check it so no state changes after the view
     * model is gone.
     */
    @Volatile private var dead = false
    private val prefs = app.getSharedPreferences("bubblefish-private", Context.MODE_PRIVATE)
    private val modelManager = RemoteModelManager.getInstance()
    /**
     * Raised by every refresh and every pack operation; a refresh result whose generation no
     * longer matches is discarded as stale.
     */
    private var modelStatusGeneration = 0L; private var tts: TextToSpeech? = null
    /**
     * Utterance id of the current TTS output; progress callbacks for any other id are ignored.
     */
    private var playbackId: String? = null
    private var recordingRequest: RecordingRequest? = null

    init {
        // A stored code that ML Kit no longer lists falls back to the default pair.
        languageA = prefs.getString("languageA", "de").takeIf { it in languages } ?: "de"
        languageB = prefs.getString("languageB", "th").takeIf { it in languages } ?: "th"
        conversation.pair(languageA, languageB)
        catalog = store.saved()
        // Prefers the saved pack id if it is still installed, otherwise the first installed pack,
        // otherwise none.
        activePack = catalog.firstOrNull {
            it.id == prefs.getString("activePack", "") && store.isInstalled(it)
        } ?: catalog.firstOrNull { store.isInstalled(it) }
        loadEvidence(); refreshModels()
        // The init callback is posted to the main thread; voices can only be listed after ttsReady
        // is set, which is why refreshVoices follows.
        tts = TextToSpeech(app) { status -> post {
            ttsReady = status == TextToSpeech.SUCCESS; refreshVoices()
        }}
        // Engine callbacks are moved to the main thread; updatePlayback then filters them by
        // playbackId.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = post { updatePlayback(id, Playback.PLAYING) }
            override fun onDone(id: String) = post { updatePlayback(id, Playback.COMPLETED) }
            @Deprecated("Legacy callback")
            override fun onError(id: String) = post { updatePlayback(id, Playback.FAILED) }
            override fun onError(id: String, code: Int) = post { updatePlayback(id, Playback.FAILED) }
            override fun onStop(id: String, interrupted: Boolean) =
                post { updatePlayback(id, Playback.INTERRUPTED) }
        })
    }

    private fun bump() { revision++ }
    /**
     * Runs the block on the main looper, and drops it if the view model has been cleared by then.
     */
    private fun post(block: () -> Unit) { main.post { if (!dead) block() } }
    /**
     * German display name with a capital first letter, e.g. "th" gives "Thai"; languages are
     * sorted by this label.
     */
    fun label(code: String) = Locale.forLanguageTag(code).getDisplayName(Locale.GERMAN)
        .replaceFirstChar { it.titlecase(Locale.GERMAN) }

    /**
     * Keeps only voices that need no network and are not flagged "notInstalled"; a throwing query
     * yields an empty list.
     */
    fun refreshVoices() {
        voices = if (!ttsReady) emptyList() else runCatching {
            tts?.voices.orEmpty().filterNot {
                it.isNetworkConnectionRequired || it.features?.contains("notInstalled") == true
            }
        }.getOrDefault(emptyList())
        bump()
    }

    /**
     * Matches on language alone, so "de" accepts both de-DE and de-AT voices, and picks the
     * highest quality; on a tie the first in the engine's order wins.
     */
    fun offlineVoice(code: String): Voice? =
        voices.filter { it.locale.language == Locale.forLanguageTag(code).language }
            .sortedByDescending { it.quality }.firstOrNull()
    fun asrReady(code: String) = activePack?.let { store.isInstalled(it) && it.languages.contains(code) } ?: false
    /**
     * English counts as always present. Example: de to th needs both "de" and "th" installed, de
     * to en only "de", and de to de nothing.
     */
    fun translationReady(a: String, b: String) =
        a == b || listOf(a, b).all { it == "en" || translationModels[it] == "Installiert" }

    fun readiness(code: String, target: String) = Readiness(
        asr = asrReady(code), translation = translationReady(code, target),
        tts = offlineVoice(target) != null
    )

    /**
     * Stops recording and speech first, then hands the languages to the conversation in the order
     * the current speaker direction requires.
     */
    fun pair(a: String, b: String) {
        stopAll(); languageA = a; languageB = b
        prefs.edit().putString("languageA", a).putString("languageB", b).apply()
        conversation.pair(if (speakerA) a else b, if (speakerA) b else a)
        working = false; bump()
    }

    /**
     * A repeated tap on the active side does nothing; otherwise running audio is stopped and
     * source and target swap.
     */
    fun direction(a: Boolean) {
        if (speakerA == a) return
        stopAll(); speakerA = a
        conversation.pair(if (a) languageA else languageB, if (a) languageB else languageA)
        working = false; bump()
    }

    /**
     * Edits are refused while recording or speaking; text over 4000 characters is rejected whole
     * rather than truncated.
     */
    fun edit(text: String) {
        if (conversation.speaking || conversation.recording) return
        if (text.length > 4000) {
            notice = "Maximal 4000 Zeichen. Änderung nicht übernommen – bitte ausdrücklich kürzen."
            return
        }
        conversation.edit(text); working = false; bump()
    }

    /**
     * Also overwrites the persisted evidence log with an empty list.
     */
    fun clearSession() {
        stopAll(); conversation.clear(); evidence = emptyList(); saveEvidence()
        working = false; notice = "Gespräch auf diesem Gerät gelöscht."; bump()
    }

    /**
     * The ticket is a snapshot of the current source, target and review text; results are applied
     * only if it is still current.
     */
    fun translate() {
        val ticket = conversation.ticket()
        if (ticket.review.isBlank() || conversation.recording ||
            conversation.speaking || working) return
        if (!translationReady(ticket.source, ticket.target)) {
            notice = "Übersetzungspakete fehlen. Unter Pakete bewusst laden."; return
        }
        working = true; notice = "Übersetzt lokal …"
        // Same source and target skips ML Kit and copies the review text as the translation.
        if (ticket.source == ticket.target) {
            conversation.translated(ticket, ticket.review)
            working = false; bump(); return
        }
        // A fresh translator per call, closed in the complete listener after either outcome.
        val translator = Translation.getClient(TranslatorOptions.Builder()
            .setSourceLanguage(ticket.source).setTargetLanguage(ticket.target).build())
        translator.translate(ticket.review)
            .addOnSuccessListener { translated ->
                if (dead || !conversation.current(ticket)) return@addOnSuccessListener
                working = false
                if (conversation.translated(ticket, translated)) {
                    notice = "Vorschau prüfen. Vorlesen startet nur auf deinen Wunsch."
                } else notice = "Keine Übersetzung erhalten. Erneut versuchen."
                bump()
            }
            .addOnFailureListener {
                if (dead || !conversation.current(ticket)) return@addOnFailureListener
                working = false
                notice = "Lokale Übersetzung fehlgeschlagen. Pakete prüfen oder Text kürzen."
                bump()
            }
            .addOnCompleteListener { translator.close() }
    }

    /**
     * Asks ML Kit which models are downloaded; a later refresh or pack operation makes this result
     * stale.
     */
    fun refreshModels() {
        val generation = ++modelStatusGeneration
        modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                if (dead || generation != modelStatusGeneration) return@addOnSuccessListener
                val codes = models.map { it.language }.toSet()
                languages.forEach {
                    val current = translationModels[it]
                    // Entries in the middle of a download or delete keep their transient status so
                    // an in-flight operation is not overwritten.
                    if (current == "Lädt …" || current == "Wird gelöscht …") return@forEach
                    translationModels[it] =
                        if (it == "en" || it in codes) "Installiert" else "Nicht installiert"
                }
            }
            .addOnFailureListener { if (!dead && generation == modelStatusGeneration) packMessage = "Google-Modellstatus nicht verfügbar. Erneut prüfen." }
    }

    /**
     * English has no pack; busy entries, running translation or speech refuse new pack work.
     */
    fun translationPack(code: String, delete: Boolean) {
        if (code == "en" || working || conversation.speaking ||
            translationModels[code] in listOf("Lädt …", "Wird gelöscht …")) return
        // Invalidates any refresh in flight so its older snapshot cannot overwrite the status set
        // below.
        modelStatusGeneration++
        val model = TranslateRemoteModel.Builder(code).build()
        translationModels[code] = if (delete) "Wird gelöscht …" else "Lädt …"
        val task = if (delete) modelManager.deleteDownloadedModel(model) else
            modelManager.download(model, DownloadConditions.Builder().requireWifi().build())
        task.addOnSuccessListener {
            if (dead) return@addOnSuccessListener
            modelStatusGeneration++
            translationModels[code] = if (delete) "Nicht installiert" else "Installiert"
            bump()
        }.addOnFailureListener {
            if (dead) return@addOnFailureListener
            modelStatusGeneration++
            translationModels[code] = "Fehler – erneut versuchen"
            packMessage = "Google-Paket fehlgeschlagen. WLAN, freien Speicher und Play-Dienste prüfen."
        }
    }

    /**
     * Fetches the pack catalog off the main thread and merges it with the saved list; a failure
     * keeps the current catalog.
     */
    fun fetchCatalog() {
        if (catalogBusy || downloadId != null) return
        catalogBusy = true
        packMessage = "Katalog wird per HTTPS geladen (keine Gesprächsdaten)."
        io.execute {
            runCatching { store.catalog() }.onSuccess { loaded ->
                post {
                    catalog = ModelStore.mergeCatalog(store.saved(), loaded)
                    catalogBusy = false
                    packMessage = "Katalog geladen. Kein Modell automatisch heruntergeladen."
                }
            }.onFailure { post {
                catalogBusy = false
                packMessage = "Katalog nicht erreichbar oder ungültig. Installierte Modelle bleiben nutzbar."
            } }
        }
    }

    /**
     * Downloads one pack at a time; success makes it the active pack and merges it into the
     * catalog.
     */
    fun download(pack: SpeechPack) {
        if (downloadId != null || asrBusy) return
        downloadId = pack.id; downloadBytes = 0; cancelDownload = false
        packMessage = "Modell lädt. Abbrechen bewahrt einen fortsetzbaren Teil-Download."
        io.execute {
            // Progress reaches the UI at most every 200 ms: with an update at t, a callback at
            // t+150 ms is skipped and one at t+250 ms posted. The first callback always posts
            // because uiUpdated starts at 0.
            var uiUpdated = 0L
            runCatching {
                store.download(pack, { cancelDownload }) { read ->
                    val now = System.currentTimeMillis()
                    if (now - uiUpdated > 200L) { uiUpdated = now; post { downloadBytes = read } }
                }
            }.onSuccess { post {
                activePack = pack; prefs.edit().putString("activePack", pack.id).apply()
                downloadId = null
                catalog = ModelStore.mergeCatalog(listOf(pack), catalog)
                packMessage = "Größe und SHA-256 geprüft. Modell lokal verfügbar."; bump()
            } }.onFailure { error -> post {
                downloadId = null
                // A CancellationException from the store means the user cancelled; anything else
                // is reported as a failure.
                packMessage = if (error is CancellationException)
                    "Abgebrochen. Erneut laden setzt den Download fort."
                else "Download/Prüfung fehlgeschlagen. Netzwerk und Speicher prüfen, erneut versuchen."
                bump()
            } }
        }
    }

    /**
     * Only raises the flag; the download thread notices it on its next poll.
     */
    fun cancelDownload() { cancelDownload = true; packMessage = "Abbruch angefordert …" }
    fun choosePack(pack: SpeechPack) {
        if (asrBusy || !store.isInstalled(pack)) return
        activePack = pack
        prefs.edit().putString("activePack", pack.id).apply(); bump()
    }
    fun deletePack(pack: SpeechPack) {
        if (asrBusy || downloadId != null) return
        runCatching { store.delete(pack) }.onSuccess {
            // The active pack is matched by sha, not id.
            if (activePack?.sha == pack.sha) activePack = null
            packMessage = "Lokales Modell und Teil-Download gelöscht."
        }.onFailure { packMessage = "Modell konnte nicht gelöscht werden." }
        bump()
    }

    /**
     * Recording needs microphone permission, an installed active pack supporting the source
     * language, and no download, transcription or speech in progress.
     */
    fun startRecording() {
        if (asrBusy || downloadId != null || conversation.speaking) return
        val context = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            notice = "Mikrofonberechtigung fehlt. Tippen bleibt möglich."; return
        }
        val pack = activePack ?: run {
            notice = "Lokales Spracherkennungsmodell fehlt oder Sprache nicht unterstützt. Unter Pakete laden; kein Online-Fallback."; return
        }
        if (!asrReady(conversation.source)) {
            notice = "Lokales Spracherkennungsmodell fehlt oder Sprache nicht unterstützt. Unter Pakete laden; kein Online-Fallback."; return
        }
        // beginRecord returning null means the conversation refuses a recording now, so nothing
        // starts.
        val ticket = conversation.beginRecord() ?: return
        // Shared between the main thread and the audio thread: stop ends capture and lets
        // transcription run, cancel aborts.
        val request = RecordingRequest().also { recordingRequest = it }
        capturing = true; asrBusy = true; working = false
        notice = "Sprich einen kurzen Satz. Stopp nach spätestens 30 Sekunden."
        bump()
        audio.execute {
            var recorder: AudioRecord? = null
            var pcm: FloatArray? = null
            var samples: FloatArray? = null
            var chunk: ShortArray? = null
            try {
                if (request.cancelled) throw CancellationException()
                val rate = AudioGate.RATE
                val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)
                check(min > 0)
                recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 4096))
                check(recorder.state == AudioRecord.STATE_INITIALIZED)
                // Starts the recorder only if the request was not cancelled in the meantime.
                if (!request.startIfActive { recorder?.startRecording() }) throw CancellationException()
                check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                // pcm is preallocated for the maximum length, so capture ends at rate times
                // AudioGate.MAX_SECONDS samples even without stop.
                val limit = rate * AudioGate.MAX_SECONDS
                pcm = FloatArray(limit)
                var count = 0
                chunk = ShortArray(1600)
                while (!request.stopped && count < pcm.size) {
                    // The read size is clipped to the remaining capacity, so the final read cannot
                    // run past the end of pcm.
                    val read = recorder.read(chunk, 0, minOf(chunk.size, pcm.size - count))
                    check(read >= 0)
                    // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384 becomes
                    // 0.5.
                    for (index in 0 until read) pcm[count++] = chunk[index] / 32768f
                }
                // The microphone is released before transcription; nulling recorder keeps the
                // finally block from touching it again.
                recorder.stop(); recorder.release(); recorder = null
                post { capturing = false
                    if (conversation.current(ticket)) {
                        notice = "whisper.cpp erkennt lokal … bei großen Modellen kann das dauern."
                        bump()
                    }
                }
                samples = pcm.copyOf(count)
                // A non-null message from AudioGate.reject means the audio is rejected, so
                // transcription is skipped and the recording dropped.
                AudioGate.reject(samples)?.let { message -> post {
                    asrBusy = false
                    if (conversation.current(ticket)) {
                        conversation.cancelRecord(); notice = message; bump()
                    }
                }; return@execute }
                // Checked again before the costly native call, since a cancel can arrive after
                // capture ended.
                if (request.cancelled) throw CancellationException()
                val transcript = WhisperNative.transcribe(store.file(pack).absolutePath,
                    samples, ticket.source)
                // Audio buffers are zeroed as soon as they are no longer needed; finally zeroes
                // them again on every path.
                samples.fill(0f); pcm.fill(0f)
                post {
                    asrBusy = false
                    if (conversation.current(ticket)) {
                        if (transcript.isBlank()) {
                            conversation.cancelRecord()
                            notice = "Keine Sprache erkannt. Erneut aufnehmen oder tippen."
                        } else {
                            conversation.recognized(ticket, transcript)
                            notice = "Erkanntes Original bleibt erhalten. Bitte Namen, Zahlen und Verneinungen prüfen."
                        }
                        bump()
                    }
                }
            } catch (_: Exception) { post { capturing = false; asrBusy = false
                if (conversation.current(ticket)) {
                    conversation.cancelRecord()
                    notice = "Lokale Aufnahme/Erkennung fehlgeschlagen. Modell, Mikrofon und freien Speicher prüfen; alternativ tippen."
                    bump()
                }
            } } finally {
                pcm?.fill(0f); samples?.fill(0f); chunk?.fill(0)
                runCatching { recorder?.stop() }; runCatching { recorder?.release() }
            }
        }
    }

    /**
     * Ends capture only; transcription continues and asrBusy stays true until its result is
     * posted.
     */
    fun stopRecording() {
        if (!capturing) return
        recordingRequest?.stop()
        capturing = false; notice = "Aufnahme beendet. Lokale Erkennung läuft …"
    }
    /**
     * Discards the recording whether it is still capturing or already transcribing; the audio
     * thread checks the cancel flag.
     */
    fun cancelRecording() {
        recordingRequest?.cancel()
        capturing = false; conversation.cancelRecord()
        notice = "Aufnahme verworfen."; bump()
    }

    fun speak() {
        if (asrBusy || working) return
        // Voices are re-read so ones installed or removed since the last check are seen.
        refreshVoices()
        val voice = offlineVoice(conversation.target) ?: run {
            notice = "Keine installierte Offline-Stimme für diese Zielsprache. Android-Stimmenverwaltung öffnen."
            return
        }
        val preview = conversation.preview ?: return
        // Text over the engine limit is refused rather than cut.
        if (preview.text.length > TextToSpeech.getMaxSpeechInputLength()) {
            notice = "Text ist für diese TTS-Engine zu lang. Quelle kürzen und neu übersetzen; es wird nichts abgeschnitten."
            return
        }
        // Beyond a SUCCESS code, the engine's active voice must match by name and need no network,
        // or nothing is spoken.
        if (tts?.setVoice(voice) != TextToSpeech.SUCCESS ||
            tts?.voice?.isNetworkConnectionRequired != false || tts?.voice?.name != voice.name) {
            notice = "Offline-Stimme ließ sich nicht aktivieren. Keine Ausgabe gestartet."
            return
        }
        val id = UUID.randomUUID().toString()
        // conversation.speak returns the log entry for this utterance, or null when it refuses to
        // speak.
        val entry = conversation.speak(id, voice.name, System.currentTimeMillis()) ?: return
        playbackId = id
        // Newest entry first, capped at 100.
        evidence = (listOf(entry) + evidence).take(100)
        saveEvidence(); bump()
        // QUEUE_FLUSH drops any queued output; if enqueueing fails, the entry is marked failed at
        // once.
        if (tts?.speak(entry.sentToTts, TextToSpeech.QUEUE_FLUSH, Bundle(), id) !=
            TextToSpeech.SUCCESS) updatePlayback(id, Playback.FAILED)
    }

    private fun updatePlayback(id: String, status: Playback) {
        if (id != playbackId) return
        evidence = evidence.map { if (it.id == id) it.copy(status = status) else it }
        saveEvidence()
        // Terminal statuses release the conversation and clear playbackId, so late callbacks for
        // the same id are ignored.
        if (status in listOf(Playback.COMPLETED, Playback.FAILED, Playback.INTERRUPTED)) {
            conversation.finish(id); playbackId = null
            notice = when (status) {
                Playback.COMPLETED -> "TTS-Engine meldet abgeschlossen. Kein Beweis für Verstehen oder richtige Bedeutung."
                Playback.FAILED -> "Sprachausgabe fehlgeschlagen. Gesendeter Text bleibt im Verlauf nachvollziehbar."
                else -> "Sprachausgabe unterbrochen; nicht als vollständig markiert."
            }
        }
        bump()
    }

    /**
     * The id is read before stop, and the synchronous update clears playbackId, so a posted onStop
     * for it is ignored.
     */
    fun stopSpeech() { val id = playbackId; tts?.stop(); if (id != null) updatePlayback(id, Playback.INTERRUPTED) }
    fun stopAll() { if (asrBusy || conversation.recording) cancelRecording(); stopSpeech() }
    fun permissionDenied() { notice = "Ohne Mikrofonfreigabe kannst du weiterhin tippen und lokal übersetzen." }
    fun systemSettingsUnavailable() { notice = "Keine passende Stimmenverwaltung gefunden. Android-Einstellungen → Sprachen → Text-in-Sprache öffnen." }

    /**
     * Stores each entry under short keys; loadEvidence reads the same keys back.
     */
    private fun saveEvidence() = prefs.edit().putString("evidence", JSONArray(evidence.map {
        JSONObject().put("id", it.id).put("source", it.source).put("target", it.target)
            .put("original", it.original).put("review", it.review)
            .put("translation", it.translation).put("sent", it.sentToTts)
            .put("voice", it.voice).put("status", it.status.name).put("time", it.time)
    }).toString()).apply()

    /**
     * Playing or requested states from a previous process become interrupted; unreadable data
     * gives an empty log, and only the first 100 entries are kept before rewriting.
     */
    private fun loadEvidence() {
        evidence = runCatching {
            val array = JSONArray(prefs.getString("evidence", "[]"))
            List(minOf(array.length(), 100)) { i -> val item = array.getJSONObject(i)
                Evidence(item.getString("id"), item.getString("source"), item.getString("target"),
                    item.getString("original"), item.getString("review"),
                    item.getString("translation"), item.getString("sent"), item.getString("voice"),
                    Playback.valueOf(item.getString("status")).let {
                        if (it == Playback.PLAYING || it == Playback.REQUESTED)
                            Playback.INTERRUPTED else it
                    }, item.getLong("time"))
            }
        }.getOrDefault(emptyList())
        saveEvidence()
    }

    override fun onCleared() {
        // stopAll runs before dead is set so its synchronous updates still apply; shutdown lets
        // running tasks finish, but their posted blocks are then dropped.
        stopAll(); dead = true; cancelDownload = true; tts?.shutdown()
        io.shutdown(); audio.shutdown(); super.onCleared()
    }
}
