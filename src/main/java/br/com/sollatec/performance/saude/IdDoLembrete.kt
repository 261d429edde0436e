package br.com.sollatec.performance.saude

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * Identificador de um lembrete do relógio, calculado a partir do dia e do minuto, de modo que os
 * identificadores gerados aqui possam ser reconhecidos depois.
 */
object IdDoLembrete {
    private const val DESLOCAMENTO = 1000
    private const val MINUTOS_NO_DIA = 1440

    private const val MAXIMO_DE_DIAS = 36_500
    private const val TIPO_RELOGIO = 5

    private val INICIO = LocalDate.of(2020, 1, 1)

    fun doRelogio(quando: LocalDateTime): Int {
        val dia = ChronoUnit.DAYS.between(INICIO, quando.toLocalDate()).toInt()
        require(dia in 0 until MAXIMO_DE_DIAS) { "dia fora do intervalo" }
        // At 08:30 on day 1, (1*8+5)*1440 = 18720, and 1000 + 18720 + 510 = 20230. The largest
        // day, 36499, gives 420475680 + 2439, which still fits in Int.
        return DESLOCAMENTO + (dia * 8 + TIPO_RELOGIO) * MINUTOS_NO_DIA +
            quando.hour * 60 + quando.minute
    }

    /** Reconhece os identificadores gerados por [doRelogio]. */
    fun ehDoRelogio(id: Int): Boolean {
        if (id < DESLOCAMENTO) return false
        // Each day takes 8 blocks of 1440 minutes, and block 5 belongs to the watch.
        val cotaDoTipo = (id - DESLOCAMENTO) / MINUTOS_NO_DIA
        return cotaDoTipo % 8 == TIPO_RELOGIO && cotaDoTipo / 8 < MAXIMO_DE_DIAS
    }
}
