package br.com.sollatec.performance.saude

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Calcula quando o próximo aviso deve sair.
 *
 * O aviso vem [DEPOIS_DE] do último envio; se esse instante já passou, vem
 * em um minuto. E, se cair na janela em silêncio, é adiado para o fim dela.
 */
object AvisoDoRelogio {
    private val DEPOIS_DE: Duration = Duration.ofHours(12)

    /** O instante em que o aviso deve sair. */
    fun quando(
        ultimoEnvio: Instant,
        agora: Instant,
        zona: ZoneId,
        silencio: Silencio,
    ): Instant {
        val alvo = ultimoEnvio.plus(DEPOIS_DE).let {
            // If the 12-hour mark is not after now, the notice is set one minute from now, never
            // in the past. For example, last sent 08:00 and now 21:00 gives 21:01.
            if (it.isAfter(agora)) it else agora.plusSeconds(60)
        }
        return depoisDoSilencio(alvo, zona, silencio)
    }

    /**
     * Se o instante calhou dentro da janela em silêncio, o aviso é segurado
     * até o próximo fim da janela (no mesmo dia ou no seguinte).
     */
    private fun depoisDoSilencio(t: Instant, zona: ZoneId, s: Silencio): Instant {
        val local = LocalDateTime.ofInstant(t, zona)
        if (!s.contem(local.toLocalTime())) return t
        val fim = local.toLocalDate().atTime(s.fim)
        // If today's end is not after the local time, the end is the next day's. For example, at
        // 23:30 inside a 22:00–07:00 window, today's 07:00 has passed, so the notice waits until
        // 07:00 tomorrow.
        val depois = if (fim.isAfter(local)) fim else fim.plusDays(1)
        return depois.atZone(zona).toInstant()
    }
}
