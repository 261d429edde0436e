/*
 * Constant names under which each item is kept in the vault; CofreDoAparelho uses the name both as
 * the preferences key and as the cipher's associated data, so a stored value opens only under the
 * same string.
 */
package br.com.sollatec.performance.saude

/**
 * Os nomes sob os quais cada coisa é guardada no cofre.
 */
object ChavesDoCofre {
    const val ENDERECO = "diario.saude.endereco"
    const val CODIGO = "diario.saude.codigo"
    const val SESSAO = "diario.saude.sessao"
    const val DONO = "diario.saude.dono"
    const val SILENCIO = "diario.saude.silencio"
    const val SEGUNDO_PLANO = "diario.saude.segundoPlano"
    const val ENVIANDO = "diario.saude.enviando"
    const val FALHA_NATIVA = "diario.saude.falhaNativa"
    const val ULTIMA_NATIVA = "diario.saude.ultimaNativa"
    const val PRIMEIRA = "diario.saude.primeira"
}
