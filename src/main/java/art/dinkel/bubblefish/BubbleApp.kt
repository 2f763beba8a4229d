/*
 * Draws the whole single-screen UI from BubbleViewModel state: the header, the notice, the
 * language pair and speaking direction, a readiness line, the editable text with recording
 * controls, translation and speech, pack management and the history. Buttons call vm methods or
 * one of the two callbacks passed in, and the vm's state changes flow back through recomposition.
 * Besides the scroll position, the only local state is the pending confirmation and each picker's
 * open flag. Model download, model deletion and clearing the conversation do not call the vm
 * directly: they store a Confirm, and the dialog at the end runs its action only from its confirm
 * button.
 */
package art.dinkel.bubblefish

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Starting a recording and opening voice settings are left to the caller. The tests show Aufnehmen
 * leading to a microphone permission request and "Stimmen verwalten" starting a settings activity
 * when one resolves.
 */
@Composable
fun BubbleApp(vm: BubbleViewModel, microphone: () -> Unit, voiceSettings: () -> Unit) {
    // Reading the revision recomposes the screen whenever the conversation changes inside.
    vm.revision
    val c = vm.conversation
    // Null means no dialog. The buttons below replace it with a title, body, button label and the
    // action to run on confirm.
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    MaterialTheme { Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_fish), "Bubblefish", Modifier.size(40.dp))
                Text("Bubblefish", Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleLarge)
            }
            Text(vm.notice)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each picker replaces only its own side and passes the other side's current code,
                // so pair always receives both codes.
                LanguagePicker(vm, "A", vm.languageA) { vm.pair(it, vm.languageB) }
                LanguagePicker(vm, "B", vm.languageB) { vm.pair(vm.languageA, it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips show the one boolean speakerA. The tests show that choosing B swaps
                // source and target, for example de→th becomes th→de.
                FilterChip(vm.speakerA, { vm.direction(true) }, { Text("A spricht") })
                FilterChip(!vm.speakerA, { vm.direction(false) }, { Text("B spricht") })
            }
            // Readiness is checked for the current direction (c.source→c.target), not for the
            // fixed A/B order, so it changes when the speaker switches.
            val ready = vm.readiness(c.source, c.target)
            fun mark(ok: Boolean) = if (ok) "bereit" else "fehlt"
            Text("${vm.label(c.source)} → ${vm.label(c.target)}: Erkennung ${mark(ready.asr)} · " +
                "Übersetzung ${mark(ready.translation)} · Stimme ${mark(ready.tts)}")
            // The recognized original is shown only when it is non-blank and the review has been
            // edited away from it. Typed text has a blank original and hides the line.
            if (c.original.isNotBlank() && c.original != c.review) Text("Erkanntes Original: ${c.original}")
            // The field shows c.review rather than local text. When vm.edit refuses input, as the
            // tests show for more than 4000 characters, the field keeps its old value.
            OutlinedTextField(c.review, vm::edit, Modifier.fillMaxWidth(), label = { Text("Text") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Aufnehmen is locked while recognition is busy, Stopp works only while audio is
                // being captured, and Verwerfen stays available for the whole busy phase.
                Button(microphone, enabled = !vm.asrBusy) { Text("Aufnehmen") }
                Button(vm::stopRecording, enabled = vm.capturing) { Text("Stopp") }
                TextButton(vm::cancelRecording, enabled = vm.asrBusy) { Text("Verwerfen") }
            }
            Button(vm::translate, enabled = !vm.working) { Text("Übersetzen") }
            // The card exists only once a translation preview is present, and the attribution
            // image is always shown with the translated text.
            c.preview?.let { preview -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(8.dp)) {
                Text(preview.text)
                Image(painterResource(R.drawable.google_translate_attribution), "Übersetzt von Google")
            } } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Speaking needs a preview and no ongoing speech; Anhalten is enabled in exactly
                // the opposite speaking state.
                Button(vm::speak, enabled = c.preview != null && !c.speaking) { Text("Vorlesen") }
                OutlinedButton(vm::stopSpeech, enabled = c.speaking) { Text("Anhalten") }
            }
            TextButton(voiceSettings) { Text("Stimmen verwalten") }

            Text("Pakete", style = MaterialTheme.typography.titleMedium)
            if (vm.packMessage.isNotBlank()) Text(vm.packMessage)
            // distinct() lists the pack row once when both sides use the same language.
            listOf(vm.languageA, vm.languageB).distinct().forEach { code ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Codes with no entry in translationModels show an ellipsis instead of a model
                    // state.
                    Text("Übersetzung ${vm.label(code)}: ${vm.translationModels[code] ?: "…"}", Modifier.weight(1f))
                    TextButton({ vm.translationPack(code, false) }) { Text("Laden") }
                    TextButton({ vm.translationPack(code, true) }) { Text("Löschen") }
                }
            }
            // Fetching is blocked while a fetch runs and while any pack is downloading.
            Button(vm::fetchCatalog, enabled = !vm.catalogBusy && vm.downloadId == null) { Text("Spracherkennung: Katalog laden") }
            vm.catalog.forEach { pack ->
                val size = "${pack.bytes / 1_000_000} MB"
                Text("${pack.name}${if (vm.activePack == pack) " (aktiv)" else ""}\n" +
                    "$size · ${pack.license} · ${pack.languages.sorted().joinToString { vm.label(it) }}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row has three states: this pack is downloading (progress and cancel),
                    // installed (use it unless it is already active), or otherwise a download that
                    // needs confirmation first.
                    if (vm.downloadId == pack.id) {
                        // Multiplying before dividing keeps integer precision: 100,000 of 300,000
                        // bytes gives 33 %.
                        Text("${vm.downloadBytes * 100 / pack.bytes} %")
                        TextButton(vm::cancelDownload) { Text("Abbrechen") }
                    } else if (vm.store.isInstalled(pack)) {
                        TextButton({ vm.choosePack(pack) }, enabled = vm.activePack != pack) { Text("Verwenden") }
                    } else TextButton({ confirm = Confirm("Modell laden?",
                        "${pack.name} ($size) wird per HTTPS geladen.", "Modell laden") { vm.download(pack) } }) { Text("Laden") }
                    // Delete appears in every state, including during a download, and always goes
                    // through the confirmation, whose text says a partial download is removed as
                    // well.
                    TextButton({ confirm = Confirm("Modell löschen?",
                        "${pack.name} und ein Teil-Download werden gelöscht.", "Modell löschen") { vm.deletePack(pack) } }) { Text("Löschen") }
                }
            }

            Text("Verlauf", style = MaterialTheme.typography.titleMedium)
            TextButton({ confirm = Confirm("Gespräch löschen?",
                "Text, Vorschau und Verlauf werden auf diesem Gerät gelöscht.", "Gespräch löschen") { vm.clearSession() } }) {
                Text("Gespräch und Verlauf löschen")
            }
            // The format has no year. It is rebuilt on each composition and used only for the
            // history lines below.
            val time = SimpleDateFormat("dd.MM. HH:mm:ss", Locale.GERMAN)
            // Entries appear in the vm's order; the tests show the newest entry first.
            vm.evidence.forEach {
                Text("${time.format(Date(it.time))} · ${it.source} → ${it.target} · ${it.status}\n" +
                    "Original: ${it.original}\nGeprüft: ${it.review}\nVorgelesen: ${it.sentToTts} (${it.voice})")
            }
        }
        // Outside taps, Abbrechen and the confirm button all clear confirm. The confirm button
        // clears it before running the stored action.
        confirm?.let { shown ->
            AlertDialog({ confirm = null },
                confirmButton = { TextButton({ confirm = null; shown.action() }) { Text(shown.button) } },
                dismissButton = { TextButton({ confirm = null }) { Text("Abbrechen") } },
                title = { Text(shown.title) }, text = { Text(shown.body) })
        }
    } }
}

/**
 * Shows a button with the side's name and language label; it opens a menu of vm.languages, and
 * choosing an entry closes the menu and passes the code to pick.
 */
@Composable
private fun LanguagePicker(vm: BubbleViewModel, name: String, code: String, pick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }) { Text("$name: ${vm.label(code)}") }
        DropdownMenu(open, { open = false }) {
            vm.languages.forEach {
                DropdownMenuItem({ Text(vm.label(it)) }, { open = false; pick(it) })
            }
        }
    }
}
