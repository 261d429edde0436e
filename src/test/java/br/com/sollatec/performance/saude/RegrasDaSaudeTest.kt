/*
 * Plain JUnit tests of TiposLidos and Conversao: the permissions each type needs, how types split
 * by grant, how ids and sleep stages convert, and which values get dropped.
 */
package br.com.sollatec.performance.saude

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegrasDaSaudeTest {
    private val h = Instant.parse("2026-03-10T08:00:00Z")
    private val p = "android.permission.health."

    @Test
    fun permissoesPedidasEDivisaoDosTipos() {
        // Unknown names give no permissions, and so does vfc.
        assertEquals(emptySet<String>(), TiposLidos.permissoesPara(listOf("vfc", "desconhecido")))
        // Repeated names give each permission once.
        assertEquals(
            setOf(p + "READ_EXERCISE", p + "READ_DISTANCE", TiposLidos.PERMISSAO_HISTORICO),
            TiposLidos.permissoesPara(listOf("treinos", "treinos")),
        )
        // Only treinos has its permission granted; unknown names land in neither list.
        val separacao = TiposLidos.separar(listOf("treinos", "vfc", "desconhecido", "agua"), setOf(p + "READ_EXERCISE"))
        assertEquals(listOf("treinos"), separacao.concedidos)
        assertEquals(listOf("vfc", "agua"), separacao.negados)
    }

    @Test
    fun idsDerivadosEFasesDoSono() {
        val fc = HeartRateRecord(h, null, h.plusSeconds(60), null,
            listOf(HeartRateRecord.Sample(h, 60), HeartRateRecord.Sample(h.plusSeconds(30), 61)),
            Metadata.manualEntryWithId("abc"))
        // Each heart-rate sample gets the record id plus # and its index.
        assertEquals(listOf("abc#0", "abc#1"), Conversao.daFrequenciaCardiaca(fc).map { it.id })
        val fases = listOf(
            SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED, SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
            SleepSessionRecord.STAGE_TYPE_REM, SleepSessionRecord.STAGE_TYPE_UNKNOWN,
        ).mapIndexed { i, fase -> SleepSessionRecord.Stage(h.plusSeconds(i * 60L), h.plusSeconds(i * 60L + 60), fase) }
        val sono = SleepSessionRecord(h, null, h.plusSeconds(240), null, Metadata.manualEntryWithId(""), stages = fases)
        val trechos = Conversao.doSono(sono)
        // Awake in bed and out of bed both map to awake, and unknown maps to asleep.
        assertEquals(listOf("awake", "awake", "rem", "asleep"), trechos.map { it.fase })
        // An empty record id gives no id to any stage.
        assertEquals(listOf(null, null, null, null), trechos.map { it.id })
    }

    @Test
    fun agregadoTreinoEAguaDescartamValoresRuins() {
        // Zero and NaN totals give no sample.
        assertNull(Conversao.doAgregado("passos", "count", h, h, 0.0))
        assertNull(Conversao.doAgregado("passos", "count", h, h, Double.NaN))
        // Origins are trimmed and nulls skipped, so a and " a " agree; two different origins give
        // none.
        assertEquals("a", Conversao.doAgregado("passos", "count", h, h, 10.0, listOf("a", " a ", null))!!.origemId)
        assertNull(Conversao.doAgregado("passos", "count", h, h, 10.0, listOf("a", "b"))!!.origemId)
        // Activity 999 falls back to Other, zero energy is dropped, 5000 m of distance is kept,
        // and a blank origin becomes null.
        val treino = Conversao.doTreino("t", 999, h, h, 0.0, 5000.0, "  ")
        assertEquals("Other", treino.atividade)
        assertNull(treino.energia)
        assertEquals(Medida(5000.0, "m"), treino.distancia)
        assertNull(treino.origemId)
        // Water with an empty id or zero volume is dropped; a valid entry keeps the instant's text
        // form and the ml unit.
        assertNull(Conversao.daAgua("", h, 250.0))
        assertNull(Conversao.daAgua("w", h, 0.0))
        assertEquals(AguaNativa("w", h.toString(), 250.0, "ml"), Conversao.daAgua("w", h, 250.0))
    }
}
