/*
 * Tests the background send end to end. The setup is a Ponte-started app, CofreDoAparelho filled
 * as the page would fill it, HealthConnectNaMemoria records, and a local HTTPS server that checks
 * a code and collects bodies. rodar runs the worker once, and agendado checks the periodic job, so
 * each test reads the outcome from the vault, the bodies, the schedule and the shadows.
 */
package br.com.sollatec.performance.saude

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import br.com.sollatec.performance.Ponte
import br.com.sollatec.performance.saude.ChavesDoCofre.CODIGO
import br.com.sollatec.performance.saude.ChavesDoCofre.DONO
import br.com.sollatec.performance.saude.ChavesDoCofre.ENDERECO
import br.com.sollatec.performance.saude.ChavesDoCofre.ENVIANDO
import br.com.sollatec.performance.saude.ChavesDoCofre.FALHA_NATIVA
import br.com.sollatec.performance.saude.ChavesDoCofre.PRIMEIRA
import br.com.sollatec.performance.saude.ChavesDoCofre.SEGUNDO_PLANO
import br.com.sollatec.performance.saude.ChavesDoCofre.SESSAO
import br.com.sollatec.performance.saude.ChavesDoCofre.SILENCIO
import br.com.sollatec.performance.saude.ChavesDoCofre.ULTIMA_NATIVA
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HealthConnectNaMemoria
import stubs.ServidorHttps

@RunWith(RobolectricTestRunner::class)
class EnvioTest {
    private val ponte = Ponte.iniciar()
    private val contexto: Context = ponte.activity.applicationContext
    /**
     * The server accepts only this code, which pronto also writes under CODIGO.
     */
    private val servidor = ServidorHttps(Files.createTempDirectory("vazio").toFile()).apply { codigo = "c0d1g0" }
    private val cofre = CofreDoAparelho(contexto)
    /**
     * A getter, so it reads the client after Ponte.iniciar has reset it.
     */
    private val hc get() = HealthConnectNaMemoria.cliente
    private val segundoPlano = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    @After
    fun fechar() = servidor.close()

    /**
     * True while the job with AgendadorDoEnvio's name sits in the ENQUEUED state.
     */
    private fun agendado() = WorkManager.getInstance(contexto).getWorkInfosForUniqueWork("envio-em-segundo-plano")
        .get().any { it.state == WorkInfo.State.ENQUEUED }

    /** The vault as the page leaves it, Health Connect with a record of today, and the send scheduled. */
    private fun pronto(registros: Boolean = true) {
        // Background on, owner and session both u1, the code, PRIMEIRA set and the ingest address.
        mapOf(SEGUNDO_PLANO to "1", DONO to "u1", SESSAO to "u1", CODIGO to "c0d1g0", PRIMEIRA to "1",
            ENDERECO to "https://projeto-exemplo.example/functions/v1/ingest").forEach { (k, v) -> cofre.gravar(k, v) }
        // Background and weight read permissions, so a weight record can be read.
        hc.permissoes.grantPermissions(setOf(segundoPlano, "android.permission.health.READ_WEIGHT"))
        if (registros) pesar(Instant.now().minusSeconds(3600))
        AgendadorDoEnvio.agendar(contexto)
    }

    private fun pesar(quando: Instant) = runBlocking {
        hc.insertRecords(listOf(WeightRecord(quando, null, Mass.kilograms(70.0), Metadata.manualEntry())))
    }

    /**
     * Calls doWork directly, outside the WorkManager queue, so the schedule itself is left as it
     * is.
     */
    private fun rodar() = runBlocking { TestListenableWorkerBuilder<EnvioEmSegundoPlanoWorker>(contexto).build().doWork() }

    @Test
    fun agendaECancelaPelaPonte() {
        fun agendar() = ponte.chamar("SaudeNativa", "agendarSegundoPlano").getJSONObject("data").toString()
        // Without the background permission, nothing is scheduled.
        assertEquals("""{"agendado":false}""", agendar())
        hc.permissoes.grantPermission(segundoPlano)
        assertEquals("""{"agendado":true}""", agendar())
        assertTrue(agendado())
        ponte.chamar("SaudeNativa", "cancelarSegundoPlano")
        assertFalse(agendado())
        assertEquals("""{"agendado":true}""", agendar())
        // With Health Connect unavailable, the call answers false and also cancels the existing
        // job.
        HealthConnectNaMemoria.disponivel = false
        assertEquals("""{"agendado":false}""", agendar())
        assertFalse(agendado())
    }

