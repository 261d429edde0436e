/*
 * Stand-in for the two servers this machine lacks: the site that serves the APKs (app.example) and the ingest
 * function (projeto-exemplo.example). A local HTTPS server on 127.0.0.1:443 with a self-signed certificate for
 * both names: GET /baixar/<file> serves the files of [pasta] (404 for others), and POST /functions/v1/ingest
 * answers 401 when x-token is not [codigo], 413 past [limiteDoCorpo] bytes, else 200, keeping the bodies it
 * took. The test runs resolve both names to 127.0.0.1 through a hosts file (-Djdk.net.hosts.file).
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ServidorHttps(val pasta: File) : AutoCloseable {
    var codigo = ""
    var limiteDoCorpo = Long.MAX_VALUE
    val corpos: MutableList<String> = CopyOnWriteArrayList()

    private val servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(contexto)
        createContext("/baixar/") { troca ->
            val arquivo = File(pasta, troca.requestURI.path.removePrefix("/baixar/"))
            if (troca.requestMethod != "GET" || !arquivo.isFile) {
                troca.sendResponseHeaders(404, -1)
            } else {
                troca.sendResponseHeaders(200, arquivo.length())
                troca.responseBody.use { saida -> arquivo.inputStream().use { it.copyTo(saida) } }
            }
            troca.close()
        }
        createContext("/functions/v1/ingest") { troca ->
            val corpo = troca.requestBody.readBytes()
            val status = when {
                troca.requestMethod != "POST" -> 405
                troca.requestHeaders.getFirst("x-token") != codigo -> 401
                corpo.size > limiteDoCorpo -> 413
                else -> 200.also { corpos += String(corpo, Charsets.UTF_8) }
            }
            troca.sendResponseHeaders(status, -1)
            troca.close()
        }
        start()
    }

    override fun close() = servidor.stop(0)

    companion object {
        private const val SENHA = "stand-in"

        /** A self-signed certificate for both names, made by the JDK's keytool; this JVM trusts it. */
        private val contexto: SSLContext by lazy {
            val arquivo = Files.createTempDirectory("servidor").resolve("chave.p12").toFile()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val processo = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", arquivo.path, "-storetype", "PKCS12",
                "-storepass", SENHA, "-keypass", SENHA, "-alias", "servidor", "-keyalg", "RSA",
                "-dname", "CN=app.example", "-ext", "SAN=dns:app.example,dns:projeto-exemplo.example",
            ).inheritIO().start()
            check(processo.waitFor() == 0) { "keytool failed" }
            val chaves = KeyStore.getInstance("PKCS12").apply { arquivo.inputStream().use { load(it, SENHA.toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance("SunX509").apply { init(chaves, SENHA.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(chaves) }.trustManagers,
                    null,
                )
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}
