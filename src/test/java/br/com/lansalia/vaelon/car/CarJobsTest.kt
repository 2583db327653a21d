/*
 * Drives the Android Auto screens through script lines. Sync lines send a phone snapshot,
 * {"car":…} lines open, click, show or go back, and adapter and VaelonObd lines connect a scripted
 * OBD adapter. The helpers turn the last printed template into plain strings: "title: text | text"
 * rows, the title, the actions and the toasts. The OBD state is shared by the whole app, so it is
 * reset to disconnected before and after every test. The host validator test builds
 * VaelonCarAppService directly instead of using a script.
 */
package br.com.lansalia.vaelon.car

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.car.app.HostInfo
import br.com.lansalia.vaelon.ScriptedTest
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Android Auto screens and actions, from the home grid, on snapshots synced by the phone. */
class CarJobsTest : ScriptedTest() {
    /**
     * codes is a raw JSON fragment pasted into storedCodes. trip is both the recent trip's id and
     * its headline, km is its distance, and service and status become the maintenance entry's
     * title and status.
     */
    private class Vehicle(val name: String, val codes: String, val trip: String, val km: Double, val service: String, val status: String)

    /** The sync line of a snapshot for [v] stamped now (an active trip shows within 2 min of a sync); signed out: the account only. */
    private fun sync(v: Vehicle = ONIX, signedIn: Boolean = true, activeTrip: Boolean = true): String {
        /**
         * Every timestamp comes from this instant. The active trip starts 7800 s earlier, which is
         * 130 minutes and matches durationMinutes, so it shows as "2h 10min". Engine load is
         * sampled 60 s earlier than the rest.
         */
        val now = Instant.now()
        /**
         * A signed-out snapshot carries only the unauthenticated account and the vehicle name,
         * with no telemetry, trips or notices.
         */
        if (!signedIn) return """{"call":"VaelonCarExperience.sync","options":{"snapshot":{"schemaVersion":1,"syncedAt":"$now",
            "account":{"authenticated":false},"vehicle":{"name":"${v.name}"}}}}"""
        fun metric(value: Number, unit: String) = """{"value":$value,"unit":"$unit","sampledAt":"$now","quality":"valid"}"""
        /**
         * The trailing comma lets the fragment sit just before "recentTrips". Leaving the trip out
         * yields an empty string, so the key is omitted entirely.
         */
        val trip = if (!activeTrip) "" else """"activeTrip":{"id":"a","headline":"Ida ao trabalho","startedAt":"${now.minusSeconds(7800)}",
            "durationMinutes":130,"distanceKm":42.5,"averageSpeedKmh":47.8},"""
        return """{"call":"VaelonCarExperience.sync","options":{"snapshot":{"schemaVersion":1,"syncedAt":"$now",
            "account":{"authenticated":true,"setupComplete":true},"vehicle":{"name":"${v.name}"},
            "connection":{"label":"Vgate do ${v.name}"},
            "telemetry":{"speed":${metric(62, "km/h")},"coolantTemperature":${metric(91, "°C")},"batteryVoltage":${metric(12.6, "V")},
              "engineLoad":{"value":35,"unit":"%","sampledAt":"${now.minusSeconds(60)}","quality":"valid"}},
            "diagnostics":{"capturedAt":"$now","milOn":false,"storedCodes":[${v.codes}],"evidenceStatus":"historical"},$trip
            "recentTrips":[{"id":"${v.trip}","headline":"${v.trip}","durationMinutes":95,"distanceKm":${v.km},"averageSpeedKmh":55.7,
              "conclusions":["Consumo estável.","Sem alertas."]}],
            "maintenance":[{"id":"m1","title":"${v.service}","status":"${v.status}","serviceDate":"2025-08-10","nextServiceOdometerKm":50000}],
            "notices":[{"id":"n1","title":"Recall no ${v.name}","message":"Agende a revisão do airbag.","severity":"critical","evidenceStatus":"historical"}]}}}"""
    }

