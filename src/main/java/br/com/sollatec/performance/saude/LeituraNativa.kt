/*
 * Turns one Health Connect reading into a JSONObject holding four arrays. Each array is built by
 * lista with a mapper per item that hands key-value pairs to objeto, and medida nests a workout's
 * optional energy and distance.
 */
package br.com.sollatec.performance.saude

import org.json.JSONArray
import org.json.JSONObject

/** Tudo o que uma leitura do Health Connect trouxe. */
data class LeituraNativa(
    val amostras: List<AmostraNativa>,
    val sono: List<TrechoDeSono>,
    val treinos: List<TreinoNativo>,
    val agua: List<AguaNativa>,
) {
    /** Cada item vira um objeto com os nomes das propriedades da sua classe; null vira JSON null. */
    fun paraJson(): JSONObject = JSONObject()
        .put("amostras", lista(amostras) {
            objeto("id" to it.id, "tipo" to it.tipo, "inicio" to it.inicio, "fim" to it.fim,
                "valor" to it.valor, "unidade" to it.unidade, "origemId" to it.origemId)
        })
        .put("sono", lista(sono) {
            objeto("id" to it.id, "fase" to it.fase, "inicio" to it.inicio, "fim" to it.fim,
                "origemId" to it.origemId)
        })
        .put("treinos", lista(treinos) {
            objeto("id" to it.id, "atividade" to it.atividade, "inicio" to it.inicio,
                "fim" to it.fim, "energia" to medida(it.energia),
                "distancia" to medida(it.distancia), "origemId" to it.origemId)
        })
        .put("agua", lista(agua) {
            // Water entries carry only id, start, value and unit, with no end or origin.
            objeto("id" to it.id, "inicio" to it.inicio, "valor" to it.valor, "unidade" to it.unidade)
        })

    /**
     * An empty list gives an empty array, so all four keys are always present.
     */
    private fun <T> lista(itens: List<T>, comoObjeto: (T) -> JSONObject) =
        JSONArray(itens.map(comoObjeto))

    private fun medida(m: Medida?): JSONObject? =
        m?.let { objeto("valor" to it.valor, "unidade" to it.unidade) }

    private fun objeto(vararg campos: Pair<String, Any?>) = JSONObject().apply {
        // org.json's put with a null value removes the key, so JSONObject.NULL keeps it in the
        // output; a missing origemId appears as "origemId": null.
        for ((nome, valor) in campos) put(nome, valor ?: JSONObject.NULL)
    }
}
