/*
 * Drives the app from a line-based script and reports every observable effect as one JSON line
 * through out. Construction sets things up in a fixed order: the key store, the WebView package,
 * the OBD service's binder, then the activity and the event subscriptions. Each run line has its
 * ${name} placeholders replaced from variables, is dispatched by the first key it is found to
 * hold, and ends with a short pump. pump is the only loop that moves time forward: it idles the
 * plugin and main loopers, then turns bridge scripts into reply and event lines, starts and stops
 * services, reports started activities, and lets the car host and each extension report. close
 * tears it all down, the car lifecycle first.
 */
package br.com.lansalia.vaelon.start

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.AppManager
import androidx.car.app.ScreenManager
import androidx.car.app.SessionInfo
import androidx.car.app.model.Action
import androidx.car.app.model.CarText
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import br.com.lansalia.vaelon.MainActivity
import br.com.lansalia.vaelon.car.VaelonCarAppService
import br.com.lansalia.vaelon.obd.VaelonObdService
import br.com.lansalia.vaelon.stubs.AndroidKeyStoreStub
import br.com.lansalia.vaelon.stubs.Elm327Adapter
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the app in its hosts here: MainActivity with the real Capacitor bridge and every plugin,
 * Android Auto's host (app-testing) for the car app, and Android's part (services, permissions,
 * activities) played under Robolectric. [run] carries out one script line (a JSON object) and
 * [out] receives one JSON line for each reply, event, rendered template, toast or started
 * component.
 */
