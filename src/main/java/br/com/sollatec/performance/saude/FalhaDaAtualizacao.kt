package br.com.sollatec.performance.saude

/** Falha de uma etapa da atualização, identificada por [codigo]. */
class FalhaDaAtualizacao(val codigo: String) : Exception(codigo)
