package br.com.sollatec.performance.saude

/**
 * Trecho de sono nativo: fase + janela de início e fim.
 */
data class TrechoDeSono(
    val id: String?,
    val fase: String,
    val inicio: String,
    val fim: String,
    val origemId: String? = null,
)
