/*
 * Bridges the Capacitor WebView to CofreDoAparelho: each plugin method reads its string arguments
 * from the call and rejects with code CHAVE when one is missing. Otherwise it resolves, or rejects
 * with a code built from the operation and the exception's class name. A false result from gravar
 * or apagar is turned into an exception so that it takes the same rejection path.
 */
package br.com.sollatec.performance.saude

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Plugin Capacitor que expõe o cofre do aparelho ao WebView.
 */
@CapacitorPlugin(name = "CofreNativo")
class CofreNativoPlugin : Plugin() {
    /**
     * Built on the first call, then shared by all three methods.
     */
    private val cofre by lazy { CofreDoAparelho(context) }

    @PluginMethod
    fun ler(call: PluginCall) {
        val chave = call.getString("chave")
        if (chave == null) {
            call.reject("Chave inválida.", "CHAVE")
            return
        }
        try {
            val valor = cofre.ler(chave)
            // An absent or unreadable value resolves with an empty object, so the caller sees no
            // valor field rather than an error.
            if (valor == null) call.resolve(JSObject())
            else call.resolve(JSObject().put("valor", valor))
        } catch (e: Exception) {
            // O nome da classe da exceção vai no código do erro.
            call.reject(
                "Não foi possível ler o cofre.",
                "COFRE_LER_${e.javaClass.simpleName}",
            )
        }
    }

    @PluginMethod
    fun gravar(call: PluginCall) {
        val chave = call.getString("chave")
        val valor = call.getString("valor")
        if (chave == null || valor == null) {
            call.reject("Chave ou valor inválido.", "CHAVE")
            return
        }
        try {
            if (!cofre.gravar(chave, valor)) {
                // When commit returns false, this yields the code
                // COFRE_GRAVAR_IllegalStateException.
                throw IllegalStateException()
            }
            call.resolve()
        } catch (e: Exception) {
            call.reject(
                "Não foi possível gravar no cofre.",
                "COFRE_GRAVAR_${e.javaClass.simpleName}",
            )
        }
    }

    @PluginMethod
    fun apagar(call: PluginCall) {
        val chave = call.getString("chave")
        if (chave == null) {
            call.reject("Chave inválida.", "CHAVE")
            return
        }
        try {
            if (!cofre.apagar(chave)) {
                throw IllegalStateException()
            }
            call.resolve()
        } catch (e: Exception) {
            call.reject(
                "Não foi possível apagar do cofre.",
                "COFRE_APAGAR_${e.javaClass.simpleName}",
            )
        }
    }
}
