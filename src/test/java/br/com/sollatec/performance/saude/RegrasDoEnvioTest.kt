/*
 * Checks three rules of the health sending code. The first is how long a send mark stays valid.
 * The second is whether a time falls in a quiet window that may cross midnight. The third is how a
 * native reading becomes JSON, with nulls and measures kept.
 */
package br.com.sollatec.performance.saude

import java.time.Instant
import java.time.LocalTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegrasDoEnvioTest {
    /**
     * A fixed instant is passed as "now", so no assertion depends on the real clock.
     */
    private val agora = Instant.parse("2026-03-10T12:00:00Z")

    @Test
    fun marcaValeMenosDeDezMinutosENuncaNoFuturo() {
        // 599 seconds old is inside the window.
        assertTrue(MarcaDeEnvio.vigente(agora.minusSeconds(599).toString(), agora))
        // Exactly 600 seconds is rejected, so the limit is strict.
        assertFalse(MarcaDeEnvio.vigente(agora.minusSeconds(600).toString(), agora))
        // A mark one second in the future never counts as valid.
        assertFalse(MarcaDeEnvio.vigente(agora.plusSeconds(1).toString(), agora))
        // Text that does not parse as an instant gives false instead of throwing.
        assertFalse(MarcaDeEnvio.vigente("ontem", agora))
        assertFalse(MarcaDeEnvio.vigente(null, agora))
    }

    @Test
    fun silencioAtravessaAMeiaNoite() {
        // The start at 22:00 is later than the end at 07:00, so the window wraps past midnight.
        // 23:30 and 06:59 are inside, 07:00 is excluded as the end, and 21:59 is before the start.
        val noite = Silencio(LocalTime.of(22, 0), LocalTime.of(7, 0))
        assertTrue(noite.contem(LocalTime.of(23, 30)))
        assertTrue(noite.contem(LocalTime.of(6, 59)))
        assertFalse(noite.contem(LocalTime.of(7, 0)))
        assertFalse(noite.contem(LocalTime.of(21, 59)))
        // A window within one day includes its start and excludes its end.
        val tarde = Silencio(LocalTime.of(13, 0), LocalTime.of(14, 0))
        assertTrue(tarde.contem(LocalTime.of(13, 0)))
        assertFalse(tarde.contem(LocalTime.of(14, 0)))
        // Equal bounds make an empty window, not a whole day.
        assertFalse(Silencio(LocalTime.NOON, LocalTime.NOON).contem(LocalTime.NOON))
    }

    @Test
    fun leituraViraJsonComNullEMedida() {
        // One item goes in each list, with null id, origin and distance to check how absent values
        // are written.
        val leitura = LeituraNativa(
            listOf(AmostraNativa(null, "peso", "a", "a", 70.5, "kg")),
            listOf(TrechoDeSono("s#0", "deep", "a", "b", "relogio")),
            listOf(TreinoNativo("t", "Running", "a", "b", Medida(300.0, "kcal"), null)),
            listOf(AguaNativa("w", "a", 250.0, "ml")),
        )
        val json = leitura.paraJson()
        // The output has exactly these four top-level keys and nothing else.
        assertEquals(setOf("amostras", "sono", "treinos", "agua"), json.keys().asSequence().toSet())
        val amostra = json.getJSONArray("amostras").getJSONObject(0)
        // A null id stays in the object as JSON null.
        assertTrue(amostra.isNull("id"))
        assertTrue(amostra.isNull("origemId"))
        assertEquals(70.5, amostra.getDouble("valor"), 0.0)
        assertEquals("deep", json.getJSONArray("sono").getJSONObject(0).getString("fase"))
        val treino = json.getJSONArray("treinos").getJSONObject(0)
        assertEquals("Running", treino.getString("atividade"))
        // A Medida becomes a nested object holding only valor and unidade.
        assertEquals(JSONObject().put("valor", 300.0).put("unidade", "kcal").toString(),
            treino.getJSONObject("energia").toString())
        // A null distance is written as a present key with JSON null, not left out.
        assertTrue(treino.has("distancia") && treino.isNull("distancia"))
        assertEquals("ml", json.getJSONArray("agua").getJSONObject(0).getString("unidade"))
    }
}