class StartSession(private val out: (String) -> Unit) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    private val activityController: ActivityController<MainActivity>
    val activity: MainActivity get() = activityController.get()
    private val bridge: Bridge get() = activity.bridge
    /**
     * Controllers keyed by class name; service() creates each one once, so a later start reuses
     * the instance that was bound.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Shared counter: bridge callback ids and each startCommand's startId in runComponents both
     * take from it, so neither repeats a value.
     */
    private var nextCallbackId = 100
    /**
     * Callback id to its "plugin.method" target, used to label replies; subscriptions are never
     * entered here.
     */
    private val calls = mutableMapOf<String, String>()
    /**
     * Callback id of each addListener call to its "plugin.event" name; drainScripts reports
     * messages with these ids as events, not replies.
     */
    private val listeners = mutableMapOf<String, String>()
    /**
     * Ids that have received a reply; synchronous calls and the permission waits end once theirs
     * are here.
     */
    private val replied = mutableSetOf<String>()
    /**
     * The last permission request that permissions() answered, compared by identity so that
     * request is neither answered nor awaited again.
     */
    private var answeredPermissionRequest: Any? = null
    private var car: CarHost? = null

    /** The stand-ins' parts of the start: their line kinds and what they report. */
    private val extensions: List<StartExtension> = listOf(AdapterLines, WakeWordLines(), UpdateSiteLines)

    init {
        // Done first, before the activity setup creates any plugin.
        AndroidKeyStoreStub.install()
        // The WebView shadow gets a current WebView package before the activity builds the
        // bridge's WebView.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "137.0.7151.115"
            }
        )
        // The queue outlives a session, so old scripts would otherwise be read as this session's
        // replies.
        RecordingWebView.scripts.clear()
        // Android creates a bound service on the first bind (BIND_AUTO_CREATE): the plugin binds
        // VaelonObdService as it loads, so the service is there before the activity starts.
        bindable(VaelonObdService::class.java)
        // setup() drives create through resume, so onCreate registers the plugins and onResume
        // marks the app active.
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The web layer subscribes to the plugins' events.
        EVENTS.forEach { event ->
            val (plugin, name) = event.split('.')
            // Each subscription is itself a bridge call whose id is kept; e.g.
            // "VaelonObd.progress" posts addListener to plugin VaelonObd with eventName
            // "progress".
            listeners[post(plugin, "addListener", JSONObject().put("eventName", name))] = event
        }
        emit(JSONObject().put("started", MainActivity::class.java.name))
        // Lets the bridge load its plugins and handle the addListener calls before the first
        // script line.
        pump(SETTLE_MS)
    }

    /** Values that a stand-in made as the script ran (e.g. a digest): `${name}` in a line stands for one. */
    val variables = mutableMapOf<String, String>()

    fun run(line: String) {
        // Blank lines return at once, without the settle pump.
        if (line.isBlank()) return
        // Placeholders are replaced in the raw text before parsing: with variables["digest"] =
        // "ab12", the text ${digest} becomes ab12.
        val command = JSONObject(variables.entries.fold(line) { text, (name, value) -> text.replace("\${$name}", value) })
        // Keys are tested in this order, so a line holding both "call" and "car" is a call; a line
        // no branch or extension claims throws.
        when {
            // A missing options object is sent as {}, and async defaults to false.
            command.has("call") -> call(command.getString("call"), command.optJSONObject("options") ?: JSONObject(), command.optBoolean("async"))
            command.has("car") -> carCommand(command)
            command.has("grant") -> permissions(command.getJSONArray("grant"), granted = true)
            command.has("deny") -> permissions(command.getJSONArray("deny"), granted = false)
            command.has("app") -> appState(command.getString("app"))
            command.has("result") -> activityResult(command.getJSONObject("result"))
            command.has("location") -> location(command.getJSONObject("location"))
            command.has("wait") -> pump(command.getLong("wait"))
            else -> extensions.firstOrNull { extension -> extension.kinds.any(command::has) }?.run(this, command)
                ?: throw IllegalArgumentException("Unknown script line: $line")
        }
        // Each handled line ends with a short pump, so the replies and components it caused are
        // reported before the next line.
        pump(SETTLE_MS)
    }

    // --- the web layer -------------------------------------------------------------------------

    /** With [async] the call is posted and the script goes on; its reply prints when it comes. */
    private fun call(target: String, options: JSONObject, async: Boolean) {
        // limit = 2 keeps everything after the first dot as the method name.
        val (plugin, method) = target.split('.', limit = 2)
        val id = post(plugin, method, options)
        // Recording after posting is enough, because replies are only read inside pump.
        calls[id] = target
        // Returns on the reply, or early when a permission request or started-for-result activity
        // is waiting, since only a later grant, deny or result line can let the call finish;
        // otherwise after 20 s.
        if (!async) pump(CALL_TIMEOUT_MS) { id in replied || awaitingUser() }
    }

    /** Posts a call into the bridge as Capacitor's JavaScript does. */
    private fun post(plugin: String, method: String, options: JSONObject): String {
        val id = (nextCallbackId++).toString()
        // The bridge's "androidBridge" JavaScript interface, the entry point that Capacitor's
        // JavaScript posts to.
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject()
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options)
                .toString()
        )
        return id
    }

    /** Reads what the native side sent to the web layer: replies and events. */
    private fun drainScripts() {
        while (true) {
            // Scripts are read in the order they were evaluated; those without fromNative( are
            // dropped.
            val script = RecordingWebView.scripts.poll() ?: return
            val start = script.indexOf("fromNative(")
            if (start < 0) continue
            // The argument runs to the last closing parenthesis, so parentheses inside the JSON
            // stay intact.
            val message = JSONObject(script.substring(start + "fromNative(".length, script.lastIndexOf(')')))
            val id = message.optString("callbackId")
            val event = listeners[id]
            // Messages for a subscription id are events and may come many times; missing data is
            // reported as {}.
            if (event != null) {
                emit(JSONObject().put("event", event).put("data", message.opt("data") ?: JSONObject()))
            } else {
                // Any other message is a reply; marking its id ends a wait in call() or after a
                // user step.
                replied += id
                emit(
                    JSONObject()
                        .put("call", calls[id] ?: "${message.optString("pluginId")}.${message.optString("methodName")}")
                        .put("success", message.optBoolean("success"))
                        .put(if (message.optBoolean("success")) "data" else "error",
                            message.opt(if (message.optBoolean("success")) "data" else "error") ?: JSONObject())
                )
            }
        }
    }

    // --- the user and Android --------------------------------------------------------------------

    private fun awaitingUser(): Boolean {
        val request = shadowOf(activity).lastRequestedPermission
        // A request stays pending until permissions() has answered that exact request object.
        return (request != null && request !== answeredPermissionRequest) ||
            shadowOf(activity).peekNextStartedActivityForResult() != null
    }

    /** The user's answer: the permissions are set, and a pending request gets the result. */
    private fun permissions(names: JSONArray, granted: Boolean) {
        val permissions = (0 until names.length()).map { names.getString(it) }.toTypedArray()
        // The state is applied even when nothing asked, so later permission checks see it.
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        // Without a new request only the permission state changes.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answeredPermissionRequest) return
        answeredPermissionRequest = request
        // Results are read per requested permission, so a permission the line did not name reports
        // its current state.
        val results = request.requestedPermissions.map { permission ->
            app.checkSelfPermission(permission)
        }.toIntArray()
        // Android's permission dialog (started for a result) answers through the activity's result dispatch.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        // The result is delivered for the dialog's own intent, as a returning dialog would.
        shadowOf(activity).receiveResult(
            dialog.intent,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        )
        // Waits until every call posted so far has a reply, or until another user step is needed.
        pump(CALL_TIMEOUT_MS) { calls.keys.all { it in replied } || awaitingUser() }
    }

    /** The user returns from an activity that the app started for a result. */
    private fun activityResult(result: JSONObject) {
        // Takes the next activity started for a result; with none the line fails.
        val started = shadowOf(activity).nextStartedActivityForResult
            ?: throw IllegalStateException("No activity is waiting for a result")
        // resultCode defaults to RESULT_CANCELED, and no data intent is returned.
        shadowOf(activity).receiveResult(started.intent, result.optInt("resultCode", Activity.RESULT_CANCELED), null)
        pump(CALL_TIMEOUT_MS) { calls.keys.all { it in replied } || awaitingUser() }
    }

    private fun appState(state: String) {
        // background pauses and stops the activity, so onPause marks the app inactive; foreground
        // restarts, starts and resumes it.
        when (state) {
            "background" -> activityController.pause().stop()
            "foreground" -> activityController.restart().start().resume()
            else -> throw IllegalArgumentException("app: $state")
        }
        emit(JSONObject().put("app", state))
    }

    private fun location(fix: JSONObject) {
        val manager = app.getSystemService(LocationManager::class.java)
        // Location and the GPS provider are switched on before the fix is simulated.
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = fix.getDouble("latitude")
                longitude = fix.getDouble("longitude")
                // accuracy defaults to 10 m.
                accuracy = fix.optDouble("accuracy", 10.0).toFloat()
                // Both times are set to now, so the fix reads as recent.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            }
        )
    }

    /** Registers the binder of a service that Android would create on the first bind. */
    private fun bindable(type: Class<out Service>) {
        // Made through service(), so the same controller later handles startCommand for this type.
        val controller = service(type, Intent(app, type))
        // bindService for this component now returns this binder instead of creating another
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, type), controller.get().onBind(Intent(app, type))
        )
    }

    private fun service(type: Class<out Service>, intent: Intent): ServiceController<out Service> =
        services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }

    /** Android's part: started services run, stopped ones end, started activities are shown. */
    private fun runComponents() {
        while (true) {
            // Started services run in request order, each with a fresh startId from
            // nextCallbackId.
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            emit(JSONObject().put("service", type.simpleName).put("action", intent.action ?: JSONObject.NULL))
            // An existing controller is reused, so a service bound earlier gets onStartCommand on
            // the same instance.
            service(type, intent).withIntent(intent).startCommand(0, nextCallbackId++)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            stopService(intent.component!!.className)
        }
        // Services that called stopSelf are ended here too; the keys are copied first because
        // stopService removes entries from services.
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.map { it.key }.forEach(::stopService)
        while (true) {
            // Started activities are only reported, never launched; component falls back to the
            // resolved activity for implicit intents, else null.
            val intent = shadowOf(app).nextStartedActivity ?: break
            val resolved = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            emit(
                JSONObject().put(
                    "activity",
                    JSONObject()
                        .put("action", intent.action ?: JSONObject.NULL)
                        .put("data", intent.dataString ?: JSONObject.NULL)
                        .put("component", intent.component?.className ?: resolved?.activityInfo?.name ?: JSONObject.NULL)
                        .put("flags", intent.flags)
                )
            )
        }
    }

    private fun stopService(name: String) {
        // VaelonObdService is never destroyed here: the plugin stays bound to it, and its stopSelf
        // on leaving the foreground must not end it.
        if (name == VaelonObdService::class.java.name) return
        // A name not in services, such as one already removed, is ignored.
        val controller = services.remove(name) ?: return
        controller.destroy()
        emit(JSONObject().put("service", controller.get().javaClass.simpleName).put("stopped", true))
    }

    /** Runs the main looper and the bridge's plugin thread until [done] or the time is up. */
    fun pump(timeoutMs: Long, done: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // The plugin thread sits in Bridge's private handlerThread field and is read by reflection
        // on each pump.
        val pluginThread = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }
            .get(bridge) as android.os.HandlerThread
        while (true) {
            // A failure to idle the plugin looper is ignored, and the main looper still runs.
            runCatching { shadowOf(pluginThread.looper).idle() }
            // Advances the main looper's clock by 10 ms per step, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            // Output is collected after both loopers ran, so anything produced in this step is
            // reported in it.
            drainScripts()
            runComponents()
            car?.drain()
            extensions.forEach { it.drain(this) }
            // done is checked only after a full step, so even a zero timeout runs once.
            if (done() || System.currentTimeMillis() >= deadline) return
            // The real sleep lets other threads, such as the OBD service's worker, make progress
            // between steps.
            Thread.sleep(STEP_MS)
        }
    }

    // --- Android Auto ----------------------------------------------------------------------------

    private fun carCommand(command: JSONObject) {
        // "open" replaces any earlier host, and "show" only re-renders.
        when (val action = command.getString("car")) {
            "open" -> car = CarHost()
            "click" -> host().click(command.getString("title"))
            "back" -> host().screenManager.pop()
            "show" -> Unit
            else -> throw IllegalArgumentException("car: $action")
        }
        pump(SETTLE_MS)
        // Every car line ends by rendering the top screen; without an open host this throws, so
        // each car line but "open" needs one first.
        host().render()
    }

    private fun host(): CarHost = car ?: throw IllegalStateException("The car app is not open")

    private inner class CarHost {
        val context: TestCarContext = TestCarContext.createCarContext(app)
        // The car service is built and created directly, not bound; it only supplies the session.
        val service: VaelonCarAppService = Robolectric.buildService(VaelonCarAppService::class.java).create().get()
        val session = service.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO)
        val screenManager = context.getCarService(ScreenManager::class.java) as TestScreenManager
        private val appManager = context.getCarService(AppManager::class.java) as TestAppManager
        // Toasts already emitted; drain reports only newer ones.
        private var toasts = 0

        val controller = SessionController(session, context, Intent())

        init {
            // The car context's lifecycle drives the session and the screens (moveToState moves neither).
            context.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
            // The session's first screen becomes the top of the stack.
            screenManager.push(session.onCreateScreen(Intent()))
        }

        // onGetTemplate is called anew for each render or click, so it reflects the screen's
        // current state.
        fun template(): Template = screenManager.top.onGetTemplate()

        fun render() = emit(JSONObject().put("template", describe(template())))

        fun drain() {
            val shown = appManager.toastsShown
            while (toasts < shown.size) emit(JSONObject().put("toast", shown[toasts++].toString()))
        }

        fun click(title: String) {
            // Titles must match exactly; an unknown title throws and names the top screen.
            val delegate = clickables(template())[title]
                ?: throw IllegalArgumentException("Nothing titled '$title' on ${screenManager.top.javaClass.simpleName}")
            // The click is sent with a do-nothing completion callback.
            delegate.sendClick(object : androidx.car.app.OnDoneCallback {})
        }
    }

    private fun clickables(template: Template): Map<String, OnClickDelegate> {
        // Keeps insertion order; putIfAbsent keeps the first delegate for a title, so among
        // duplicates an item wins over a later action.
        val found = linkedMapOf<String, OnClickDelegate>()
        fun add(title: CarText?, delegate: OnClickDelegate?) {
            // Entries without a title or delegate are skipped.
            if (title != null && delegate != null) found.putIfAbsent(title.toString(), delegate)
        }
        fun actions(list: List<Action>?) = list.orEmpty().forEach { add(it.title, it.onClickDelegate) }
        fun items(list: ItemList?) = list?.items.orEmpty().forEach {
            when (it) {
                is GridItem -> add(it.title, it.onClickDelegate)
                is Row -> add(it.title, it.onClickDelegate)
            }
        }
        // Other template types yield no clickables.
        when (template) {
            is GridTemplate -> { items(template.singleList); actions(template.actionStrip?.actions) }
            is ListTemplate -> { items(template.singleList); actions(template.actionStrip?.actions) }
            is MessageTemplate -> actions(template.actions)
            is PaneTemplate -> { template.pane.rows.forEach { add(it.title, it.onClickDelegate) }; actions(template.pane.actions) }
        }
        return found
    }

    private fun describe(template: Template): JSONObject {
        val json = JSONObject().put("type", template.javaClass.simpleName)
        fun texts(row: Row) = JSONArray(row.texts.map { it.toString() })
        // Actions without a title are left out.
        fun actions(list: List<Action>?) = JSONArray(list.orEmpty().mapNotNull { it.title?.toString() })
        fun rows(list: List<Any>) = JSONArray(
            list.map {
                // A grid item has at most one text; other item types are described by toString.
                when (it) {
                    is GridItem -> JSONObject().put("title", it.title.toString()).put("texts", JSONArray(listOfNotNull(it.text?.toString())))
                    is Row -> JSONObject().put("title", it.title.toString()).put("texts", texts(it))
                    else -> JSONObject().put("title", it.toString())
                }
            }
        )
        // A null title leaves the key out; other template types report only their type.
        when (template) {
            is GridTemplate -> json.put("title", template.title?.toString())
                .put("items", rows(template.singleList?.items.orEmpty()))
                .put("actions", actions(template.actionStrip?.actions))
            is ListTemplate -> json.put("title", template.title?.toString())
                .put("items", rows(template.singleList?.items.orEmpty()))
                .put("actions", actions(template.actionStrip?.actions))
            is MessageTemplate -> json.put("title", template.title?.toString())
                .put("message", template.message.toString())
                .put("actions", actions(template.actions))
            is PaneTemplate -> json.put("title", template.title?.toString())
                .put("items", rows(template.pane.rows))
                .put("actions", actions(template.pane.actions))
        }
        return json
    }

    fun emit(json: JSONObject) = out(json.toString())

    /** The running instance of a service that Android started or bound, if any. */
    fun <T : Service> runningService(type: Class<T>): T? = services[type.name]?.get()?.let(type::cast)

    override fun close() {
        // The car lifecycle ends first, then the activity, then every service, the OBD one
        // included; a failing destroy does not stop the rest.
        car?.context?.lifecycleOwner?.registry?.currentState = Lifecycle.State.DESTROYED
        activityController.pause().stop().destroy()
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        // Clears the adapter state so a later session does not inherit it.
        Elm327Adapter.reset()
    }

    companion object {
        /**
         * Each line settles for 300 ms, a synchronous wait lasts up to 20 s, and pump works in 10
         * ms steps.
         */
        private const val SETTLE_MS = 300L
        private const val CALL_TIMEOUT_MS = 20_000L
        private const val STEP_MS = 10L

        /** The plugins' events that the web layer listens to. */
        private val EVENTS = listOf(
            "VaelonObd.progress",
            "VaelonObd.disconnected",
            "VaelonObd.reading",
            "VaelonWakeWord.command",
            "VaelonWakeWord.backgroundResult",
            "VaelonAppUpdate.downloadProgress",
        )
    }
}
