package br.com.lansalia.vaelon.start

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import br.com.lansalia.vaelon.stubs.VaelonApiStub
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * The wake word's surroundings. Android's speech part: a speech recognition service (installed at
 * the start), the recognizer that hears what a script says, the text-to-speech engine (a pt-BR
 * voice; its onInit) and the media player; and the VÆLON API stand-in.
 * - {"hear":["Cortana, como está o carro?"]}: the listening recognizer's results (alternatives);
 *   with "partial":true they come as partial results and the recognizer then times out.
 * - {"speech":{"available":false}} / {"speech":{"available":true}}: removes / installs the
 *   recognition service.
 * - {"api":{"accessToken":…,"refreshToken":…,"expiresAt":epochSeconds}}: serves the API stand-in
 *   knowing only that session.
 * Prints {"speak":text} for each text the engine receives, {"play":{"mime":"audio/mpeg","bytes":n}}
 * for each MP3 the player starts and {"api":"POST /path?query status"} for each request answered.
 */
class WakeWordLines : StartExtension {
    override val kinds = setOf("hear", "speech", "api")

    private val app = RuntimeEnvironment.getApplication()
    private var heard: Intent? = null
    private var engine: TextToSpeech? = null
    private var spoken = 0
    private val sizes = mutableMapOf<DataSource, Long>()
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val played = mutableSetOf<ShadowMediaPlayer>()
    /** The stand-in's requests already printed (its log outlives a session until it is seeded). */
    private var printedRequests = VaelonApiStub.requests.size

    init {
        recognitionService(available = true)
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pt-BR"))
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source)
            sizes[source] = File(path as String).length()
            ShadowMediaPlayer.MediaInfo(PLAYBACK_MS, 0)
        }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, player -> players += player }
    }

    override fun run(session: StartSession, command: JSONObject) {
        command.optJSONObject("speech")?.let { recognitionService(it.getBoolean("available")) }
        command.optJSONObject("api")?.let { printedRequests = 0; VaelonApiStub.seed(it.toString()) }
        val said = command.optJSONArray("hear") ?: return
        session.pump(LISTEN_TIMEOUT_MS) { listening() != null }
        val recognizer = listening() ?: throw IllegalStateException("No speech recognizer is listening")
        heard = recognizer.lastRecognizerIntent
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList((0 until said.length()).map(said::getString)))
        }
        recognizer.triggerOnReadyForSpeech(Bundle())
        if (command.optBoolean("partial")) {
            recognizer.triggerOnPartialResults(results)
            recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        } else {
            recognizer.triggerOnResults(results)
        }
    }

    /** The latest recognizer, once it has started a listening session not yet answered. */
    private fun listening() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
        ?.takeIf { !it.isDestroyed && it.lastRecognizerIntent != null && it.lastRecognizerIntent !== heard }

    private fun recognitionService(available: Boolean) {
        val packageManager = shadowOf(app.packageManager)
        if (!available) {
            packageManager.removeService(RECOGNIZER)
            return
        }
        packageManager.installPackage(
            PackageInfo().apply {
                packageName = RECOGNIZER.packageName
                applicationInfo = ApplicationInfo().apply { packageName = RECOGNIZER.packageName }
            }
        )
        packageManager.addServiceIfNotPresent(RECOGNIZER)
        packageManager.addIntentFilterForService(RECOGNIZER, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    override fun drain(session: StartSession) {
        val latest = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (latest != null && latest !== engine) {
            engine = latest
            spoken = 0
            shadowOf(latest).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        engine?.let { tts ->
            val texts = shadowOf(tts).spokenTextList
            while (spoken < texts.size) session.emit(JSONObject().put("speak", texts[spoken++]))
        }
        players.filter { it !in played && it.state == ShadowMediaPlayer.State.STARTED }.forEach { player ->
            played += player
            session.emit(JSONObject().put("play", JSONObject().put("mime", "audio/mpeg").put("bytes", sizes[player.dataSource])))
        }
        val answered = VaelonApiStub.requests
        while (printedRequests < answered.size) session.emit(JSONObject().put("api", answered[printedRequests++]))
    }

    companion object {
        private val RECOGNIZER = ComponentName(
            "com.google.android.googlequicksearchbox",
            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService"
        )
        private const val LISTEN_TIMEOUT_MS = 10_000L
        private const val PLAYBACK_MS = 1_000
    }
}
