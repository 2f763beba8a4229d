/*
 * Runs Robolectric tests that start MainActivity through launch, drive the screen with click and
 * read it with shown, then check the view model behind it. They cover start-up resources, the
 * language pair and history kept across restarts, direction switching, the input length limit,
 * offline speech through the shadow TextToSpeech, the voice-settings fallback, confirmation before
 * clearing, and stopping playback when the activity stops. Between launches a test pauses, stops
 * and destroys the controller, so the next launch reads only what was stored.
 */
package art.dinkel.bubblefish

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The fifth argument false marks the voice as needing no network; speaking is refused until
     * such a voice exists.
     */
    private fun germanVoice() = ShadowTextToSpeech.addVoice(
        Voice("de-DE-local", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))

    /** A same-language pair passes the text through, so the preview needs no translation pack. */
    private fun preview(vm: BubbleViewModel, text: String) {
        vm.pair("de", "de"); vm.edit(text); click("Übersetzen")
    }

    @Test fun startShowsTheScreenAndItsResources() {
        val app = launch()
        assertTrue(shown(app.vm.notice))
        assertTrue(shown("A: Deutsch") && shown("B: Thailändisch") && shown("A spricht"))
        // Nothing is installed at start, so all three parts of the readiness line read "fehlt".
        assertTrue(shown("Deutsch → Thailändisch: Erkennung fehlt · Übersetzung fehlt · Stimme fehlt"))
        val activity = app.get()
        val res = activity.resources
        assertEquals("ic_fish", res.getResourceEntryName(R.drawable.ic_fish))
        assertEquals("google_translate_attribution", res.getResourceEntryName(R.drawable.google_translate_attribution))
        assertNotNull(res.getDrawable(R.drawable.ic_fish, null))
        assertEquals(R.style.AppTheme, activity.applicationInfo.theme)
        val xml = res.getXml(R.xml.data_extraction_rules)
        // Advances to the first start tag and fails if the document ends before one appears.
        while (xml.next() != XmlPullParser.START_TAG) assertTrue(xml.eventType != XmlPullParser.END_DOCUMENT)
        assertEquals("data-extraction-rules", xml.name)
    }

    @Test fun languagePairIsKeptAcrossRestarts() {
        launch().apply { vm.pair("fr", "ja") }.pause().stop().destroy()
        val vm = launch().vm
        assertEquals("fr" to "ja", vm.languageA to vm.languageB)
        assertTrue(shown("A: Französisch") && shown("B: Japanisch"))
    }

    @Test fun switchingTheSpeakerReversesTheDirection() {
        val vm = launch().vm
        click("B spricht")
        assertEquals("th" to "de", vm.conversation.source to vm.conversation.target)
        click("A spricht")
        assertEquals("de" to "th", vm.conversation.source to vm.conversation.target)
    }

    @Test fun textOverFourThousandCharactersIsRefused() {
        val vm = launch().vm
        // Types through the SetText action of the first node that has one, which is the text
        // field.
        fun type(text: String) = nodes().first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        type("Hallo")
        assertEquals("Hallo", vm.conversation.review)
        // 4001 characters is one over the limit, so the review stays "Hallo" and a notice appears.
        type("x".repeat(4001))
        assertEquals("Hallo", vm.conversation.review)
        assertTrue(shown("Maximal 4000 Zeichen"))
    }

    @Test fun speaksThePreviewWithAnOfflineVoice() {
        val vm = launch().vm
        preview(vm, "Guten Morgen")
        click("Vorlesen")
        // Without a voice the first try is refused with a notice. After a voice is added, the
        // shadow engine receives the text and the history entry ends COMPLETED.
        assertTrue(shown("Keine installierte Offline-Stimme"))
        germanVoice()
        click("Vorlesen")
        assertEquals("Guten Morgen", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals(Playback.COMPLETED, vm.evidence.single().status)
        assertFalse(vm.conversation.speaking)
        assertTrue(shown("TTS-Engine meldet abgeschlossen"))
    }

    @Test fun voiceSettingsOpensTheFirstScreenThatExists() {
        val activity = launch().get()
        // With activity checking on, starting an unresolvable intent fails, so the first click
        // finds no screen. Once ACTION_SETTINGS resolves, the second click starts it.
        shadowOf(activity.application).checkActivities(true)
        click("Stimmen verwalten")
        assertTrue(shown("Keine passende Stimmenverwaltung gefunden"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Settings" } })
        click("Stimmen verwalten")
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun historyIsNewestFirstAtMostHundredAndRestoresUnfinished() {
        // Fills the stored history with 100 entries: e0 is left PLAYING and time equals the index.
        val stored = JSONArray((0 until 100).map {
            JSONObject().put("id", "e$it").put("source", "de").put("target", "th").put("original", "o")
                .put("review", "r").put("translation", "t").put("sent", "t").put("voice", "v")
                .put("status", if (it == 0) "PLAYING" else "COMPLETED").put("time", it.toLong())
        })
        RuntimeEnvironment.getApplication().getSharedPreferences("bubblefish-private", Context.MODE_PRIVATE)
            .edit().putString("evidence", stored.toString()).commit()
        var app = launch()
        // An entry stored as PLAYING comes back as INTERRUPTED. e0 is still first, so the stored
        // order is kept rather than sorted by time.
        assertEquals(Playback.INTERRUPTED, app.vm.evidence.first().status)
        germanVoice()
        preview(app.vm, "Neu")
        click("Vorlesen")
        app.pause().stop().destroy()
        app = launch()
        // The list stays at 100: the new entry is at index 0, e0 moves to 1 and e1 to 2, and e99
        // is dropped, so the last entry is e98.
        assertEquals(100, app.vm.evidence.size)
        assertEquals("Neu", app.vm.evidence.first().sentToTts)
        assertEquals("e1" to "e98", app.vm.evidence[2].id to app.vm.evidence.last().id)
    }

    @Test fun clearingRunsOnlyAfterConfirm() {
        val vm = launch().vm
        vm.edit("Hallo")
        click("Gespräch und Verlauf löschen")
        // Cancelling the dialog must leave the text untouched.
        click("Abbrechen")
        assertEquals("Hallo", vm.conversation.review)
        click("Gespräch und Verlauf löschen")
        assertTrue(shown("Gespräch löschen?"))
        assertEquals("Hallo", vm.conversation.review)
        // click matches the whole text, so this hits the dialog button and not "Gespräch und
        // Verlauf löschen" or the title with its question mark.
        click("Gespräch löschen")
        assertEquals("", vm.conversation.review)
        assertTrue(shown("Gespräch auf diesem Gerät gelöscht."))
    }

    @Test fun stoppingTheAppStopsPlayback() {
        val app = launch()
        germanVoice()
        preview(app.vm, "Bis gleich")
        // Stopping the activity without destroying it must mark the running entry INTERRUPTED;
        // idle lets the stop's effects run first.
        app.vm.speak()
        app.pause().stop()
        idle()
        assertEquals(Playback.INTERRUPTED, app.vm.evidence.single().status)
        assertFalse(app.vm.conversation.speaking)
    }
}
