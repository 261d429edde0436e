/*
 * Adapts the stored quiet window into the per-send callback that EnvioNativo calls.
 */
package br.com.sollatec.performance.saude

import java.time.Instant
import java.time.LocalTime
import org.json.JSONObject

/** Liga o fim de um envio ao lembrete do relógio. */
object ReagendaOLembrete {
    /**
     * O `aoEnviar` do EnvioNativo: lê a janela em silêncio que a web guarda em
     * [ChavesDoCofre.SILENCIO] (`{"inicio":"HH:mm","fim":"HH:mm"}`) e reagenda com ela. Sem janela
     * guardada, ou ilegível, não reagenda nada.
     */
    fun depoisDoEnvio(
        cofre: CofreLegivel,
        reagendar: (enviadoEm: Instant, silencio: Silencio) -> Unit,
    ): (Instant) -> Unit = { enviadoEm ->
        val silencio = runCatching {
            // The vault is read on every call, not when the lambda is built. An absent value makes
            // !! throw, a missing field makes getString throw, and text that is not a time makes
            // LocalTime.parse throw; each of these ends as null.
            val json = JSONObject(cofre.ler(ChavesDoCofre.SILENCIO)!!)
            Silencio(LocalTime.parse(json.getString("inicio")), LocalTime.parse(json.getString("fim")))
        }.getOrNull()
        if (silencio != null) reagendar(enviadoEm, silencio)
    }
}
