/*
 * Robolectric tests of app start-up: the three plugins register and leftover update files go away,
 * a plugin call answers through the bridge, and the privacy-policy screen hands off to a browser
 * and closes.
 */
package br.com.sollatec.performance

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest {

    @Test
    fun abreOAppComOsTresPlugins() {
        // A file left in the update folder before start; start-up is expected to delete it.
        val sobra = File(RuntimeEnvironment.getApplication().cacheDir, "atualizacao/velho.apk")
        sobra.parentFile!!.mkdirs()
        sobra.writeText("x")
        val ponte = Ponte.iniciar()
        for (plugin in listOf("SaudeNativa", "CofreNativo", "AtualizadorNativo")) {
            assertTrue(plugin, ponte.activity.bridge.getPlugin(plugin) != null)
        }
        assertFalse(sobra.exists())
    }

    @Test
    fun situacaoRespondePelaPonte() {
        val resposta = Ponte.iniciar().chamar("AtualizadorNativo", "situacao")
        assertTrue(resposta.getBoolean("success"))
        // The answer is false because Ponte.iniciar denies package installs on the device.
        assertFalse(resposta.getJSONObject("data").getBoolean("permitido"))
    }

    @Test
    fun politicaAbreONavegadorEFecha() {
        // This is the action Health Connect uses to show the permissions rationale, aimed at this
        // package.
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val tela = Robolectric.buildActivity(PoliticaDePrivacidadeActivity::class.java, intent).setup().get()
        val aberto = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, aberto.action)
        assertEquals(Uri.parse(PoliticaDePrivacidadeActivity.ENDERECO_DA_POLITICA), aberto.data)
        assertTrue(tela.isFinishing)
        // From here on, an intent that no activity resolves makes startActivity throw, so the
        // second launch has no browser to open and must still finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val semNavegador = Robolectric.buildActivity(PoliticaDePrivacidadeActivity::class.java, intent).setup().get()
        assertTrue(semNavegador.isFinishing)
    }
}
