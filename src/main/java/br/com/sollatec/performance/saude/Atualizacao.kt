package br.com.sollatec.performance.saude

import java.io.File
import java.io.IOException

/**
 * Baixa o APK, confere a impressão digital e só então entrega o arquivo.
 *
 * O prazo total barra a lentidão que não dá erro: um download que continua
 * recebendo bytes, só que devagar demais, também tem fim.
 */
object Atualizacao {

    /** Limite de tamanho do APK (50 MB). */
    const val LIMITE_DE_BYTES: Long = 50L * 1024 * 1024

    /** Prazo total da transferência, do primeiro ao último byte (10 min). */
    const val PRAZO_TOTAL_MS: Long = 600_000L

    /** Todo parcial termina com isso. */
    private const val SUFIXO_PARCIAL = ".parcial"

    /**
     * Baixa [versionName], confere e devolve o arquivo prontinho pra instalar.
     *
     * [agoraMs] é o relógio usado no prazo total.
     */
    fun baixar(
        versionName: String?,
        sha256Esperado: String?,
        hostDaApi: String,
        pasta: File,
        fonte: FonteDoApk,
        tamanhoEsperado: Long? = null,
        aoProgresso: (percentual: Int) -> Unit = {},
        prazoTotalMs: Long = PRAZO_TOTAL_MS,
        // nanoTime é monotônico: relógio do usuário andando pra trás não estica
        // o prazo.
        agoraMs: () -> Long = { System.nanoTime() / 1_000_000 },
        limiteDeBytes: Long = LIMITE_DE_BYTES,
    ): File {
        if (!EnderecoDoApk.versaoValida(versionName)) {
            throw FalhaDaAtualizacao("versao_invalida")
        }
        if (!ConferenciaDoApk.hashValido(sha256Esperado)) {
            throw FalhaDaAtualizacao("hash_invalido")
        }
        val endereco = EnderecoDoApk.montar(versionName, hostDaApi)
            ?: throw FalhaDaAtualizacao("endereco_invalido")

        pasta.mkdirs()
        // Toda leva começa limpa. Parcial velho, de uma rodada que morreu no
        // meio, ninguém mais vai ver.
        apagarSobras(pasta)

        // Taken before the connection opens, so connecting also counts against prazoTotalMs, not
        // only the byte transfer.
        val tComeco = agoraMs()
        // Same name plus a suffix, in the same folder, so apagarSobras removes both the partial
        // and the finished file.
        val parcial = File(pasta, EnderecoDoApk.nomeDoArquivo(versionName!!) + SUFIXO_PARCIAL)
        val destino = File(pasta, EnderecoDoApk.nomeDoArquivo(versionName))

        try {
            try {
                fonte.abrir(endereco).use { download ->
                    // Tamanho anunciado pelo servidor; sem ele, o esperado; sem os
                    // dois, desconhecido (-1).
                    val total = when {
                        // A size of zero or less from the server counts as not announced.
                        download.tamanho > 0 -> download.tamanho
                        tamanhoEsperado != null -> tamanhoEsperado
                        else -> -1L
                    }
                    // Rejects early only when a size is known; with -1 the limit is enforced byte
                    // by byte below.
                    if (total > limiteDeBytes) {
                        throw FalhaDaAtualizacao("grande_demais")
                    }

                    parcial.outputStream().use { saida ->
                        val balde = ByteArray(64 * 1024)
                        var baixados = 0L
                        var ultimoPercentual = -1
                        while (true) {
                            val lidos = download.fluxo.read(balde)
                            if (lidos < 0) break
                            // Checked each time a read returns, so a read that is still waiting is
                            // not timed by this check.
                            if (agoraMs() - tComeco > prazoTotalMs) {
                                throw FalhaDaAtualizacao("prazo_estourado")
                            }
                            baixados += lidos
                            // Quem manda aqui é o que de fato chegou, não o tamanho
                            // anunciado.
                            if (baixados > limiteDeBytes) {
                                throw FalhaDaAtualizacao("grande_demais")
                            }
                            saida.write(balde, 0, lidos)
                            if (total > 0) {
                                // Example: 3 MB of 12 MB gives 25. minOf caps at 100 when more
                                // arrives than the expected size said.
                                val percentual = minOf(100L, (baixados * 100) / total).toInt()
                                // Only changes are reported, so the callback fires at most 101
                                // times.
                                if (percentual != ultimoPercentual) {
                                    ultimoPercentual = percentual
                                    aoProgresso(percentual)
                                }
                            }
                        }
                    }
                }
            } catch (falha: FalhaDaAtualizacao) {
                // Falha já traduzida segue como está.
                throw falha
            } catch (falha: IOException) {
                // Falta de espaço (ENOSPC) chega aqui como IOException comum; o
                // resto vira falha de rede.
                throw FalhaDaAtualizacao(if (semEspaco(falha)) "sem_espaco" else "sem_rede")
            }

            // The hash is checked on the partial file, before it gets the installable name.
            if (!ConferenciaDoApk.confere(parcial, sha256Esperado)) {
                throw FalhaDaAtualizacao("hash_diferente")
            }
            // O nome só sai depois do hash. Ninguém chega a ver um instalável que não
            // confere com o que o servidor prometeu.
            if (!parcial.renameTo(destino)) {
                // A failed rename is reported as lack of space.
                throw FalhaDaAtualizacao("sem_espaco")
            }
            return destino
        } catch (falha: Throwable) {
            // Em qualquer falha, nada fica pela metade na pasta.
            parcial.delete()
            // Also removes a destination the rename may have created before the failure.
            destino.delete()
            throw falha
        }
    }

    /** Apaga tudo o que ficou na pasta. */
    fun apagarSobras(pasta: File) {
        // listFiles() is null when the folder is missing or unreadable. A folder that is not empty
        // fails delete() and stays.
        for (arquivo in pasta.listFiles().orEmpty()) {
            arquivo.delete()
        }
    }

    private fun semEspaco(falha: IOException): Boolean {
        // With no message, the failure counts as a network failure.
        val texto = falha.message ?: return false
        return texto.contains("ENOSPC", ignoreCase = true) ||
            texto.contains("No space", ignoreCase = true)
    }
}
