/*
 * Builds the car-screen diagnostics list: a refresh action row, then a lamp status row, and then
 * either the codes or an explanation of why none are listed. The loading flag is local to this
 * screen. A tap sets it and redraws, and the refresh callback clears it, shows a message and
 * redraws again, so each state change needs its own invalidate.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class CarDiagnosticsScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
) : VaelonCarScreen(carContext, repository) {
    /**
     * True between a refresh request and its callback; while true, the action row is replaced by a
     * row with no click handler, so a second tap cannot start another refresh.
     */
    private var loading = false

    override fun onGetTemplate(): Template {
        val state = state()
        val rows = mutableListOf<Row>()

        rows += if (loading) {
            Row.Builder()
                .setTitle("Atualizando diagnóstico...")
                .addText("Consulta somente leitura em andamento")
                .build()
        } else {
            navigationRow(
                title = "Atualizar leitura segura",
                text = if (state.connected) {
                    "Consulta somente leitura à ECU"
                } else {
                    "Conecte o OBDII primeiro"
                },
            ) {
                // Without a connection, the tap opens the connection screen instead of querying.
                if (!state.connected) {
                    push(CarConnectionScreen(carContext, repository))
                } else {
                    loading = true
                    invalidate()
                    // A null message falls back to the default success text.
                    repository.refreshDiagnostics { message ->
                        loading = false
                        show(message ?: "Diagnóstico atualizado.")
                        invalidate()
                    }
                }
            }
        }

        val diagnostics = state.diagnostics
        if (diagnostics == null) {
            rows += Row.Builder()
                .setTitle("Sem diagnóstico disponível")
                .addText("Faça a leitura com o OBDII conectado.")
                .build()
        } else {
            rows += Row.Builder()
                .setTitle(
                    when (diagnostics.milOn) {
                        true -> "Luz da injeção ativa"
                        false -> "Luz da injeção apagada"
                        null -> "Estado da luz indisponível"
                    },
                )
                .addText("${diagnostics.evidence.label()} · ${formatTimestamp(diagnostics.capturedAt)}")
                .build()

            // Empty codes with a positive count means the ECU reported confirmed codes without
            // identifiers; here the count can only come from confirmedDtcCount, since allCodes is
            // empty.
            if (diagnostics.allCodes.isEmpty() && diagnostics.reportedCodeCount > 0) {
                rows += Row.Builder()
                    .setTitle("${diagnostics.reportedCodeCount} código(s) confirmado(s)")
                    .addText("A ECU informou a quantidade, mas não devolveu os identificadores nesta consulta.")
                    .build()
            } else if (diagnostics.allCodes.isEmpty()) {
                rows += Row.Builder()
                    .setTitle("Nenhum código retornado")
                    .addText("O resultado vale apenas para os módulos consultados pelo OBDII genérico.")
                    .build()
            } else {
                diagnostics.allCodes.forEach { code ->
                    rows += Row.Builder()
                        .setTitle(code)
                        .addText(codeCategory(code))
                        .build()
                }
            }
        }

        val list = ItemList.Builder().apply {
            // Rows past listLimit() are dropped, so with many codes the last ones are not shown.
            rows.take(listLimit()).forEach(::addItem)
        }.build()

        return ListTemplate.Builder()
            .setTitle("Diagnóstico")
            .setHeaderAction(Action.BACK)
            .setSingleList(list)
            .build()
    }
}
