/*
 * Sends yesterday's and today's native readings to the ingest endpoint, but only after a series of
 * vault checks passes, in this order: the background flag, the owner/session match, the code and
 * PRIMEIRA flag, a valid destination, no current ENVIANDO mark, and the minimum interval. executar
 * writes the ENVIANDO mark and then delegates to enviar. enviar checks permission, reads the
 * window, posts a JSON body and maps the HTTP status to a ResultadoDoEnvio. Along the way it
 * writes ULTIMA_NATIVA or FALHA_NATIVA in the vault.
 */
package br.com.sollatec.performance.saude

import java.io.IOException
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Envia ao servidor as leituras nativas de ontem e de hoje, em segundo plano. Usa o cofre para saber se o
 * envio está ligado, marcar o envio em andamento e guardar o último envio e a última falha.
 */
class EnvioNativo(
    private val cofre: CofreLegivel,
    private val hostEsperado: String,
    private val temPermissaoDeSegundoPlano: suspend () -> Boolean,
    private val ler: suspend (inicio: Instant, fim: Instant) -> LeituraNativa,
    private val postar: (destino: URI, codigo: String, corpo: String) -> Int,
    private val agora: () -> Instant,
    private val aparelhoBloqueado: () -> Boolean,
    private val economiaLigada: () -> Boolean,
    private val aoEnviar: (em: Instant) -> Unit,
) {
    suspend fun executar(): ResultadoDoEnvio {
        // Only the exact value "1" counts as enabled. A missing or different value returns
        // DESLIGADO without changing the vault.
        if (cofre.ler(ChavesDoCofre.SEGUNDO_PLANO) != "1") return ResultadoDoEnvio.DESLIGADO
        val dono = cofre.ler(ChavesDoCofre.DONO)
        val assinouNesta = cofre.ler(ChavesDoCofre.SESSAO)
        // If the owner or session is missing or empty, or the two differ, the background flag is
        // erased. Later runs then stop at the first check until the flag is set again.
        if (dono.isNullOrEmpty() || assinouNesta.isNullOrEmpty() || assinouNesta != dono) {
            cofre.apagar(ChavesDoCofre.SEGUNDO_PLANO)
            return ResultadoDoEnvio.DESLIGADO
        }
        val codigo = cofre.ler(ChavesDoCofre.CODIGO)
        // NAO_PRONTO leaves the background flag in place, so a later run proceeds once the code
        // and PRIMEIRA are present.
        if (codigo.isNullOrEmpty() ||
            cofre.ler(ChavesDoCofre.PRIMEIRA) != "1"
        ) {
            return ResultadoDoEnvio.NAO_PRONTO
        }
        val destino = EnderecoDaIngest.validar(
            cofre.ler(ChavesDoCofre.ENDERECO),
            hostEsperado,
        ) ?: return ResultadoDoEnvio.NAO_PRONTO
        // One timestamp is read once and reused for the mark, the interval check, the reading
        // window and ULTIMA_NATIVA.
        val agora = agora()
        val desdeDaMarca = cofre.ler(ChavesDoCofre.ENVIANDO)
        if (MarcaDeEnvio.vigente(desdeDaMarca, agora)) return ResultadoDoEnvio.OCUPADO
        if (feitoHaMenosDe(INTERVALO_MINIMO, agora)) return ResultadoDoEnvio.MUITO_CEDO
        val marca = agora.toString()
        // If the mark cannot be written, the run ends before any reading or network call.
        if (!cofre.gravar(ChavesDoCofre.ENVIANDO, marca)) return ResultadoDoEnvio.FALHOU

        // The finally block erases the mark on every outcome, including exceptions and coroutine
        // cancellation. Errors raised while erasing are swallowed so they cannot replace the
        // result.
        try {
            return enviar(destino, codigo, agora)
        } finally {
            try {
                cofre.apagar(ChavesDoCofre.ENVIANDO)
            } catch (_: Exception) {
            }
        }
    }

    private suspend fun enviar(
        destino: URI,
        codigo: String,
        agora: Instant,
    ): ResultadoDoEnvio {
        if (!temPermissaoDeSegundoPlano()) {
            gravarFalha(FalhaNativa.SEM_PERMISSAO)
            return ResultadoDoEnvio.SEM_PERMISSAO
        }
        val janela = JanelaDeEnvio.deHojeEOntem(agora)
        val leitura =
            try {
                ler(janela.inicio, janela.fim)
            } catch (erro: CancellationException) {
                throw erro // nunca tratar o próprio cancelamento como falha
            } catch (erro: Exception) {
                // A SecurityException maps to SEM_PERMISSAO, otherwise to blocked, then economy.
                // When none applies, nothing is recorded, the previous FALHA_NATIVA stays, and
                // FALHOU is returned.
                val falha = FalhaNativa.daLeitura(erro, aparelhoBloqueado(), economiaLigada())
                if (falha != null) gravarFalha(falha)
                return if (falha == FalhaNativa.SEM_PERMISSAO) {
                    ResultadoDoEnvio.SEM_PERMISSAO
                } else {
                    ResultadoDoEnvio.FALHOU
                }
            }

        // Sem nenhuma leitura, não há o que enviar.
        val total =
            leitura.amostras.size +
                leitura.sono.size +
                leitura.treinos.size +
                leitura.agua.size
        // VAZIO does not write ULTIMA_NATIVA, so the next run is not held back by MUITO_CEDO.
        if (total == 0) return ResultadoDoEnvio.VAZIO

        val corpo =
            JSONObject()
                .put("leituras", leitura.paraJson())
                .put("versao", 1)
                .toString()

        val resposta =
            try {
                // Only IOException is handled here. Other exceptions leave executar after its
                // finally clears the mark.
                postar(destino, codigo, corpo)
            } catch (_: IOException) {
                FalhaNativa.daRede(economiaLigada())?.let { gravarFalha(it) }
                return ResultadoDoEnvio.FALHOU
            }

        // On 2xx, the time is recorded and the failure is cleared, and callback errors are ignored
        // so the result stays ENVIADO. On 401, the background flag is erased, so the next run
        // returns DESLIGADO. Other codes return FALHOU with nothing recorded.
        return when (resposta) {
            in 200..299 -> {
                cofre.gravar(ChavesDoCofre.ULTIMA_NATIVA, agora.toString())
                cofre.apagar(ChavesDoCofre.FALHA_NATIVA)
                try {
                    aoEnviar(agora)
                } catch (_: Exception) {
                }
                ResultadoDoEnvio.ENVIADO
            }
            401 -> {
                gravarFalha(FalhaNativa.TOKEN_INVALIDO)
                cofre.apagar(ChavesDoCofre.SEGUNDO_PLANO)
                ResultadoDoEnvio.CODIGO_RECUSADO
            }
            413 -> {
                gravarFalha(FalhaNativa.TAMANHO)
                ResultadoDoEnvio.FALHOU
            }
            else -> ResultadoDoEnvio.FALHOU
        }
    }

    private fun gravarFalha(tipo: String) {
        // Any reason outside PERMITIDAS throws IllegalArgumentException before anything is
        // written.
        require(tipo in FalhaNativa.PERMITIDAS)
        cofre.gravar(ChavesDoCofre.FALHA_NATIVA, tipo)
    }

    private fun feitoHaMenosDe(
        janela: Duration,
        agora: Instant,
    ): Boolean {
        val ultimo =
            try {
                cofre.ler(ChavesDoCofre.ULTIMA_NATIVA)?.let { OffsetDateTime.parse(it).toInstant() }
            } catch (_: Exception) {
                null // data ilegível conta como nenhum envio anterior
            } ?: return false
        val decorrido = Duration.between(ultimo, agora)
        // For example, last send 10:00 and now 10:30 gives 30 min < 50, so the result is
        // MUITO_CEDO. A last send in the future yields a negative duration, and the send is
        // allowed.
        return !decorrido.isNegative && decorrido < janela
    }

    companion object {
        /** Intervalo mínimo entre dois envios bem-sucedidos. */
        val INTERVALO_MINIMO: Duration = Duration.ofMinutes(50)
    }
}