    /**
     * putOpt drops a null title, so "open", "show" and "back" lines carry only the "car" key.
     */
    private fun car(action: String, title: String? = null) = JSONObject().put("car", action).putOpt("title", title).toString()
    /**
     * All clicks run in one batch, so the returned output spans the whole walk and its last
     * template is the final screen.
     */
    private fun click(vararg titles: String) = run(*titles.map { car("click", it) }.toTypedArray())
    /**
     * Opens the car app first, then clicks each title in order.
     */
    private fun open(vararg titles: String) = run(car("open"), *titles.map { car("click", it) }.toTypedArray())

    /** The last template's rows as "title: text | text", or its message. */
    private fun shown(output: List<JSONObject>): List<String> = template(output).let { t ->
        t.optJSONArray("items")?.let { items ->
            (0 until items.length()).map(items::getJSONObject).map { row ->
                val texts = row.getJSONArray("texts").let { a -> (0 until a.length()).map(a::getString) }
                "${row.getString("title")}: ${texts.joinToString(" | ")}"
            }
        } ?: listOf(t.getString("message"))
    }

    /**
     * Title of the last template printed in the output.
     */
    private fun title(output: List<JSONObject>) = template(output).getString("title")
    /**
     * Action labels of the last template, in order.
     */
    private fun actions(output: List<JSONObject>) = template(output).getJSONArray("actions").let { a -> (0 until a.length()).map(a::getString) }
    /**
     * Toast texts in the order they were printed.
     */
    private fun toasts(output: List<JSONObject>) = output.filter { it.has("toast") }.map { it.getString("toast") }

    @Test
    fun homeGridFollowsTheSnapshot() {
        // Before any sync, the home screen shows the generic title and the signed-out prompt as
        // its first row.
        var home = open()
        assertEquals("VÆLON · Seu veículo", title(home))
        assertEquals("Finalize no celular: Entre no VÆLON pelo celular", shown(home)[0])
        // With ONIX and an active trip, the trip row reads 42,5 km and 2h 10min, and there are 3
        // alerts. Without an adapter, the live panel row waits for OBDII.
        home = run(sync(), car("show"))
        assertEquals("VÆLON · Onix 2020", title(home))
        assertEquals(
            listOf(
                "Registros para revisar: Atenção recomendada", "Painel ao vivo: Aguardando OBDII",
                "Diagnóstico: 1 código(s) · histórico", "Alertas: 3 para consultar",
                "Viagem: 42,5 km · 2h 10min", "Mais: Viagens, manutenção e voz",
            ),
            shown(home),
        )
        // HB20 has two stored codes and no active trip, so the alerts count drops to 2. subList(2,
        // 5) picks the diagnostics, alerts and trip rows.
        home = run(sync(HB20, activeTrip = false), car("show"))
        assertEquals("VÆLON · HB20 2019", title(home))
        assertEquals(listOf("Diagnóstico: 2 código(s) · histórico", "Alertas: 2 para consultar", "Viagem: Nenhuma viagem ativa"),
            shown(home).subList(2, 5))
        home = run(sync(signedIn = false), car("show"))
        assertEquals("Finalize no celular: Entre no VÆLON pelo celular", shown(home)[0])
    }

    @Test
    fun healthScreenShowsTheEngineVerdictAndRows() {
        // Signed out, the first home row leads to the health screen, which repeats the setup
        // prompt.
        val waiting = run(sync(signedIn = false), car("open"), car("click", "Finalize no celular"))
        assertEquals("Saúde do veículo", title(waiting))
        assertEquals("Finalize no celular: Entre, identifique o veículo e conclua as permissões antes de dirigir.", shown(waiting)[0])
        assertEquals(
            listOf(
                "Registros para revisar: Há informações históricas ou inferidas para consultar; elas não representam uma leitura atual.",
                "Motor: 91 °C · histórico", "Bateria: 12,6 V · histórico", "Combustível: Indisponível",
            ),
            shown(run(sync(), car("show"))),
        )
        // CONNECTED reports 106 °C coolant, so the verdict becomes "Temperatura crítica", and
        // every row switches from the snapshot's histórico to ao vivo.
        val critical = run(*CONNECTED, car("show"))
        assertEquals(
            listOf(
                "Temperatura crítica: Reduza com segurança. Se continuar subindo, pare em local seguro e desligue o motor.",
                "Motor: 106 °C · ao vivo", "Bateria: 11,8 V · ao vivo", "Combustível: 12 % · ao vivo",
            ),
            shown(critical),
        )
        // The health screen can be left straight to the live panel through a row with that title.
        assertEquals("Painel ao vivo", title(click("Painel ao vivo")))
    }

