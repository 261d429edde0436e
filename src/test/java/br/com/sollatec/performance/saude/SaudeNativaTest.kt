/*
 * Drives the SaudeNativa plugin end to end through Ponte under Robolectric, with Health Connect
 * replaced by the in-memory client of HealthConnectNaMemoria. Calls that answer at once go through
 * dados and erro, which unwrap the reply's data object or error code. Calls that open the system
 * permission screen are sent with ponte.enviar and finished by naTela, which plays the person's
 * choice and then waits for the deferred reply. Tests seed records and grants straight into hc.
 * HealthConnectNaMemoria.disponivel and cliente are static state shared with the plugin, and the
 * tests change them.
 */
package br.com.sollatec.performance.saude

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import br.com.sollatec.performance.Ponte
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HealthConnectNaMemoria

@RunWith(RobolectricTestRunner::class)
class SaudeNativaTest {
    private val ponte = Ponte.iniciar()
    /**
     * This is a getter, not a stored value, so the test always reaches the current Cliente even
     * after HealthConnectNaMemoria.reiniciar swaps in a new one.
     */
    private val hc get() = HealthConnectNaMemoria.cliente
    /**
     * This is the common prefix of the Health Connect permission names granted below.
     */
    private val p = "android.permission.health."
    /**
     * Holds the permissions the last screen asked for, which naTela sets, so a test can check
     * exactly what was requested.
     */
    private var pedidasNaTela = emptySet<String>()

    private fun tipos(vararg t: String) = JSONObject().put("tipos", JSONArray(t.toList()))
    /**
     * getJSONObject throws if the reply carries an error instead of data, which fails the test at
     * that point.
     */
    private fun dados(metodo: String, opcoes: JSONObject = JSONObject()) =
        ponte.chamar("SaudeNativa", metodo, opcoes).getJSONObject("data")
    private fun erro(metodo: String, opcoes: JSONObject = JSONObject()) =
        ponte.chamar("SaudeNativa", metodo, opcoes).getJSONObject("error").getString("code")

