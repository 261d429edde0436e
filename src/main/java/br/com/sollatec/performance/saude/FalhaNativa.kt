package br.com.sollatec.performance.saude

/** Motivos de falha do envio nativo que podem ser gravados no cofre. */
object FalhaNativa {
    const val SEM_PERMISSAO = "sem_permissao"

    const val TOKEN_INVALIDO = "token_invalido"

    const val BLOQUEADO = "bloqueado"
    const val ECONOMIA = "economia"
    const val TAMANHO = "tamanho"

    val PERMITIDAS = setOf(SEM_PERMISSAO, BLOQUEADO, ECONOMIA, TOKEN_INVALIDO, TAMANHO)

    /** Motivo de uma falha na leitura, ou null se nenhum se aplica. */
    fun daLeitura(
        erro: Throwable,
        aparelhoBloqueado: Boolean,
        economiaLigada: Boolean,
    ): String? {
        // A SecurityException counts as missing permission even when the device is locked or power
        // saving is on.
        if (erro is SecurityException) return SEM_PERMISSAO
        return when {
            // When the device is locked and power saving is on, locked wins.
            aparelhoBloqueado -> BLOQUEADO
            economiaLigada -> ECONOMIA
            else -> null
        }
    }

    /** Motivo de uma falha de rede, ou null se nenhum se aplica. */
    fun daRede(economiaLigada: Boolean): String? = if (economiaLigada) ECONOMIA else null
}
