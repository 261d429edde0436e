package br.com.sollatec.performance.saude

import java.net.URI
import java.net.URISyntaxException

/**
 * O endereço do APK publicado para uma versão.
 */
object EnderecoDoApk {

    /**
     * O versionName do nosso formato, e nada além dele: `1.0.<número>`, com
     * até seis dígitos. Impede que o nome do arquivo saia do caminho.
     */
    private val VERSION_NAME = Regex("""^1\.0\.\d{1,6}$""")

    /** Um host, nada além disso — sem barra final, porta nem o que fure o caminho. */
    private val HOST = Regex("""^[A-Za-z0-9.-]+$""")

    fun versaoValida(versionName: String?): Boolean =
        versionName != null && VERSION_NAME.matches(versionName)

    /** O nome do arquivo do APK para a versão. */
    fun nomeDoArquivo(versionName: String): String =
        "sollatec-performance-$versionName.apk"

    /**
     * O URI https do APK em `/baixar/`, ou `null` quando a versão ou o host
     * não passam na validação.
     */
    @Throws(URISyntaxException::class)
    fun montar(versionName: String?, hostDaApi: String): URI? {
        // The host pattern allows no slash, colon or @, so the host cannot add a path, port or
        // user info.
        if (!versaoValida(versionName) || hostDaApi.isEmpty() || !HOST.matches(hostDaApi)) {
            return null
        }
        // versionName is non-null here because versaoValida rejects null. For example, "1.0.42"
        // gives /baixar/sollatec-performance-1.0.42.apk.
        val caminho = "/baixar/${nomeDoArquivo(versionName!!)}"
        return URI("https", hostDaApi, caminho, null)
    }
}
