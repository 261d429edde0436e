package br.com.sollatec.performance.saude

import java.time.Instant
import java.time.ZoneOffset

/** Janela de envio: de ontem 00:00 até amanhã 00:00, no fuso UTC-3. */
object JanelaDeEnvio {
    val FUSO: ZoneOffset = ZoneOffset.ofHours(-3)

    data class Janela(val inicio: Instant, val fim: Instant)

    fun deHojeEOntem(agora: Instant): Janela {
        // Because of the fixed UTC-3 offset, 02:00 UTC still falls on the previous local date. The
        // window always spans 48 hours.
        val hoje = agora.atOffset(FUSO).toLocalDate()
        val inicio = hoje.minusDays(1).atStartOfDay().toInstant(FUSO) // ontem, 00:00
        val fim = hoje.plusDays(1).atStartOfDay().toInstant(FUSO) // amanhã, 00:00
        return Janela(inicio, fim)
    }
}
