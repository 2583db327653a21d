/*
 * Runs a foreground Android service that keeps the platform speech recognizer listening in a loop
 * for a wake phrase and then a spoken command, and answers aloud. Recognizer callbacks feed
 * WakeWordConversationState and the decision functions, which choose to ignore the input, prompt
 * for a command, or handle one. Commands go to the app through WakeWordCommandBridge when it is
 * active, or otherwise to WakeWordBackgroundAssistant on a single worker thread. Callbacks from
 * text-to-speech, MediaPlayer and the worker post back through mainHandler before touching service
 * flags, and scheduled listening returns early while speaking is set, so listening resumes only
 * once a speech path clears it. The active flag is mirrored in SharedPreferences so that a restart
 * with a null intent can decide whether to resume, and the top-level functions at the end rank
 * text-to-speech voices for Portuguese.
 */
package br.com.lansalia.vaelon.wakeword

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import br.com.lansalia.vaelon.MainActivity
import br.com.lansalia.vaelon.R

import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executors

class WakeWordService : Service(), RecognitionListener, TextToSpeech.OnInitListener {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Tracks the command window; callbacks read awaitingCommand before changing anything so that the
   * decision uses the state that held when the utterance began.
   */
  private val conversationState = WakeWordConversationState()
  /**
   * Text requested before the text-to-speech engine finished initializing; onInit drains it in
   * arrival order.
   */
  private val pendingSpeech = ArrayDeque<String>()

  private lateinit var notificationManager: NotificationManager
  private lateinit var preferences: SharedPreferences

  private var recognizer: SpeechRecognizer? = null
  private var textToSpeech: TextToSpeech? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Set by startListeningService and cleared only by stopListeningService; every delayed restart,
   * notification update and wake-lock renewal checks it, so work queued before a stop becomes a
   * no-op.
   */
  private var active = false
  /**
   * True from the moment startListening is issued until the next onResults or onError, so
   * overlapping scheduled starts skip instead of calling startListening twice.
   */
  private var listening = false
  private var speaking = false
  /**
   * Together with ttsUnavailable this gives three states: both false means the engine is
   * initializing and text is queued, ttsReady means text is spoken, and ttsUnavailable means
   * speech is skipped and listening resumes.
   */
  private var ttsReady = false
  private var ttsUnavailable = false
  /**
   * Counts accepted utterances that have not reported done or error; speaking is cleared only when
   * this reaches zero.
   */
  private var queuedUtterances = 0
  private var foregroundStarted = false
  /**
   * Bitmask last passed to startForeground, compared in ensureForegroundTypes to avoid restarting
   * foreground with the same types.
   */
  private var foregroundTypes = 0
  /**
   * Assigned only in onError, so once the on-device recognizer is abandoned every later
   * createRecognizer call uses the system recognizer.
   */
  private var requiresSystemRecognizerFallback = false
  private var usingOnDeviceRecognizer = false
  /**
   * Latest partial hypotheses, replaced on each partial callback; merged into final results or
   * used to salvage a timeout, then cleared.
   */
  private var partialAlternatives: List<String> = emptyList()
  private var generatedSpeechPlayer: MediaPlayer? = null
  private var generatedSpeechFile: File? = null
  /**
   * True while MediaPlayer plays assistant audio, so that text-to-speech callbacks arriving then
   * (stop is called on the engine) do not clear speaking or restart listening.
   */
  private var generatedSpeechActive = false
  private lateinit var backgroundAssistant: WakeWordBackgroundAssistant
  /**
   * One worker thread, so background commands run one at a time in submission order.
   */
  private val commandExecutor = Executors.newSingleThreadExecutor()

