package br.com.sollatec.performance.saude

/**
 * Os "tipos lidos" selecionáveis pelo usuário. Cada um mapeia para a(s)
 * permissão(ões) de leitura que precisam ser pedidas para ele.
 */
@Suppress("SpellCheckingInspection")
object TiposLidos {
    private const val P = "android.permission.health."
    const val PERMISSAO_HISTORICO = P + "READ_HEALTH_DATA_HISTORY"

    /**
     * Permissões de leitura por tipo lido.
     * Tipo com lista vazia = sem permissão de leitura associada; nunca é
     * tratado como concedido. Duas permissões no mesmo tipo = as duas são pedidas.
     */
    val PERMISSAO: Map<String, List<String>> = mapOf(
        "sono" to listOf(P + "READ_SLEEP"),
        "frequencia_cardiaca" to listOf(P + "READ_HEART_RATE"),
        "vfc" to emptyList(),
        "frequencia_repouso" to listOf(P + "READ_RESTING_HEART_RATE"),
        "frequencia_caminhando" to emptyList(),
        "respiracao" to listOf(P + "READ_RESPIRATORY_RATE"),
        "oxigenio" to listOf(P + "READ_OXYGEN_SATURATION"),
        "vo2max" to listOf(P + "READ_VO2_MAX"),
        "passos" to listOf(P + "READ_STEPS"),
        "energia_ativa" to listOf(P + "READ_ACTIVE_CALORIES_BURNED"),
        "energia_basal" to emptyList(),
        "minutos_exercicio" to emptyList(),
        "luz_do_dia" to emptyList(),
        "peso" to listOf(P + "READ_WEIGHT"),
        "gordura" to listOf(P + "READ_BODY_FAT"),
        "massa_magra" to listOf(P + "READ_LEAN_BODY_MASS"),
        "treinos" to listOf(P + "READ_EXERCISE", P + "READ_DISTANCE"),
        "agua" to listOf(P + "READ_HYDRATION"),
    )

    /**
     * Permissões dinâmicas pra uma seleção de lidos, INCLUINDO a permissão de
     * histórico. A de histórico SÓ entra quando há alguma outra permissão a pedir.
     */
    fun permissoesPara(tipos: List<String>): Set<String> {
        // Duplicate types and shared permissions collapse in the set. Unknown types add nothing.
        val base = tipos.flatMap { PERMISSAO[it].orEmpty() }.toSet()
        // A selection with only permissionless types, like ["vfc"], yields an empty set, so
        // history is never requested alone. ["treinos"] yields three permissions.
        return if (base.isEmpty()) base else base + PERMISSAO_HISTORICO
    }

    /** Separa uma seleção em concedidos e negados, pela primeira permissão exigida por tipo. */
    fun separar(tipos: List<String>, dadas: Set<String>): Separacao {
        val concedidos = mutableListOf<String>()
        val negados = mutableListOf<String>()
        for (tipo in tipos) {
            // Unknown types land in neither list, so the two lists together may be shorter than
            // tipos.
            val exigidas = PERMISSAO[tipo] ?: continue // tipo desconhecido: ignora
            // Only the first permission decides. "treinos" counts as granted with READ_EXERCISE
            // even if READ_DISTANCE was denied. Empty lists always go to negados.
            if (exigidas.isNotEmpty() && dadas.contains(exigidas.first())) {
                concedidos.add(tipo)
            } else {
                negados.add(tipo)
            }
        }
        return Separacao(concedidos, negados)
    }

    class Separacao(val concedidos: List<String>, val negados: List<String>)
}