    @Test
    fun livePanelPrefersTheNewestReadingsThenTheSnapshot() {
        // With no adapter, the panel uses the snapshot: 62 km/h tagged histórico. The snapshot has
        // no rpm, so that row is unavailable.
        val stored = run(sync(), car("open"), car("click", "Painel ao vivo"))
        assertEquals("Últimas leituras", title(stored))
        assertEquals(listOf("Velocidade: 62 km/h · histórico", "Rotação do motor: Indisponível"), shown(stored).take(2))
        val live = run(*CONNECTED, car("show"))
        assertEquals("Painel ao vivo", title(live))
        // Adapter values replace the snapshot's, and 1726 rpm is written with a pt-BR thousands
        // separator. The adapter sends no engine load, so the snapshot's 35 % stays, tagged
        // histórico.
        assertEquals(
            listOf(
                "Velocidade: 42 km/h · ao vivo", "Rotação do motor: 1.726 rpm · ao vivo", "Temperatura do motor: 106 °C · ao vivo",
                "Tensão da bateria: 11,8 V · ao vivo", "Combustível: 12 % · ao vivo", "Carga do motor: 35 % · histórico",
            ),
            shown(live),
        )
        // After disconnecting, the adapter's last values (42 km/h) still win over the snapshot's
        // 62 but are tagged histórico.
        val afterwards = run(DISCONNECT, car("show"))
        assertEquals("Últimas leituras", title(afterwards))
        assertEquals(listOf("Velocidade: 42 km/h · histórico", "Rotação do motor: 1.726 rpm · histórico"), shown(afterwards).take(2))
    }

    @Test
    fun diagnosticsRefreshReadsTheCodesWhileConnected() {
        // With HB20 the first row is the refresh action, the second is the MIL state, and then one
        // row per stored code follows.
        val rows = shown(run(sync(HB20), car("open"), car("click", "Diagnóstico")))
        assertEquals("Atualizar leitura segura: Conecte o OBDII primeiro", rows[0])
        assertTrue(rows[1].startsWith("Luz da injeção apagada: histórico · "))
        assertEquals(listOf("P0420: Conjunto motriz · confirme a causa antes de qualquer reparo", "U0100: Rede de comunicação entre módulos"),
            rows.drop(2))
        // While disconnected, the refresh action opens the connection screen instead of reading
        // codes.
        assertEquals("Conexão do veículo", title(click("Atualizar leitura segura")))
        run(car("back"), *CONNECTED)
        // The 2000 ms wait lets the read finish. The adapter's single code P0133 and its lit MIL
        // then replace the snapshot's codes and lamp state.
        val refreshed = run(car("click", "Atualizar leitura segura"), """{"wait":2000}""", car("show"))
        assertEquals(listOf("Diagnóstico atualizado."), toasts(refreshed))
        assertEquals("Atualizar leitura segura: Consulta somente leitura à ECU", shown(refreshed)[0])
        assertTrue(shown(refreshed)[1].startsWith("Luz da injeção ativa: ao vivo · "))
        assertEquals(listOf("P0133: Conjunto motriz · confirme a causa antes de qualquer reparo"), shown(refreshed).drop(2))
    }

