/*
 * Tests the CofreNativo plugin through the bridge against the preferences file it writes. Values
 * survive a restart and are not stored as plain text, calls without chave fail, and tampered or
 * copied entries read as empty and get deleted.
 */
package br.com.sollatec.performance.saude

import android.content.Context
import br.com.sollatec.performance.Ponte
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CofreTest {
    /**
     * The same preferences file the vault writes, used here to inspect stored values and tamper
     * with them.
     */
    private val arquivo = RuntimeEnvironment.getApplication()
        .getSharedPreferences("br.com.sollatec.performance.cofre", Context.MODE_PRIVATE)

    private fun Ponte.cofre(metodo: String, vararg campos: Pair<String, String>): JSONObject =
        chamar("CofreNativo", metodo, JSONObject().apply { campos.forEach { put(it.first, it.second) } })

    @Test
    fun gravaLeEApagaEntreInstancias() {
        val ponte = Ponte.iniciar()
        ponte.cofre("gravar", "chave" to "a", "valor" to "segredo")
        ponte.cofre("gravar", "chave" to "b", "valor" to "outro")
        // The saved form does not contain the plain value.
        assertFalse(arquivo.getString("a", null)!!.contains("segredo"))
        // A second start reads what the first one wrote.
        val depois = Ponte.iniciar()
        assertEquals("segredo", depois.cofre("ler", "chave" to "a").getJSONObject("data").getString("valor"))
        assertEquals("outro", depois.cofre("ler", "chave" to "b").getJSONObject("data").getString("valor"))
        depois.cofre("apagar", "chave" to "a")
        // An absent key answers with an empty data object.
        assertEquals(0, depois.cofre("ler", "chave" to "a").getJSONObject("data").length())
    }

    @Test
    fun semChaveRespondeChaveSemTocarNoCofre() {
        val ponte = Ponte.iniciar()
        ponte.cofre("gravar", "chave" to "a", "valor" to "1")
        // Each method is called without chave; gravar still gets a valor.
        for ((metodo, campos) in listOf("ler" to arrayOf(), "gravar" to arrayOf("valor" to "2"), "apagar" to arrayOf())) {
            val resposta = ponte.cofre(metodo, *campos)
            assertEquals("CHAVE", resposta.getJSONObject("error").getString("code"))
        }
        // The failed calls neither added nor removed anything.
        assertEquals(setOf("a"), arquivo.all.keys)
    }

    @Test
    fun valorAlteradoOuDeOutroNomeSomeNaLeitura() {
        val ponte = Ponte.iniciar()
        ponte.cofre("gravar", "chave" to "a", "valor" to "1")
        // Copies a's stored value under b. It does not read back under the other name, and the
        // read deletes it.
        arquivo.edit().putString("b", arquivo.getString("a", null)).commit()
        assertEquals(0, ponte.cofre("ler", "chave" to "b").getJSONObject("data").length())
        assertNull(arquivo.getString("b", null))
        val guardado = arquivo.getString("a", null)!!
        // Replacing the last four characters changes the stored value, so the read gives nothing
        // and removes the entry.
        arquivo.edit().putString("a", guardado.dropLast(4) + "AAA=").commit()
        assertEquals(0, ponte.cofre("ler", "chave" to "a").getJSONObject("data").length())
        assertNull(arquivo.getString("a", null))
    }
}
