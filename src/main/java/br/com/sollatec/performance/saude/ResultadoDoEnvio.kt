/*
 * EnvioNativo.executar returns one of these, and EnvioTest checks SEM_PERMISSAO directly.
 */
package br.com.sollatec.performance.saude

/** Como terminou uma rodada do envio em segundo plano. */
enum class ResultadoDoEnvio {
    ENVIADO,
    VAZIO,
    DESLIGADO,
    NAO_PRONTO,
    OCUPADO,
    MUITO_CEDO,
    SEM_PERMISSAO,
    CODIGO_RECUSADO,
    FALHOU,
}
