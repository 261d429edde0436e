/*
 * Checks a file against an expected SHA-256 given as lowercase hex, hashing the file in 64 KiB
 * chunks.
 */
package br.com.sollatec.performance.saude

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Confere o hash SHA-256 de um pacote contra o esperado.
 */
object ConferenciaDoApk {
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /**
     * Só aceita um sha256 em hexadecimal minúsculo.
     */
    fun hashValido(esperado: String?): Boolean =
        esperado != null && SHA256.matches(esperado)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256DoArquivo(arquivo: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        arquivo.inputStream().use { entrada ->
            val balde = ByteArray(64 * 1024)
            while (true) {
                val lidos = entrada.read(balde)
                if (lidos < 0) break
                digest.update(balde, 0, lidos)
            }
        }
        // Each byte becomes two lowercase hex digits, so 32 bytes give the 64 characters that
        // SHA256 requires.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The format check runs first, so a null or malformed expected value returns false without
     * opening the file, and uppercase hex never matches.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun confere(arquivo: File, esperado: String?): Boolean =
        hashValido(esperado) && sha256DoArquivo(arquivo) == esperado
}
