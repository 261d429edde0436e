/*
 * Decides whether a time of day lies inside a quiet window.
 */
package br.com.sollatec.performance.saude

import java.time.LocalTime

/** Janela em silêncio [inicio, fim), que atravessa a meia-noite quando o início vem depois do fim. */
data class Silencio(val inicio: LocalTime, val fim: LocalTime) {
    /**
     * With 22:00 to 07:00, 23:30 and 06:59 match, but 07:00 does not.
     */
    fun contem(hora: LocalTime): Boolean =
        if (inicio <= fim) hora >= inicio && hora < fim else hora >= inicio || hora < fim
}
