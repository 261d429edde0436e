package br.com.sollatec.performance.saude

/**
 * Treino nativo: atividade + janela + energia + distância.
 */
data class TreinoNativo(
    val id: String?,
    val atividade: String,
    val inicio: String,
    val fim: String,
    val energia: Medida?,
    val distancia: Medida?,
    val origemId: String? = null,
)