    @Test
    fun alertCentreAndDetails() {
        // The six alerts come from the live readings (106 °C, 11.8 V, 12 % fuel), the snapshot's
        // one code, the recall notice and the 130-minute active trip.
        val alerts = run(sync(), car("open"), *CONNECTED, car("click", "Alertas"))
        assertEquals("Central de alertas", title(alerts))
        val details = mapOf(
            "Temperatura crítica: Crítico · ao vivo" to "Leitura ao vivo. Reduza com segurança. Se continuar subindo, pare em local seguro e desligue o motor.",
            "Tensão de bateria baixa: Atenção · ao vivo" to "Leitura ao vivo. A tensão está abaixo da faixa esperada para o veículo ligado.",
            "Combustível baixo: Atenção · ao vivo" to "Leitura ao vivo. Nível em 12%. Planeje um abastecimento seguro.",
            "Diagnóstico requer atenção: Atenção · histórico" to
                "Registro histórico; não é uma leitura atual. 1 código(s) de diagnóstico disponível(is) para consulta.",
            "Recall no Onix 2020: Atenção · histórico" to "Registro histórico; não é uma leitura atual. Agende a revisão do airbag.",
            "Pausa recomendada: Informativo · ao vivo" to "Leitura ao vivo. Você dirige há 130 minutos. Pare quando encontrar um local seguro.",
        )
        assertEquals(details.keys.toList(), shown(alerts))
        // mapOf keeps insertion order. Each detail is opened with the row's title, the part before
        // the colon.
        details.forEach { (row, message) ->
            assertEquals(listOf(message), shown(click(row.substringBefore(":"))))
            // The pause detail is the last entry and stays open, so the sync below can show it as
            // no longer active.
            if (!row.startsWith("Pausa")) run(car("back"))
        }
        // Syncing without an active trip drops the pause alert, and the open detail screen reports
        // that it is gone.
        assertEquals("Este alerta não está mais ativo.", shown(run(sync(activeTrip = false), car("show")))[0])
    }

    @Test
    fun activeTripScreen() {
        // The average speed 47.8 is shown as 47 km/h, so the fraction is dropped rather than
        // rounded.
        val trip = run(sync(), car("open"), car("click", "Viagem"))
        assertEquals("Viagem ativa", title(trip))
        assertEquals(listOf("2h 10min: Tempo de viagem", "42,5 km: Distância registrada", "47 km/h: Velocidade média"), shown(trip).drop(1))
        assertTrue(shown(trip)[0].startsWith("Ida ao trabalho: "))
        // Without an active trip, the same screen shows one row telling the driver to connect
        // OBDII.
        assertEquals(listOf("Nenhuma viagem ativa: Conecte o OBDII pelo celular para iniciar uma captura confiável."),
            shown(run(sync(activeTrip = false), car("show"))))
    }

    @Test
    fun recentTripsAndDetail() {
        // Serra's 12.34 km shows as 12,3 km, and 95 minutes shows as 1h 35min.
        val trips = run(sync(HB20), car("open"), car("click", "Mais"), car("click", "Viagens recentes"))
        assertEquals(listOf("Serra: 12,3 km · 1h 35min"), shown(trips))
        val detail = click("Serra")
        assertEquals("Serra", title(detail))
        // The detail joins distance, duration, the average speed (55.7 shown as 55) and the trip's
        // conclusions.
        assertEquals(listOf("12,3 km em 1h 35min. Média de 55 km/h. Consumo estável. Sem alertas."), shown(detail))
        // ONIX's snapshot has no Serra trip, so the open Serra detail is replaced by an update
        // notice.
        assertEquals("Viagem atualizada", title(run(sync(ONIX), car("show"))))
    }

    @Test
    fun maintenanceListAndDetail() {
        val list = run(sync(), car("open"), car("click", "Mais"), car("click", "Manutenção"))
        // The status "scheduled" is shown as Programado, next to the service date.
        assertEquals(listOf("Troca de óleo: Programado · 2025-08-10"), shown(list))
        assertEquals(listOf("Programado para 2025-08-10. Próximo marco: 50000 km. Edições ficam no celular para reduzir distrações."),
            shown(click("Troca de óleo")))
        // After the sync, going back from the detail shows HB20's "completed" entry as Realizado.
        val other = run(sync(HB20), car("back"))
        assertEquals(listOf("Alinhamento: Realizado · 2025-08-10"), shown(other))
    }

