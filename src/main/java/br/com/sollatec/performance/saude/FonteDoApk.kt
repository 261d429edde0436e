package br.com.sollatec.performance.saude

import java.io.IOException
import java.net.URI

/** Abre o download do APK no endereço dado. */
fun interface FonteDoApk {
    /**
     * Callers must handle both transport failures and refused addresses or responses.
     */
    @Throws(IOException::class, FalhaDaAtualizacao::class)
    fun abrir(uri: URI): Download
}
