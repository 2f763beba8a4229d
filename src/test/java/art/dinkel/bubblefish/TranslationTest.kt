/*
 * Checks BubbleViewModel's translation packs and on-device translation under Robolectric: loading,
 * deleting and refreshing pack status, then turning a draft into a preview. Each test launches the
 * app, waits for the status strings in translationModels to settle, and then acts through the view
 * model or by clicking visible labels. The translator prefixes its input with the target code, so
 * "[th] Guten Morgen" shows that a de→th translation ran.
 */
package art.dinkel.bubblefish

import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    /**
     * Requests every pack first, then waits until all of them read "Installiert", so the downloads
     * can finish in any order.
     */
    private fun load(vm: BubbleViewModel, vararg codes: String) {
        codes.forEach { vm.translationPack(it, false) }
        waitFor { codes.all { vm.translationModels[it] == "Installiert" } }
    }

    @Test fun translationPacksLoadAndDelete() {
        val vm = launch().vm
        waitFor { vm.translationModels["th"] == "Nicht installiert" }
        assertEquals("Installiert", vm.translationModels["en"])
        vm.translationPack("th", false)
        vm.translationPack("th", true)
        // The status changes synchronously, before the download task completes.
        assertEquals("Lädt …", vm.translationModels["th"])
        waitFor { vm.translationModels["th"] == "Installiert" }
        vm.refreshModels()
        // After the refresh, "de" reads as not installed, while "en" always counts as downloaded.
        waitFor { vm.translationModels["th"] == "Installiert" && vm.translationModels["de"] == "Nicht installiert" }
        vm.translationPack("th", true)
        waitFor { vm.translationModels["th"] == "Nicht installiert" }
    }

    @Test fun translatesOnTheDeviceOnceThePacksAreThere() {
        val vm = launch().vm
        vm.edit("Guten Morgen")
        waitFor { vm.translationModels["th"] == "Nicht installiert" }
        click("Übersetzen")
        // With the packs missing, the click only sets this notice and starts no download.
        assertEquals("Übersetzungspakete fehlen. Unter Pakete bewusst laden.", vm.notice)
        load(vm, "de", "th")
        click("Übersetzen")
        waitFor { vm.conversation.preview != null }
        assertEquals("[th] Guten Morgen", vm.conversation.preview!!.text)
        assertTrue(shown("[th] Guten Morgen") && shown("Vorschau prüfen."))
    }

    @Test fun sameLanguagePassesThroughAndAFailureGivesItsNotice() {
        val vm = launch().vm
        vm.pair("de", "de")
        vm.edit("Servus")
        vm.translate()
        // When the source and target languages match, the text passes through unchanged and no
        // pack is needed.
        assertEquals("Servus", vm.conversation.preview!!.text)
        load(vm, "de", "th")
        vm.pair("de", "th")
        vm.edit("Servus")
        // The model disappears behind the app's back.
        val removed = RemoteModelManager.getInstance().deleteDownloadedModel(TranslateRemoteModel.Builder("th").build())
        // Waiting for the delete to complete ensures the translator finds "th" missing.
        waitFor { removed.isComplete }
        vm.translate()
        // The failure arrives asynchronously, so the test waits for working to clear before
        // checking the preview.
        waitFor { !vm.working }
        assertNull(vm.conversation.preview)
        assertEquals("Lokale Übersetzung fehlgeschlagen. Pakete prüfen oder Text kürzen.", vm.notice)
    }
}