  override fun onCreate() {
    super.onCreate()
    notificationManager = getSystemService(NotificationManager::class.java)!!
    preferences = getSharedPreferences(
      WAKE_WORD_PREFERENCES_NAME,
      MODE_PRIVATE
    )
    backgroundAssistant = WakeWordBackgroundAssistant(applicationContext)
    createNotificationChannel()
    // Engine initialization is asynchronous; until onInit runs, speak queues text in
    // pendingSpeech.
    textToSpeech = TextToSpeech(applicationContext, this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent is the system restarting a sticky service; it resumes only if the last stored
    // state was active, otherwise the service stops without asking to be restarted.
    if (intent == null && !preferences.getBoolean(KEY_ACTIVE, false)) {
      stopSelf()
      return Service.START_NOT_STICKY
    }
    when (intent?.action) {
      ACTION_SPEAK -> {
        // Listening restarts only if it was already on, but the requested speech is delivered
        // either way.
        if (preferences.getBoolean(KEY_ACTIVE, false)) startListeningService()
        intent?.getStringExtra(EXTRA_SPEECH)?.let(::speak)
        return Service.START_STICKY
      }
      ACTION_STOP -> {
        stopListeningService()
        return Service.START_NOT_STICKY
      }
      else -> {
        // Any action other than SPEAK or STOP, including ACTION_START and a null-intent restart,
        // takes this branch.
        if (hasMicrophonePermission() && SpeechRecognizer.isRecognitionAvailable(this)) {
          startListeningService()
          return Service.START_STICKY
        }
        stopListeningService()
        return Service.START_NOT_STICKY
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Idempotent: the first call persists active, takes the wake lock and enters the foreground;
   * later calls only ensure a recognizer exists and reschedule listening.
   */
  private fun startListeningService() {
    if (!active) {
      active = true
      preferences.edit().putBoolean(KEY_ACTIVE, true).apply()
      acquireWakeLock()
      ensureForegroundTypes()
    }
    if (recognizer == null) createRecognizer()
    scheduleListening(delayMs = 250)
  }

  private fun createRecognizer() {
    // On-device recognition is chosen only on API 31 or newer, when the platform reports it
    // available and no earlier error forced the fallback.
    val canUseOnDevice = !requiresSystemRecognizerFallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      SpeechRecognizer.isOnDeviceRecognitionAvailable(this)
    recognizer = try {
      if (canUseOnDevice) {
        usingOnDeviceRecognizer = true
        SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
      } else {
        usingOnDeviceRecognizer = false
        SpeechRecognizer.createSpeechRecognizer(this)
      }
    } catch (_: Throwable) {
      usingOnDeviceRecognizer = false
      SpeechRecognizer.createSpeechRecognizer(this)
    }.also { it.setRecognitionListener(this) }
  }

  private fun scheduleListening(delayMs: Long = RESTART_DELAY_MS) {
    // Removing pending starts by token keeps at most one start queued; the newest delay replaces
    // any earlier one.
    mainHandler.removeCallbacksAndMessages(RECOGNIZER_RESTART_TOKEN)
    mainHandler.postAtTime(
      {
        if (!active || speaking || listening) return@postAtTime
        runCatching {
          partialAlternatives = emptyList()
          listening = true
          updateListeningPreference(true)
          recognizer?.startListening(recognitionIntent())
        }.onFailure {
          listening = false
          updateListeningPreference(false)
          scheduleListening(delayMs = 1_800)
        }
      },
      RECOGNIZER_RESTART_TOKEN,
      SystemClock.uptimeMillis() + delayMs
    )
  }

  /**
   * Requests pt-BR only, up to five alternatives, and partial results so that timeouts can still
   * be interpreted; offline is preferred only with the on-device recognizer.
   */
  private fun recognitionIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    putExtra(
      RecognizerIntent.EXTRA_LANGUAGE_MODEL,
      RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
    )
    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pt-BR")
    putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, usingOnDeviceRecognizer)
  }

  override fun onReadyForSpeech(params: Bundle?) {
    // A non-null delay marks an open command window, which gets a silence timeout and a different
    // notification text.
    val timeoutDelay = conversationState.commandRecognizerReady(SystemClock.uptimeMillis())
    if (timeoutDelay != null) scheduleCommandSilenceTimeout(timeoutDelay)
    updateNotification(if (timeoutDelay != null) "Ouvindo seu comando" else "Aguardando “Cortana”")
  }

  override fun onBeginningOfSpeech() {
    conversationState.speechStarted()
    // Speech has begun, so the silence timeout must not cut the command window short.
    cancelCommandSilenceTimeout()
  }

  override fun onRmsChanged(rmsdB: Float) = Unit

  override fun onBufferReceived(buffer: ByteArray?) = Unit

  override fun onEndOfSpeech() = Unit

  override fun onPartialResults(partialResults: Bundle?) {
    partialAlternatives = partialResults
      ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      .orEmpty()
  }

  override fun onEvent(eventType: Int, params: Bundle?) = Unit

  /**
   * Order matters: the command-window flag is read before any reset, the silence timeout is
   * cancelled, then the partial alternatives are tried before the error is classified for
   * recovery.
   */
  override fun onError(error: Int) {
    val hadCommandWindow = conversationState.awaitingCommand
    listening = false
    updateListeningPreference(false)
    cancelCommandSilenceTimeout()
    // Timeouts may still carry a usable wake word or command in the partial results.
    val timeoutRecognition = if (
      error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
      error == SpeechRecognizer.ERROR_NO_MATCH
    ) {
      recoverWakeWordRecognitionFromPartials(partialAlternatives, hadCommandWindow)
    } else null
    // A command recovered from partials is handled as if it came from onResults, truncated to 600
    // characters.
    if (timeoutRecognition?.type == WakeWordRecognitionDecisionType.COMMAND) {
      val command = timeoutRecognition.command.orEmpty().take(MAX_COMMAND_LENGTH)
      partialAlternatives = emptyList()
      conversationState.closeCommandWindow()
      handleRecognizedCommand(command)
      return
    }
    if (timeoutRecognition?.type == WakeWordRecognitionDecisionType.PROMPT_FOR_COMMAND) {
      partialAlternatives = emptyList()
      conversationState.requestCommand()
      speak(WakeWordContract.ACKNOWLEDGEMENT)
      return
    }
    // For a timeout while not speaking, the state returns how much of the command window remains,
    // or null if there is none. For example, with 3000 ms left the retry starts after min(120,
    // 3000) = 120 ms, and with 50 ms left after 50 ms.
    val timeoutDelay = if (
      !speaking && (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
        error == SpeechRecognizer.ERROR_NO_MATCH)
    ) conversationState.remainingSilentWindow(SystemClock.uptimeMillis()) else null
    partialAlternatives = emptyList()

    if (timeoutDelay != null) {
      scheduleCommandSilenceTimeout(timeoutDelay)
      scheduleListening(delayMs = COMMAND_RETRY_DELAY_MS.coerceAtMost(timeoutDelay))
      return
    }
    // While speaking, the window stays open so that a prompt that is still playing keeps its
    // command window.
    if (!speaking) conversationState.closeCommandWindow()

    when (wakeWordRecoveryFor(error, usingOnDeviceRecognizer)) {
      WakeWordRecognitionRecovery.STOP -> {
        stopListeningService()
        return
      }
      WakeWordRecognitionRecovery.SWITCH_TO_SYSTEM -> {
        // Setting the flag before createRecognizer makes the replacement the system recognizer;
        // the old one is destroyed first so only one listener remains.
        requiresSystemRecognizerFallback = true
        runCatching { recognizer?.destroy() }
        recognizer = null
        createRecognizer()
      }
      WakeWordRecognitionRecovery.RETRY -> Unit
    }
    // RETRY falls through to here with the default 900 ms delay; SWITCH_TO_SYSTEM also restarts
    // with the new recognizer.
    if (active && !speaking) scheduleListening()
  }

  override fun onResults(results: Bundle?) {
    val wasAwaitingCommand = conversationState.awaitingCommand
    listening = false
    updateListeningPreference(false)
    cancelCommandSilenceTimeout()
    // Final results come first and partials follow; distinct keeps the first occurrence, so final
    // ["a","b"] plus partial ["b","c"] yields ["a","b","c"].
    val alternatives = (
      results
        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        .orEmpty() + partialAlternatives
    ).distinct()
    partialAlternatives = emptyList()
    val decision = decideWakeWordRecognition(alternatives, wasAwaitingCommand)
    when (decision.type) {
      WakeWordRecognitionDecisionType.COMMAND -> {
        val command = decision.command.orEmpty().take(MAX_COMMAND_LENGTH)
        conversationState.closeCommandWindow()
        handleRecognizedCommand(command)
      }
      WakeWordRecognitionDecisionType.PROMPT_FOR_COMMAND -> {
        conversationState.requestCommand()
        speak(WakeWordContract.ACKNOWLEDGEMENT)
      }
      WakeWordRecognitionDecisionType.IGNORE -> {
        // Unrelated speech inside a command window closes it, so the next command needs the wake
        // phrase again.
        if (wasAwaitingCommand) conversationState.closeCommandWindow()
        scheduleListening()
      }
    }
  }

  /**
   * The processing acknowledgement is spoken first, which cancels the recognizer; listening
   * resumes when that speech or the later answer finishes.
   */
  private fun handleRecognizedCommand(command: String) {
    speak(WakeWordContract.PROCESSING_ACKNOWLEDGEMENT)
    if (WakeWordBackgroundState.isAppActive()) {
      WakeWordCommandBridge.emit(command)
      return
    }
    // Commands that need location may add the location foreground type before the background work
    // starts.
    if (wakeWordCommandNeedsCurrentLocation(command)) ensureForegroundTypes()
    updateNotification("Processando comando em segundo plano")
    // Runs on the worker thread; only cacheGeneratedSpeech and the bridge emit happen off the main
    // thread, and playback is posted back.
    commandExecutor.execute {
      val result = backgroundAssistant.answer(command)
      val audioFile = result.audioMp3?.let { cacheGeneratedSpeech(it) }
      WakeWordBackgroundResultBridge.emit()
      mainHandler.post {
        // If the service was stopped while the answer was computed, the cached audio is deleted
        // and nothing is spoken.
        if (!active) {
          audioFile?.delete()
          return@post
        }
        if (audioFile != null) speakGeneratedAudio(audioFile, result.text) else speak(result.text)
      }
    }
  }

  /**
   * Three failure routes (init failure, missing engine, unsupported pt-BR) all mark speech
   * unavailable and resume listening.
   */
  override fun onInit(status: Int) {
    if (status != TextToSpeech.SUCCESS) {
      ttsUnavailable = true
      resumeAfterUnavailableSpeech()
      return
    }
    val engine = textToSpeech
    if (engine == null) {
      ttsUnavailable = true
      resumeAfterUnavailableSpeech()
      return
    }
    val languageResult = engine.setLanguage(Locale.forLanguageTag("pt-BR"))
    if (languageResult == TextToSpeech.LANG_MISSING_DATA ||
      languageResult == TextToSpeech.LANG_NOT_SUPPORTED
    ) {
      ttsUnavailable = true
      resumeAfterUnavailableSpeech()
      return
    }
    // Voice selection is wrapped so that any failure leaves the engine's default voice in place.
    runCatching {
      val selected = selectWakeWordVoice(
        engine.voices.orEmpty().map { voice ->
          WakeWordVoiceCandidate(
            name = voice.name,
            languageTag = voice.locale.toLanguageTag(),
            quality = voice.quality,
            latency = voice.latency,
            requiresNetwork = voice.isNetworkConnectionRequired,
            installed = voice.features?.contains("notInstalled") != true
          )
        }
      )
      // The candidate is mapped back to the platform Voice by name; a null selection matches
      // nothing and keeps the default.
      val voice = engine.voices.orEmpty().firstOrNull { it.name == selected?.name }
      if (voice != null) engine.voice = voice
    }
    engine.setSpeechRate(NATURAL_TTS_RATE)
    engine.setPitch(NATURAL_TTS_PITCH)
    engine.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    )
    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) = Unit
      override fun onDone(utteranceId: String?) = speechFinished()
      @Suppress("DEPRECATION")
      override fun onError(utteranceId: String?) = speechFinished()
    })
    ttsUnavailable = false
    ttsReady = true
    // Speaking is set before the queued texts are reposted through speak, so a listening start
    // already scheduled cannot run in between.
    val queued = pendingSpeech.toList()
    pendingSpeech.clear()
    speaking = queued.isNotEmpty()
    queued.forEach(::speak)
  }

  private fun speak(value: String) {
    // Text is trimmed and capped at 900 characters; blank input returns without touching any
    // state.
    val text = value.trim().take(MAX_SPEECH_LENGTH)
    if (text.isBlank()) return
    // Posted so callers on any thread get main-thread state changes; each call stops generated
    // audio, cancels the recognizer and silence timeout, and marks speaking.
    mainHandler.post {
      releaseGeneratedSpeechResources()
      cancelCommandSilenceTimeout()
      speaking = true
      listening = false
      updateListeningPreference(false)
      runCatching { recognizer?.cancel() }
      updateNotification("VÆLON respondendo")
      when {
        !ttsReady && ttsUnavailable -> resumeAfterUnavailableSpeech()
        !ttsReady -> pendingSpeech.addLast(text)
        else -> {
          val engine = textToSpeech
          if (engine == null) {
            ttsUnavailable = true
            resumeAfterUnavailableSpeech()
          } else {
            // Flush only when nothing of ours is pending and the engine is idle; otherwise append
            // so earlier utterances still play.
            val queueMode = if (queuedUtterances > 0 || engine.isSpeaking) {
              TextToSpeech.QUEUE_ADD
            } else {
              TextToSpeech.QUEUE_FLUSH
            }
            val accepted = engine.speak(
              text,
              queueMode,
              null,
              "vaelon-wake-${System.currentTimeMillis()}"
            ) == TextToSpeech.SUCCESS
            // Only accepted utterances are counted. A rejected one goes straight through the
            // finish path so listening can resume, unless an earlier one is still queued or
            // playing: its own completion resumes listening.
            queuedUtterances += if (accepted) 1 else 0
            if (!accepted && queuedUtterances == 0) speechFinished()
          }
        }
      }
    }
  }

  /**
   * Each done or error callback decrements the count; for example two accepted utterances go 2 → 1
   * → 0, and only the last one clears speaking and restarts listening after 400 ms.
   */
  private fun speechFinished() {
    mainHandler.post {
      if (generatedSpeechActive) return@post
      if (queuedUtterances > 0) queuedUtterances -= 1
      if (queuedUtterances <= 0) {
        speaking = false
        if (active) scheduleListening(delayMs = COMMAND_TIMEOUT_RESTART_DELAY_MS)
      }
    }
  }

  /**
   * Drops queued text and counters, then restarts listening if no listen is in progress, so an
   * unavailable engine never leaves the service stuck in speaking.
   */
  private fun resumeAfterUnavailableSpeech() {
    mainHandler.post {
      if (generatedSpeechActive) return@post
      pendingSpeech.clear()
      queuedUtterances = 0
      speaking = false
      updateNotification(
        if (conversationState.awaitingCommand) "Resposta de voz indisponível · ouvindo seu comando"
        else "Resposta de voz indisponível · aguardando “Cortana”"
      )
      if (active && !listening) scheduleListening(delayMs = COMMAND_TIMEOUT_RESTART_DELAY_MS)
    }
  }

  /**
   * At most one timeout is pending because of the token. When it fires, expireIfSilent decides
   * whether the window expired; if it did, the recognizer is cancelled and wake-phrase listening
   * restarts.
   */
  private fun scheduleCommandSilenceTimeout(delayMs: Long) {
    cancelCommandSilenceTimeout()
    mainHandler.postAtTime(
      {
        if (!active || !conversationState.expireIfSilent()) return@postAtTime
        listening = false
        updateListeningPreference(false)
        updateNotification("Aguardando “Cortana”")
        runCatching { recognizer?.cancel() }
        scheduleListening(delayMs = COMMAND_TIMEOUT_RESTART_DELAY_MS)
      },
      COMMAND_SILENCE_TIMEOUT_TOKEN,
      SystemClock.uptimeMillis() + delayMs
    )
  }

  private fun cancelCommandSilenceTimeout() {
    mainHandler.removeCallbacksAndMessages(COMMAND_SILENCE_TIMEOUT_TOKEN)
  }

  /**
   * Runs on the worker thread and writes the MP3 into the cache directory; a partly written file
   * is deleted and null sends the caller to text-to-speech.
   */
  private fun cacheGeneratedSpeech(audio: ByteArray): File? {
    var file: File? = null
    return try {
      file = File.createTempFile("vaelon-assistant-", ".mp3", cacheDir)
      file.writeBytes(audio)
      file
    } catch (_: Exception) {
      file?.delete()
      null
    }
  }

  /**
   * Silences text-to-speech, empties its queue and cancels the recognizer before playback. The
   * player and file become the current pair, and every callback checks player identity so
   * callbacks from a replaced player are ignored.
   */
  private fun speakGeneratedAudio(file: File, fallbackText: String) {
    releaseGeneratedSpeechResources()
    cancelCommandSilenceTimeout()
    speaking = true
    generatedSpeechActive = true
    listening = false
    updateListeningPreference(false)
    runCatching { recognizer?.cancel() }
    pendingSpeech.clear()
    queuedUtterances = 0
    textToSpeech?.stop()
    updateNotification("VÆLON respondendo")
    val player = MediaPlayer()
    generatedSpeechPlayer = player
    generatedSpeechFile = file
    runCatching {
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      player.setDataSource(file.absolutePath)
      player.setOnPreparedListener { prepared ->
        if (generatedSpeechPlayer !== prepared || !active) {
          if (generatedSpeechPlayer === prepared) releaseGeneratedSpeechResources()
          return@setOnPreparedListener
        }
        runCatching { prepared.start() }.onFailure {
          fallbackFromGeneratedSpeech(prepared, fallbackText)
        }
      }
      player.setOnCompletionListener(::finishGeneratedSpeech)
      // Returning true marks the error as handled, which keeps MediaPlayer from also calling the
      // completion listener.
      player.setOnErrorListener { mediaPlayer, _, _ ->
        fallbackFromGeneratedSpeech(mediaPlayer, fallbackText)
        true
      }
      player.prepareAsync()
    }.onFailure {
      // Setup failures before prepareAsync use the same fallback to spoken text.
      fallbackFromGeneratedSpeech(player, fallbackText)
    }
  }

  /**
   * Only the current player may finish; releasing it deletes the file and clears
   * generatedSpeechActive, so listening can resume.
   */
  private fun finishGeneratedSpeech(player: MediaPlayer) {
    mainHandler.post {
      if (generatedSpeechPlayer !== player) return@post
      releaseGeneratedSpeechResources()
      speaking = false
      if (active) scheduleListening(delayMs = COMMAND_TIMEOUT_RESTART_DELAY_MS)
    }
  }

  /**
   * Releasing first clears generatedSpeechActive, so the text-to-speech path that speak starts is
   * not ignored by speechFinished.
   */
  private fun fallbackFromGeneratedSpeech(player: MediaPlayer, fallbackText: String) {
    mainHandler.post {
      if (generatedSpeechPlayer !== player) return@post
      releaseGeneratedSpeechResources()
      speaking = false
      if (active) speak(fallbackText)
    }
  }

  /**
   * Listeners are detached before stop and release so that no callback fires for a released
   * player; each step is wrapped so teardown continues, and calling this with no player only
   * clears the flag.
   */
  private fun releaseGeneratedSpeechResources() {
    generatedSpeechActive = false
    generatedSpeechPlayer?.let { player ->
      runCatching { player.setOnPreparedListener(null) }
      runCatching { player.setOnCompletionListener(null) }
      runCatching { player.setOnErrorListener(null) }
      runCatching { player.stop() }
      runCatching { player.release() }
    }
    generatedSpeechPlayer = null
    generatedSpeechFile?.delete()
    generatedSpeechFile = null
  }

  /**
   * Persists both flags as false and clears WakeWordBackgroundStore; a pending silence timeout
   * stays queued but returns early because active is false. The recognizer is only cancelled here
   * and is destroyed in onDestroy.
   */
  private fun stopListeningService() {
    active = false
    listening = false
    speaking = false
    conversationState.closeCommandWindow()
    pendingSpeech.clear()
    queuedUtterances = 0
    releaseGeneratedSpeechResources()
    partialAlternatives = emptyList()
    preferences.edit()
      .putBoolean(KEY_ACTIVE, false)
      .putBoolean(KEY_LISTENING, false)
      .apply()
    WakeWordBackgroundStore(applicationContext).clear()
    mainHandler.removeCallbacksAndMessages(RECOGNIZER_RESTART_TOKEN)
    runCatching { recognizer?.cancel() }
    textToSpeech?.stop()
    releaseWakeLock()
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    foregroundStarted = false
    foregroundTypes = 0
    stopSelf()
  }

  /**
   * Mirrors every change of listening into preferences.
   */
  private fun updateListeningPreference(value: Boolean) {
    preferences.edit().putBoolean(KEY_LISTENING, value).apply()
  }

  /**
   * The lock is not reference counted and has a 10-minute timeout that is renewed every 8 minutes
   * while active, leaving a 2-minute margin. Releasing before acquiring restarts the timeout
   * instead of stacking holds.
   */
  private fun acquireWakeLock() {
    mainHandler.removeCallbacksAndMessages(WAKE_LOCK_RENEWAL_TOKEN)
    val lock = wakeLock ?: getSystemService(PowerManager::class.java)!!
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:wake-word")
      .apply { setReferenceCounted(false) }
      .also { wakeLock = it }
    try {
      if (lock.isHeld) lock.release()
      lock.acquire(WAKE_LOCK_TIMEOUT_MS)
    } catch (_: Throwable) {
    }
    mainHandler.postAtTime(
      { if (active) acquireWakeLock() },
      WAKE_LOCK_RENEWAL_TOKEN,
      SystemClock.uptimeMillis() + WAKE_LOCK_RENEWAL_MS
    )
  }

  /**
   * Dropping the reference makes the next acquire create a fresh lock.
   */
  private fun releaseWakeLock() {
    mainHandler.removeCallbacksAndMessages(WAKE_LOCK_RENEWAL_TOKEN)
    val lock = wakeLock
    if (lock?.isHeld == true) {
      try {
        lock.release()
      } catch (_: Throwable) {
      }
    }
    wakeLock = null
  }

  /**
   * Low importance keeps the ongoing notification silent; channels exist only on API 26 and newer.
   */
  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Palavra de ativação Cortana",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "Mostra quando o VÆLON está aguardando a palavra Cortana."
        setShowBadge(false)
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  /**
   * The ongoing notification opens MainActivity when tapped and carries a stop action that sends
   * ACTION_STOP to this service.
   */
  private fun notification(text: String): Notification =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("VÆLON ouvindo “Cortana”")
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(openAppPendingIntent())
      .addAction(0, "Parar", stopPendingIntent())
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build()

  /**
   * Skipped when inactive, so late callbacks cannot repost the notification after stopForeground
   * removed it.
   */
  private fun updateNotification(text: String) {
    if (active) notificationManager.notify(NOTIFICATION_ID, notification(text))
  }

  private fun openAppPendingIntent(): PendingIntent {
    val intent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Request codes 0 and 1 keep the activity and stop PendingIntents distinct.
    return PendingIntent.getActivity(
      this,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  private fun stopPendingIntent(): PendingIntent {
    val intent = Intent(this, WakeWordService::class.java).setAction(ACTION_STOP)
    return PendingIntent.getService(
      this,
      1,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }

  private fun hasMicrophonePermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED

  private fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * Microphone type is added on API 30 and newer, location on API 29 and newer when either
   * location permission is held; for example API 34 with location permission requests MICROPHONE
   * or LOCATION.
   */
  private fun ensureForegroundTypes() {
    val microphoneTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    } else 0
    val requestedTypes =
      microphoneTypes or
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasLocationPermission()) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else 0)
    // Repeated calls with unchanged types do nothing.
    if (foregroundStarted && foregroundTypes == requestedTypes) return
    try {
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification("Diga “Cortana, você está acordada?”"),
        requestedTypes
      )
      foregroundStarted = true
      foregroundTypes = requestedTypes
    } catch (_: Throwable) {
      // Retry without the location type when it is rejected. If only the microphone types were
      // requested and failed, the service stops instead of recording outside the foreground.
      if (requestedTypes != microphoneTypes) {
        ServiceCompat.startForeground(
          this,
          NOTIFICATION_ID,
          notification("Diga “Cortana, você está acordada?”"),
          microphoneTypes
        )
        foregroundStarted = true
        foregroundTypes = microphoneTypes
      } else {
        stopListeningService()
      }
    }
  }

  /**
   * When the app's task is removed while active, the wake lock is renewed and listening restarts
   * after 250 ms.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    if (active && preferences.getBoolean(KEY_ACTIVE, false)) {
      acquireWakeLock()
      scheduleListening(delayMs = 250)
    }
    super.onTaskRemoved(rootIntent)
  }

  /**
   * Removes every pending main-thread callback and interrupts a running command. KEY_ACTIVE is
   * left as it is, so a sticky restart with a null intent resumes listening if the service was
   * active.
   */
  override fun onDestroy() {
    mainHandler.removeCallbacksAndMessages(null)
    releaseWakeLock()
    commandExecutor.shutdownNow()
    recognizer?.destroy()
    recognizer = null
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
    releaseGeneratedSpeechResources()
    pendingSpeech.clear()
    queuedUtterances = 0
    partialAlternatives = emptyList()
    conversationState.closeCommandWindow()
    updateListeningPreference(false)
    super.onDestroy()
  }

  companion object {
    /**
     * Any action other than SPEAK or STOP reaches the start branch of onStartCommand.
     */
    const val ACTION_START = "br.com.lansalia.vaelon.wakeword.START"
    const val ACTION_STOP = "br.com.lansalia.vaelon.wakeword.STOP"
    const val ACTION_SPEAK = "br.com.lansalia.vaelon.wakeword.SPEAK"
    const val EXTRA_SPEECH = "wake_word_speech"

    private const val WAKE_WORD_PREFERENCES_NAME = "vaelon_wake_word_state"
    private const val KEY_ACTIVE = "active"
    private const val KEY_LISTENING = "listening"
    private const val CHANNEL_ID = "vaelon_wake_word_v1"
    private const val NOTIFICATION_ID = 3311
    private const val RECOGNIZER_RESTART_TOKEN = "vaelon-wake-restart"
    private const val COMMAND_SILENCE_TIMEOUT_TOKEN = "vaelon-command-silence-timeout"
    private const val WAKE_LOCK_RENEWAL_TOKEN = "vaelon-wake-lock-renewal"
    /**
     * Renewal runs before expiry: 8 minutes against a 10-minute timeout.
     */
    private const val WAKE_LOCK_TIMEOUT_MS = 10 * 60_000L
    private const val WAKE_LOCK_RENEWAL_MS = 8 * 60_000L
    private const val RESTART_DELAY_MS = 900L
    /**
     * Short delay for retrying inside an open command window, capped by the remaining window time.
     */
    private const val COMMAND_RETRY_DELAY_MS = 120L
    private const val COMMAND_TIMEOUT_RESTART_DELAY_MS = 400L
    private const val MAX_COMMAND_LENGTH = 600
    private const val MAX_SPEECH_LENGTH = 900
    private const val NATURAL_TTS_RATE = 0.96f
    private const val NATURAL_TTS_PITCH = 1.0f
  }
}

