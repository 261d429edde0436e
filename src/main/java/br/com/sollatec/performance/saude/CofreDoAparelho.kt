package br.com.sollatec.performance.saude

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * O cofre de verdade: Keystore para a chave, e sobre ela a cifra AES-GCM que
 * vive na CifraDoCofre. A chave nasce sem exigência de autenticação do usuário.
 */
class CofreDoAparelho(
    private val context: Context,
) : CofreLegivel {
    private companion object {
        const val ARQUIVO = "br.com.sollatec.performance.cofre"
        const val APELIDO = "br.com.sollatec.performance.cofre.chave"
    }

    /**
     * Commit, não apply: a escrita fica visível antes de devolver.
     */
    private fun preferencias(): SharedPreferences = context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)

    private fun chaveDoKeystore(): SecretKey {
        // The AndroidKeyStore must be loaded before any lookup.
        val armazem = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The same alias is reused, because a new key would make every stored value unreadable.
        val existente = armazem.getKey(APELIDO, null) as? SecretKey
        if (existente != null) return existente
        val gerador = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // GCM without padding must match the transformation used by CifraDoCofre.
        gerador.init(
            KeyGenParameterSpec.Builder(
                APELIDO,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gerador.generateKey()
    }

    override fun ler(chave: String): String? {
        // A key with nothing stored returns null without touching the Keystore.
        val guardado = preferencias().getString(chave, null) ?: return null
        // Null also covers a value written under another name or with a replaced key. It is
        // removed below, so later reads find nothing.
        val texto = CifraDoCofre.decifrar(chaveDoKeystore(), chave, guardado)
        if (texto == null) {
            // Um valor que não abre mais sai de vez.
            preferencias().edit().remove(chave).commit()
        }
        return texto
    }

    /**
     * The value opens only under this same name. The result is what commit reports.
     */
    override fun gravar(chave: String, valor: String): Boolean =
        preferencias()
            .edit()
            .putString(chave, CifraDoCofre.cifrar(chaveDoKeystore(), chave, valor))
            .commit()

    override fun apagar(chave: String): Boolean =
        preferencias().edit().remove(chave).commit()
}
