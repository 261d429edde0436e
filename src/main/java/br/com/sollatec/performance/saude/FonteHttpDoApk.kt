/*
 * Opens an HTTPS GET for the APK, rejecting other schemes and any status other than 200, and hands
 * the open stream with its length to the caller.
 */
package br.com.sollatec.performance.saude

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Baixa o APK por HTTPS com `HttpURLConnection`. */
object FonteHttpDoApk : FonteDoApk {
    private const val CONECTAR_MS = 15_000
    private const val LER_MS = 30_000

    @Throws(FalhaDaAtualizacao::class, IOException::class)
    override fun abrir(uri: URI): Download {
        if (uri.scheme != "https") throw FalhaDaAtualizacao("endereco_invalido")
        val conexao = uri.toURL().openConnection() as HttpURLConnection
        try {
            conexao.requestMethod = "GET"
            conexao.instanceFollowRedirects = false // um redirecionamento pode trocar o host
            conexao.connectTimeout = CONECTAR_MS
            conexao.readTimeout = LER_MS
            // Because redirects are not followed, a 3xx response also fails here with "servidor".
            if (conexao.responseCode != HttpURLConnection.HTTP_OK) {
                throw FalhaDaAtualizacao("servidor")
            }
            // On success the connection stays open for the stream. The length is -1 when the
            // server sends none.
            return Download(conexao.inputStream, conexao.contentLengthLong)
        } catch (erro: Exception) {
            conexao.disconnect()
            throw erro
        }
    }
}