/**
 * Non-Portuguese or uninstalled voices get Int.MIN_VALUE as an exclusion marker. For example pt-BR
 * with a bonus word, quality 400, latency 200 and network required scores 200 + 80 + 40 + 12 - 12
 * = 320.
 */
fun wakeWordVoiceScore(voice: WakeWordVoiceCandidate): Int {
    // Underscores become hyphens so "pt_BR" and "pt-BR" compare equally.
    val lang = voice.languageTag.replace('_','-').lowercase(Locale.ROOT)
    if (!voice.installed || !lang.startsWith("pt")) return Int.MIN_VALUE
    var score = if (lang == "pt-br") 200 else 100
    if (Regex("\\b(natural|neural|premium|enhanced|online|google|microsoft)\\b", RegexOption.IGNORE_CASE).containsMatchIn(voice.name)) score += 80
    if (Regex("\\b(compact(?:o|a)?|robot(?:ic[oa])?|espeak)\\b", RegexOption.IGNORE_CASE).containsMatchIn(voice.name)) score -= 60
    // Quality clamped to 0..500 adds up to 50 points; lower latency, clamped the same way, adds up
    // to 20.
    score += voice.quality.coerceIn(0, 500) / 10
    score += (500 - voice.latency.coerceIn(0, 500)) / 25
    if (voice.requiresNetwork) score -= 12
    return score
}
/**
 * Returns the highest-scoring voice, the first one among ties; null for an empty collection or
 * when even the best one is excluded.
 */
fun selectWakeWordVoice(voices: Collection<WakeWordVoiceCandidate>): WakeWordVoiceCandidate? =
    voices.maxByOrNull(::wakeWordVoiceScore)?.takeIf { wakeWordVoiceScore(it) != Int.MIN_VALUE }
