package br.com.sollatec.performance.saude

/**
 * Uma amostra genérica de saúde num formato próprio do projeto.
 */
data class AmostraNativa(
  val id: String?,
  val tipo: String,
  val inicio: String,
  val fim: String,
  val valor: Double,
  val unidade: String,
  val origemId: String? = null,
)
