package br.com.sollatec.performance.saude

import java.net.URI

/**
 * Validação pura do endereço da função de ingestão.
 */
object EnderecoDaIngest {

    /** O caminho da função de ingestão. */
    const val CAMINHO = "/functions/v1/ingest"

    fun valido(endereco: String?, hostEsperado: String): Boolean =
        validar(endereco, hostEsperado) != null

    /**
     * O endereço como um [URI], quando é **exatamente** a função de ingestão no
     * host esperado; senão `null`.
     *
     * Exige https, porta padrão, host igual ao esperado (sem distinguir
     * maiúsculas), nada de userinfo, query ou fragmento, e o caminho
     * [CAMINHO] lido cru (`rawPath`), sem barra final.
     */
    fun validar(endereco: String?, hostEsperado: String): URI? {
        if (endereco.isNullOrEmpty() || hostEsperado.isEmpty()) return null
        val uri = try {
            // A malformed string makes the URI constructor throw, and any exception becomes null.
            URI(endereco)
        } catch (e: Exception) {
            return null
        }
        return uri.takeIf {
            // Port -1 means no port was given, so both the implicit port and an explicit 443 pass.
            // Paths are compared raw, so percent-encoded or trailing-slash variants fail.
            it.scheme == "https" &&
                it.host?.equals(hostEsperado, ignoreCase = true) == true &&
                (it.port == -1 || it.port == 443) &&
                it.rawUserInfo == null &&
                it.rawQuery == null &&
                it.rawFragment == null &&
                it.rawPath == CAMINHO
        }
    }
}