    @Test
    fun enviaAsLeiturasEMarcaOLembrete() {
        pronto()
        // A quiet window from 22:00 to 07:00, across midnight.
        cofre.gravar(SILENCIO, """{"inicio":"22:00","fim":"07:00"}""")
        rodar()
        val corpo = JSONObject(servidor.corpos.single())
        // The body carries versao 1 and the readings under leituras, and the weight sample has
        // tipo peso.
        assertEquals(1, corpo.getInt("versao"))
        assertEquals("peso", corpo.getJSONObject("leituras").getJSONArray("amostras").getJSONObject(0).getString("tipo"))
        val enviadoEm = Instant.parse(cofre.ler(ULTIMA_NATIVA))
        // After success, the failure note and the sending mark are both cleared, and the job
        // stays.
        assertNull(cofre.ler(FALHA_NATIVA))
        assertNull(cofre.ler(ENVIANDO))
        assertTrue(agendado())

        val zona = ZoneId.systemDefault()
        // The expected alarm time, taking the send time as now; the alarm must match it to the
        // millisecond.
        val quando = AvisoDoRelogio.quando(enviadoEm, enviadoEm, zona, Silencio(LocalTime.of(22, 0), LocalTime.of(7, 0)))
        val alarmes = shadowOf(contexto.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarme = alarmes.scheduledAlarms.single()
        assertEquals(quando.toEpochMilli(), alarme.triggerAtTime)
        // Fires the alarm's PendingIntent and drains the main looper so Receptor runs.
        alarme.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val id = IdDoLembrete.doRelogio(LocalDateTime.ofInstant(quando, zona))
        val avisos = shadowOf(contexto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification sits under the id derived from the alarm's local date-time.
        assertNotNull(avisos.getNotification(id))
    }

    @Test
    fun desligadoOuOutroDonoCancelaOAgendamento() {
        pronto()
        // The session user differs from the owner, so the run turns background sending off and
        // cancels the job.
        cofre.gravar(SESSAO, "u2")
        rodar()
        assertNull(cofre.ler(SEGUNDO_PLANO))
        assertFalse(agendado())
        pronto()
        // With the background flag removed, the run also cancels the job, and neither run sends a
        // body.
        cofre.apagar(SEGUNDO_PLANO)
        rodar()
        assertFalse(agendado())
        assertTrue(servidor.corpos.isEmpty())
    }

    @Test
    fun codigoRecusadoDesligaECorpoGrandeDemais() {
        pronto()
        // The server takes at most 10 body bytes, so the send fails as TAMANHO but the job stays.
        servidor.limiteDoCorpo = 10
        rodar()
        assertEquals(FalhaNativa.TAMANHO, cofre.ler(FALHA_NATIVA))
        assertTrue(agendado())
        // A code the server refuses ends as TOKEN_INVALIDO, turns background sending off and
        // cancels the job.
        servidor.codigo = "outro"
        rodar()
        assertEquals(FalhaNativa.TOKEN_INVALIDO, cofre.ler(FALHA_NATIVA))
        assertNull(cofre.ler(SEGUNDO_PLANO))
        assertFalse(agendado())
    }

    @Test
    fun muitoCedoOcupadoEVazioNaoEnviam() {
        pronto(registros = false)
        // With no records, nothing is sent and ULTIMA_NATIVA stays unset.
        rodar()
        assertNull(cofre.ler(ULTIMA_NATIVA))
        pesar(Instant.now().minusSeconds(60))
        // A sending mark one minute old is current, so this run sends nothing.
        cofre.gravar(ENVIANDO, Instant.now().minusSeconds(60).toString())
        rodar()
        assertTrue(servidor.corpos.isEmpty())
        // A mark 660 s old is past MarcaDeEnvio's 10-minute limit, so this run sends.
        cofre.gravar(ENVIANDO, Instant.now().minusSeconds(660).toString())
        rodar()
        assertEquals(1, servidor.corpos.size)
        // A run right after a successful send sends nothing more.
        rodar()
        assertEquals(1, servidor.corpos.size)
    }

    @Test
    fun leituraRecusadaGuardaSemPermissao() {
        pronto()
        // EnvioNativo is built by hand, with its second lambda throwing SecurityException.
        val envio = EnvioNativo(cofre, "projeto-exemplo.example", { true }, { _, _ -> throw SecurityException() },
            TransporteHttp::postar, { Instant.now() }, { true }, { true }, {})
        // The run ends as SEM_PERMISSAO, records the failure and still clears the sending mark.
        assertEquals(ResultadoDoEnvio.SEM_PERMISSAO, runBlocking { envio.executar() })
        assertEquals(FalhaNativa.SEM_PERMISSAO, cofre.ler(FALHA_NATIVA))
        assertNull(cofre.ler(ENVIANDO))
        // Health Connect gone: the worker's permission check throws, the run still ends in success.
        HealthConnectNaMemoria.disponivel = false
        assertEquals(ListenableWorker.Result.success(), rodar())
        assertNull(cofre.ler(ENVIANDO))
        // The job stays scheduled, and nothing reaches the server.
        assertTrue(agendado())
        assertTrue(servidor.corpos.isEmpty())
    }
}