    @Test
    fun reconnectUsesTheSavedProfile() {
        // Connecting and then disconnecting leaves a saved adapter profile, which the connection
        // screen offers to reconnect.
        val screen = run(sync(), car("open"), car("click", "Mais"), car("click", "Conexão"), *CONNECTED, DISCONNECT, car("show"))
        assertEquals("Conexão do veículo", title(screen))
        assertEquals(listOf("O OBDII não está conectado. Você pode tentar a reconexão salva ou abrir a tela de conexão no celular."), shown(screen))
        // The 3000 ms wait gives the reconnection time to finish before the screen is shown again.
        val reconnected = run(car("click", "Reconectar"), """{"wait":3000}""", car("show"))
        assertEquals(listOf("Reconexão OBD iniciada."), toasts(reconnected))
        assertEquals(listOf("Vgate iCar · conectado. A leitura OBD é somente leitura e continua no celular."), shown(reconnected))
        assertEquals(listOf("Ver painel", "Abrir no celular"), actions(reconnected))
        // Signing out on the phone hides reconnection and leaves only the action that opens the
        // phone.
        val signedOut = run(DISCONNECT, sync(signedIn = false), car("show"))
        assertEquals(listOf("Entre no VÆLON pelo celular antes de usar a central do carro."), shown(signedOut))
        assertEquals(listOf("Abrir no celular"), actions(signedOut))
    }

    @Test
    fun moreScreenSummarizesTheSnapshot() {
        val more = run(sync(), car("open"), car("click", "Mais"))
        assertEquals("Mais recursos", title(more))
        assertEquals(
            listOf("Conexão: Vgate do Onix 2020", "Viagens recentes: 1 disponíveis", "Manutenção: 1 serviço(s) programado(s)",
                "Assistente por voz: Autorize o microfone no celular antes de dirigir."),
            shown(more),
        )
        // HB20's completed service changes the summary from "programado(s)" to "registro(s)".
        assertEquals("Manutenção: 1 registro(s)", shown(run(sync(HB20), car("show")))[2])
        assertEquals("Conexão: Entre no VÆLON pelo celular", shown(run(sync(signedIn = false), car("show")))[0])
    }

    @Test
    fun voiceToggleStartsAndStopsTheWakeWordService() {
        // Without the microphone permission, the voice screen offers only the action that opens
        // the assistant.
        var voice = open("Mais", "Assistente por voz")
        assertEquals("Assistente inativo: Autorize o microfone no celular antes de dirigir.", shown(voice)[0])
        assertEquals(listOf("Abrir assistente"), actions(voice))
        // Both permissions are granted before configuring, so the screen can move to "ready to
        // activate".
        run("""{"grant":["${Manifest.permission.RECORD_AUDIO}","${Manifest.permission.POST_NOTIFICATIONS}"]}""")
        // The access token expires an hour from now, so the stored session counts as valid.
        voice = run(
            """{"call":"VaelonWakeWord.configureBackground","options":{"apiBaseUrl":"https://api.example","supabaseUrl":"https://auth.example",
              "supabasePublishableKey":"pk","accessToken":"at","refreshToken":"rt","expiresAt":${Instant.now().epochSecond + 3600},
              "ownerId":"u1","context":{}}}""",
            car("show"),
        )
        assertEquals("Assistente inativo: Pronto para ativar a escuta por ‘Cortana’.", shown(voice)[0])
        val started = click("Ativar escuta")
        // The toggle's effect is checked through the printed service line, whose action ends in
        // .START here and in .STOP below.
        assertTrue(started.any { it.optString("service") == "WakeWordService" && it.optString("action").endsWith(".START") })
        assertEquals(listOf("Escuta ativada."), toasts(started))
        assertEquals(listOf("Desativar escuta", "Abrir assistente"), actions(started))
        val stopped = click("Desativar escuta")
        assertTrue(stopped.any { it.optString("service") == "WakeWordService" && it.optString("action").endsWith(".STOP") })
        assertEquals(listOf("Escuta desativada."), toasts(stopped))
        // Removing the recognition service makes the screen report voice as unavailable, even
        // though it is configured.
        val unavailable = run("""{"speech":{"available":false}}""", car("show"))
        assertEquals("Assistente inativo: O reconhecimento de voz não está disponível neste aparelho.", shown(unavailable)[0])
        assertEquals(listOf("Abrir assistente"), actions(unavailable))
    }

