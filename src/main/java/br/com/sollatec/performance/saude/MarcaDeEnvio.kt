/*
 * Decides whether a saved sending mark still counts.
 */
package br.com.sollatec.performance.saude

import java.time.Duration
import java.time.Instant

/** A marca "enviando" que o EnvioNativo grava como `Instant.toString()`. */
object MarcaDeEnvio {
    /** O WorkManager para um worker em 10 minutos: uma marca mais velha é de uma rodada que morreu. */
    private val VALIDADE: Duration = Duration.ofMinutes(10)

    /** Vigente quando lê, não é posterior a [agora] e tem menos de 10 minutos. */
    fun vigente(marca: String?, agora: Instant): Boolean {
        // A null or malformed mark makes Instant.parse throw, which ends as false.
        val desde = runCatching { Instant.parse(marca) }.getOrNull() ?: return false
        // For example, a mark 60 s old is current, but one 660 s old is not, and neither is one in
        // the future.
        return !desde.isAfter(agora) && Duration.between(desde, agora) < VALIDADE
    }
}
