package br.com.sollatec.performance.saude

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A cifra do cofre, sem nada de Android. A chave chega de fora.
 *
 * O nome da chave vai como dado associado: cifrar um valor com um nome e
 * abrir com outro não dá certo, ou seja, trocar um valor de chave no arquivo
 * não funciona nem por engano.
 */
object CifraDoCofre {
    private const val TRANSFORMACAO = "AES/GCM/NoPadding"
    private const val TAMANHO_DO_IV = 12
    private const val BITS_DA_MARCA = 128

    /** O IV vai na frente do texto cifrado, tudo junto em Base64. */
    fun cifrar(chave: SecretKey, nome: String, valor: String): String {
        val cifra = Cipher.getInstance(TRANSFORMACAO)
        // No IV is passed, so the provider picks it, and its size is checked next.
        cifra.init(Cipher.ENCRYPT_MODE, chave)
        val iv = cifra.iv
        // Decryption always takes exactly the first 12 bytes as the IV, so an IV of any other
        // length would make the value unreadable.
        check(iv != null && iv.size == TAMANHO_DO_IV) { "IV inesperado." }
        cifra.updateAAD(nome.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder()
            .encodeToString(iv + cifra.doFinal(valor.toByteArray(Charsets.UTF_8)))
    }

    /** Qualquer coisa que não abra devolve null. */
    fun decifrar(chave: SecretKey, nome: String, guardado: String): String? = try {
        val mistura = Base64.getDecoder().decode(guardado)
        // A value no longer than the IV has no ciphertext or tag, so it gives null.
        if (mistura.size <= TAMANHO_DO_IV) {
            null
        } else {
            val cifra = Cipher.getInstance(TRANSFORMACAO)
            val iv = mistura.copyOfRange(0, TAMANHO_DO_IV)
            cifra.init(
                Cipher.DECRYPT_MODE,
                chave,
                GCMParameterSpec(BITS_DA_MARCA, iv),
            )
            cifra.updateAAD(nome.toByteArray(Charsets.UTF_8))
            // doFinal verifies the 128-bit tag, so a wrong key, wrong name or altered bytes throw
            // and end as null.
            String(
                cifra.doFinal(mistura, TAMANHO_DO_IV, mistura.size - TAMANHO_DO_IV),
                Charsets.UTF_8,
            )
        }
    } catch (e: Exception) {
        null
    }
}