    /** Waits for the system screen, grants as the person would there, and returns. */
    private fun naTela(id: String, conceder: Set<String>): JSONObject {
        // The permission screen is the next activity that ponte.activity started for a result.
        val tela = ponte.esperar { shadowOf(ponte.activity).nextStartedActivityForResult }
        // The requested names come from the screen's intent, and the test fails here if the
        // activity started was not a permission request.
        val pedidas = tela.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Grants are made in the fake controller before the result is delivered, so the plugin
        // sees them when it checks again after the screen.
        hc.permissoes.grantPermissions(conceder)
        // The results array matches the names index by index, as the system returns them.
        val dadas = pedidas.map { if (it in conceder) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(ponte.activity).receiveResult(tela.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedidas)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, dadas.toIntArray()))
        pedidasNaTela = pedidas.toSet()
        // The reply to id only comes after the result is received, so the test waits for it.
        return ponte.esperar { ponte.respostas(id).firstOrNull() }.getJSONObject("data")
    }

    @Test
    fun pedirPermissaoRespondeNaHoraOuDepoisDaTela() {
        // An answer comes back at once, with vfc denied and no screen opened.
        assertEquals("""{"concedidos":[],"negados":["vfc"]}""", dados("pedirPermissao", tipos("vfc")).toString())
        // With the sleep permission and TiposLidos.PERMISSAO_HISTORICO already granted, sono is
        // answered straight away as granted.
        hc.permissoes.grantPermissions(setOf(p + "READ_SLEEP", TiposLidos.PERMISSAO_HISTORICO))
        assertEquals("""{"concedidos":["sono"],"negados":[]}""", dados("pedirPermissao", tipos("sono")).toString())
        // enviar returns the call id without waiting, because this request opens the screen.
        val id = ponte.enviar("SaudeNativa", "pedirPermissao", tipos("sono", "passos", "agua"))
        val resposta = naTela(id, setOf(p + "READ_STEPS"))
        // sono, granted earlier, stays granted, passos is granted on the screen, and agua is
        // denied.
        assertEquals("""{"concedidos":["sono","passos"],"negados":["agua"]}""", resposta.toString())
        // The screen asked for the permissions of all three types, including sono, which was
        // already granted.
        assertEquals(TiposLidos.permissoesPara(listOf("sono", "passos", "agua")), pedidasNaTela)
        // This only reports grants and opens no screen; the unknown type is in neither list.
        assertEquals(
            """{"concedidos":["passos"],"negados":["agua"]}""",
            dados("permissoesConcedidas", tipos("passos", "agua", "desconhecido")).toString(),
        )
    }

    @Test
    fun lerIntervaloLeSoOsTiposConcedidosDentroDoIntervalo() {
        val h = Instant.parse("2026-03-10T08:00:00Z")
        // Fixed ids let the expected ids of the output be predicted.
        fun m(id: String) = Metadata.manualEntryWithId(id)
        runBlocking {
            hc.insertRecords(listOf<Record>(
                SleepSessionRecord(h, null, h.plusSeconds(3600), null, m("s"), stages = listOf(
                    SleepSessionRecord.Stage(h, h.plusSeconds(1800), SleepSessionRecord.STAGE_TYPE_DEEP),
                    SleepSessionRecord.Stage(h.plusSeconds(1800), h.plusSeconds(3600), SleepSessionRecord.STAGE_TYPE_LIGHT),
                )),
                SleepSessionRecord(h.plusSeconds(7200), null, h.plusSeconds(9000), null, m("s2")),
                HeartRateRecord(h, null, h.plusSeconds(60), null, listOf(
                    HeartRateRecord.Sample(h, 60), HeartRateRecord.Sample(h.plusSeconds(30), 62)), m("hr")),
                WeightRecord(h, null, Mass.kilograms(70.0), m("w")),
                WeightRecord(h.minusSeconds(86_400), null, Mass.kilograms(71.0), m("fora")),
                StepsRecord(h, null, h.plusSeconds(1800), null, 500, m("st")),
                ExerciseSessionRecord(h, null, h.plusSeconds(1800), null, m("t"),
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
                ActiveCaloriesBurnedRecord(h, null, h.plusSeconds(1800), null, Energy.kilocalories(200.0), m("c")),
                DistanceRecord(h, null, h.plusSeconds(1800), null, Length.meters(5000.0), m("d")),
                HydrationRecord(h, null, h.plusSeconds(60), null, Volume.milliliters(250.0), m("a")),
            ))
        }
        // Grants are given only after the inserts, for the types this read should return.
        hc.permissoes.grantPermissions(TiposLidos.permissoesPara(listOf("sono", "frequencia_cardiaca", "peso", "passos", "energia_ativa", "treinos", "agua")))
        // The range is a day at -03:00, that is 03:00Z to 03:00Z the next day. Records at 08:00Z
        // fall inside it, and the 71 kg weight, one day earlier, falls outside.
        val leitura = dados("lerIntervalo", JSONObject().put("inicio", "2026-03-10T00:00:00-03:00")
            .put("fim", "2026-03-11T00:00:00-03:00"))
        val amostras = leitura.getJSONArray("amostras").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Each heart-rate sample becomes its own amostra, so one record yields two entries. The
        // out-of-range weight is absent, and sleep, training and water records go to their own
        // arrays.
        assertEquals(listOf("frequencia_cardiaca", "frequencia_cardiaca", "peso", "passos", "energia_ativa"),
            amostras.map { it.getString("tipo") })
        assertEquals(70.0, amostras[2].getDouble("valor"), 0.0)
        assertEquals(500.0, amostras[3].getDouble("valor"), 0.0)
        val sono = leitura.getJSONArray("sono")
        // Three entries: the two stages of the first session, plus the second session, which has
        // no stages.
        assertEquals(3, sono.length())
        // A stage id carries a "#" index suffix after the session id.
        assertTrue(sono.getJSONObject(0).getString("id").endsWith("#0"))
        // A light stage comes out as "core", and a session without stages as a single "asleep"
        // entry.
        assertEquals(listOf("deep", "core", "asleep"), (0 until 3).map { sono.getJSONObject(it).getString("fase") })
        assertFalse(sono.getJSONObject(2).getString("id").contains("#"))
        val treino = leitura.getJSONArray("treinos").getJSONObject(0)
        assertEquals("Running", treino.getString("atividade"))
        // The training's energy matches the calories record that covers the same half hour; the
        // tolerance allows for floating-point rounding.
        assertEquals(200.0, treino.getJSONObject("energia").getDouble("valor"), 1e-9)
        assertEquals(5000.0, treino.getJSONObject("distancia").getDouble("valor"), 0.0)
        assertEquals(250.0, leitura.getJSONArray("agua").getJSONObject(0).getDouble("valor"), 0.0)
    }

    @Test
    fun segundoPlanoSituacaoEPedido() {
        // The feature is available, but the background permission has not been granted yet.
        assertEquals("""{"disponivel":true,"concedida":false}""", dados("situacaoSegundoPlano").toString())
        val id = ponte.enviar("SaudeNativa", "pedirSegundoPlano")
        assertEquals("""{"concedida":true}""", naTela(id, setOf(p + "READ_HEALTH_DATA_IN_BACKGROUND")).toString())
        assertEquals("""{"disponivel":true,"concedida":true}""", dados("situacaoSegundoPlano").toString())
        // With the feature unavailable, the request is answered at once as not granted, without
        // opening a screen.
        hc.leituraEmSegundoPlano = HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
        assertEquals("""{"concedida":false}""", dados("pedirSegundoPlano").toString())
    }

    @Test
    fun intervaloInvalidoEHealthConnectAusente() {
        // A range with no fim is rejected.
        val dia = JSONObject().put("inicio", "2026-03-10T00:00:00Z")
        assertEquals("HC_INTERVALO", erro("lerIntervalo", dia))
        // 21:00 at -03:00 the day before is the same instant as inicio, so a zero-length range is
        // rejected too.
        assertEquals("HC_INTERVALO", erro("lerIntervalo", JSONObject(dia.toString()).put("fim", "2026-03-09T21:00:00-03:00")))
        HealthConnectNaMemoria.disponivel = false
        // Passing metodo as the message shows which call failed.
        for (metodo in listOf("pedirPermissao", "permissoesConcedidas", "pedirSegundoPlano")) {
            assertEquals(metodo, "HC_INDISPONIVEL", erro(metodo, tipos("sono")))
        }
        // The range is made valid here, so this checks that the availability error is reported
        // rather than masked by a range error; put also changes dia itself.
        assertEquals("HC_INDISPONIVEL", erro("lerIntervalo", dia.put("fim", "2026-03-11T00:00:00Z")))
        // This call still answers with data rather than an error, reporting Health Connect as
        // unavailable.
        assertEquals("""{"disponivel":false,"concedida":false}""", dados("situacaoSegundoPlano").toString())
    }
}
