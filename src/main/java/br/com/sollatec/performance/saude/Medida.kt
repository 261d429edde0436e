package br.com.sollatec.performance.saude

/** Um valor com a sua unidade. */
data class Medida(val valor: Double, val unidade: String)
