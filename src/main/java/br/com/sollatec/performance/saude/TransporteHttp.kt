package br.com.sollatec.performance.saude

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Transporte HTTP: POST JSON com o código no cabeçalho x-token.
 */
object TransporteHttp {

    private const val TEMPO_PARA_CONECTAR_MS = 15_000
    private const val TEMPO_PARA_RESPONDER_MS = 30_000

    /**
     * POST JSON; devolve o HTTP status da resposta. Síncrono.
     */
    @Throws(IOException::class)
    fun postar(uri: URI, codigo: String, corpo: String): Int {
        // The fixed length below must equal this UTF-8 byte count, not the character count.
        val dados = corpo.toByteArray(Charsets.UTF_8)
        val conexao = uri.toURL().openConnection() as HttpURLConnection
        try {
            // A 3xx comes back as its status instead of being followed.
            conexao.instanceFollowRedirects = false
            conexao.requestMethod = "POST"
            conexao.connectTimeout = TEMPO_PARA_CONECTAR_MS
            conexao.readTimeout = TEMPO_PARA_RESPONDER_MS
            conexao.doOutput = true
            conexao.setRequestProperty("Content-Type", "application/json")
            conexao.setRequestProperty("x-token", codigo)
            conexao.setFixedLengthStreamingMode(dados.size) // evita bufferizar o corpo inteiro
            conexao.outputStream.use { it.write(dados) }
            // 4xx and 5xx come back as the status. Timeouts and connection failures throw
            // IOException.
            return conexao.responseCode
        } finally {
            // Libera a conexão em qualquer caso, inclusive em erro.
            conexao.disconnect()
        }
    }
}
