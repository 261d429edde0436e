/*
 * Robolectric tests of the AtualizadorNativo plugin against a local HTTPS server. They cover
 * asking for install permission, downloading and checking an APK before launching the installer,
 * and the error code each failure answers with, leaving nothing behind in the update folder.
 */
package br.com.sollatec.performance.saude

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import br.com.sollatec.performance.Ponte
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServidorHttps

@RunWith(RobolectricTestRunner::class)
class AtualizadorTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own started app and its own
     * server.
     */
    private val ponte = Ponte.iniciar()
    private val servidor = ServidorHttps(Files.createTempDirectory("apks").toFile())
    private val pasta = File(ponte.activity.cacheDir, "atualizacao")
    /**
     * 300,000 bytes of fixed content; sha is its SHA-256 in lowercase hex.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    init {
        // Only this version exists on the server, so 1.0.8 later produces a server error.
        File(servidor.pasta, EnderecoDoApk.nomeDoArquivo("1.0.7")).writeBytes(apk)
    }

    @After
    fun fechar() = servidor.close()

    private fun permitir(sim: Boolean) = shadowOf(ponte.activity.packageManager).setCanRequestPackageInstalls(sim)

    private fun baixar(versao: String, hash: String) = ponte.chamar(
        "AtualizadorNativo", "baixarEInstalar", JSONObject().put("versionName", versao).put("sha256", hash),
    )

    private fun codigo(versao: String, hash: String) = baixar(versao, hash).getJSONObject("error").getString("code")

    @Test
    fun pedirPermissaoAbreATelaDoSistemaEPerguntaDeNovo() {
        // Uses enviar rather than chamar, because the answer is expected only after the settings
        // screen returns.
        val id = ponte.enviar("AtualizadorNativo", "pedirPermissao")
        val tela = ponte.esperar { shadowOf(ponte.activity).nextStartedActivityForResult }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tela.intent.action)
        assertEquals("package:br.com.sollatec.performance", tela.intent.dataString)
        permitir(true)
        // The result code is CANCELED, yet the answer is true: it follows the permission granted
        // just before, not the result code.
        shadowOf(ponte.activity).receiveResult(tela.intent, Activity.RESULT_CANCELED, null)
        val resposta = ponte.esperar { ponte.respostas(id).firstOrNull() }
        assertEquals("""{"permitido":true}""", resposta.getJSONObject("data").toString())
        assertEquals("""{"permitido":true}""", ponte.chamar("AtualizadorNativo", "pedirPermissao").getJSONObject("data").toString())
    }

    @Test
    fun baixaConfereEAbreOInstalador() {
        permitir(true)
        // The listener's callbackId also receives every progress event, read back below as
        // percentages.
        val ouvinte = ponte.enviar("AtualizadorNativo", "addListener", JSONObject().put("eventName", "progresso"))
        val resposta = baixar("1.0.7", sha)
        assertEquals("""{"instalador":true}""", resposta.getJSONObject("data").toString())
        val progresso = ponte.respostas(ouvinte).map { it.getJSONObject("data").getInt("percentual") }
        // At least two events, the last one at 100.
        assertTrue(progresso.toString(), progresso.size > 1 && progresso.last() == 100)
        val instalador = shadowOf(ponte.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("content://br.com.sollatec.performance.fileprovider/atualizacao/sollatec-performance-1.0.7.apk",
            instalador.dataString)
        // The installer gets read access to the content URI.
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf("sollatec-performance-1.0.7.apk"), pasta.list()!!.toList())
        // Pausing and resuming the activity clears the downloaded APK.
        ponte.app.pause().resume()
        assertEquals(0, pasta.list()!!.size)
    }

    @Test
    fun falhasRespondemOCodigoENadaFicaNaPasta() {
        assertEquals("SEM_PERMISSAO", codigo("1.0.7", sha))
        permitir(true)
        // A version carrying path segments is refused.
        assertEquals("versao_invalida", codigo("1.0.7/../x", sha))
        // The hash must be lowercase hex, so the same digest in uppercase is refused.
        assertEquals("hash_invalido", codigo("1.0.7", sha.uppercase()))
        // A version the server does not have ends as a server error.
        assertEquals("servidor", codigo("1.0.8", sha))
        // A well-formed hash that does not match the served bytes is caught, and no file remains.
        assertEquals("hash_diferente", codigo("1.0.7", sha.reversed()))
        assertEquals(0, pasta.list()!!.size)
        val falha = runCatching {
            // Called directly with a 100,000-byte limit, below the 300,000-byte file, so the
            // download throws FalhaDaAtualizacao.
            Atualizacao.baixar("1.0.7", sha, "app.example", pasta, FonteHttpDoApk, limiteDeBytes = 100_000)
        }.exceptionOrNull() as FalhaDaAtualizacao
        assertEquals("grande_demais", falha.codigo)
        assertEquals(0, pasta.list()!!.size)
    }
}
