package br.com.sollatec.performance.saude

/**
 * O cofre como a lógica o enxerga.
 */
interface CofreLegivel {
    /**
     * Returns null both when nothing is stored and when the stored value cannot be opened.
     */
    fun ler(chave: String): String?
    /** Devolve se de fato foi guardado. */
    fun gravar(chave: String, valor: String): Boolean
    fun apagar(chave: String): Boolean
}