    @Test
    fun phoneActionsOpenTheAppThroughTheDeepLink() {
        run(sync(), car("open"))
        // Each walk is a list of titles clicked from home; the last title is the action that opens
        // the phone.
        val walks = listOf(
            listOf("Alertas", "Pausa recomendada", "Ver detalhes") to "/health",
            listOf("Viagem", "Abrir viagens") to "/trips",
            listOf("Mais", "Viagens recentes", "Praia", "Ver no celular") to "/trips",
            listOf("Mais", "Manutenção", "Troca de óleo", "Gerenciar no celular") to "/vehicle/details",
            listOf("Mais", "Assistente por voz", "Abrir assistente") to "/assistant",
            listOf("Mais", "Conexão", "Abrir no celular") to "/connect",
        )
        walks.forEach { (titles, path) ->
            val output = click(*titles.toTypedArray())
            val activity = output.single { it.has("activity") }.getJSONObject("activity")
            // The path is percent-encoded by Uri.encode, so "/trips" becomes "%2Ftrips" in the
            // query.
            assertEquals("br.com.lansalia.vaelon://car/open?path=${android.net.Uri.encode(path)}", activity.getString("data"))
            assertEquals("br.com.lansalia.vaelon.MainActivity", activity.getString("component"))
            assertEquals(listOf("Use o celular somente quando o veículo estiver parado."), toasts(output))
            // The last click opens the phone rather than a new car screen, so one back fewer than
            // the number of clicks returns to home.
            run(*Array(titles.size - 1) { car("back") })
        }
    }

    @Test
    fun hostValidatorAcceptsOnlyAllowListedHostsUnlessDebuggable() {
        // Builds the service directly, because createHostValidator is called on it and not reached
        // through a script.
        val service = Robolectric.buildService(VaelonCarAppService::class.java).create().get()
        val gearhead = "com.google.android.projection.gearhead"
        shadowOf(session.app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = gearhead
                // This uid is the one passed in HostInfo below, so the package lookup matches.
                applicationInfo = ApplicationInfo().apply { packageName = gearhead; uid = 10123 }
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature("0123456789abcdef"))
            },
        )
        val allowList = service.createHostValidator()
        // The allow list holds three certificate digests for the projection host.
        assertEquals(3, allowList.allowedHosts.getValue(gearhead).size)
        assertTrue("fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf" in allowList.allowedHosts.getValue(gearhead))
        // The installed package's signature matches none of them, so the host is refused.
        assertFalse(allowList.isValidHost(HostInfo(gearhead, 10123)))
        // Setting FLAG_DEBUGGABLE on the service's application makes a fresh validator accept the
        // same host.
        service.applicationInfo.flags = service.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(service.createHostValidator().isValidHost(HostInfo(gearhead, 10123)))
    }

    /** The OBD state is app-wide and outlives the session: no test starts or leaves it connected. */
    @Before
    @After
    fun disconnected() = CarExperienceSignals.updateObdState(ObdRuntimeState(false, "idle", null, null))

    private companion object {
        const val ADDRESS = "00:1D:A5:68:98:8B"
        // Adds the scripted adapter with its readings, connects to it over classic transport, then
        // waits 3000 ms so the connection settles.
        val CONNECTED = arrayOf(
            """{"adapter":{"address":"$ADDRESS","name":"Vgate iCar","transport":"classic","speed":42,"rpm":1726,"coolant":106,
              "voltage":11.8,"fuel":12,"dtcs":["P0133"],"mil":true}}""",
            """{"call":"VaelonObd.connect","options":{"address":"$ADDRESS","installationId":"i1","browserDeviceKey":"k1","transport":"classic"}}""",
            """{"wait":3000}""",
        )
        const val DISCONNECT = """{"call":"VaelonObd.disconnect","options":{}}"""
        // ONIX has one stored code and the trip Praia; HB20 has two codes, the trip Serra and a
        // completed service.
        val ONIX = Vehicle("Onix 2020", "\"P0301\"", "Praia", 88.2, "Troca de óleo", "scheduled")
        val HB20 = Vehicle("HB20 2019", "\"P0420\",\"U0100\"", "Serra", 12.34, "Alinhamento", "completed")
    }
}
