package br.com.sollatec.performance.saude

import java.io.Closeable
import java.io.InputStream

/**
 * Os bytes de um download: o fluxo para ler e o tamanho informado. Fechar
 * fecha o fluxo.
 */
class Download(
    val fluxo: InputStream,
    val tamanho: Long,
) : Closeable {
    /**
     * Closing this object closes the stream it was given.
     */
    override fun close() = fluxo.close()
}
