package br.com.sollatec.performance.saude

/** Um registro de água. */
data class AguaNativa(val id: String, val inicio: String, val valor: Double, val unidade: String)
