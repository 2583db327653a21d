/*
 * Capacitor bridge that lets the web layer push a car snapshot into CarExperienceStore, wipe it,
 * or ask whether one is stored. sync saves the JSON object and answers with the schema version and
 * sync time. status reads the store back and returns the same fields plus an availability flag.
 */
package br.com.lansalia.vaelon.car

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "VaelonCarExperience")
class VaelonCarExperiencePlugin : Plugin() {
    /**
     * Lazy, so the store is built from the application context only when a bridge method first
     * uses it.
     */
    private val store by lazy { CarExperienceStore(context.applicationContext) }

    @PluginMethod
    fun sync(call: PluginCall) {
        val snapshot = call.getObject("snapshot")
        // A missing snapshot rejects the call without touching the store.
        if (snapshot == null) {
            call.reject("Snapshot do Android Auto ausente.")
            return
        }
        // Any throw from save rejects the call; a Throwable that is not an Exception is wrapped so
        // reject gets one.
        runCatching { store.save(snapshot) }
            .onSuccess { state ->
                call.resolve(JSObject()
                    .put("schemaVersion", StoredCarExperience.SCHEMA_VERSION)
                    .put("syncedAt", state.syncedAt ?: JSObject.NULL))
            }
            .onFailure { throwable ->
                call.reject(
                    throwable.message ?: "Não foi possível sincronizar o Android Auto.",
                    (throwable as? Exception) ?: IllegalStateException(throwable),
                )
            }
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        store.clear()
        call.resolve()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val state = store.read()
        call.resolve(JSObject()
            .put("available", state != null)
            .put("schemaVersion", StoredCarExperience.SCHEMA_VERSION)
            .put("syncedAt", state?.syncedAt ?: JSObject.NULL))
    }
}
