package br.com.sollatec.performance.saude

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A atualização do próprio app, sem Play Store.
 *
 * Baixa o instalador do site, confere o tamanho e a impressão digital, e só aí
 * abre a tela de instalar do Android. O plugin nunca instala de verdade: quem
 * decide é a pessoa, na tela do sistema. Toda a lógica que vale um teste
 * (endereço, conferência, espaço, faxina) mora nas classes ao lado; este arquivo
 * só repassa o que o JavaScript pediu pra camada certa.
 */
@CapacitorPlugin(name = "AtualizadorNativo")
class AtualizadorNativoPlugin : Plugin() {

    /**
     * One thread plus the ocupado flag keeps to one download at a time; a second call is rejected,
     * never queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val ocupado = AtomicBoolean(false)

    /** Aberto o instalador, a próxima volta pro app faz a faxina. */
    @Volatile
    private var instaladorAberto = false

    private val pasta: File get() = File(context.cacheDir, PASTA)

    override fun load() {
        // Clears files left by an earlier run before any new download.
        Atualizacao.apagarSobras(pasta)
    }

    override fun handleOnResume() {
        if (instaladorAberto) {
            // Cleared first, so only the first resume after the installer opens does the cleanup.
            instaladorAberto = false
            Atualizacao.apagarSobras(pasta)
        }
    }

    private fun permitido(): Boolean = context.packageManager.canRequestPackageInstalls()

    @PluginMethod
    fun situacao(call: PluginCall) {
        call.resolve(JSObject().put("permitido", permitido()))
    }

    @PluginMethod
    fun pedirPermissao(call: PluginCall) {
        if (permitido()) {
            call.resolve(JSObject().put("permitido", true))
            return
        }
        // A permissão por app tem tela exclusiva. Sem ela, o Android sequer
        // mostra a pergunta de instalar.
        val intento = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )
        try {
            // The answer comes in aoVoltarDaPermissao, which asks the package manager again.
            startActivityForResult(call, intento, "aoVoltarDaPermissao")
        } catch (falha: Exception) {
            call.reject("Não foi possível abrir a tela de permissão.", "PERMISSAO_TELA")
        }
    }

    @ActivityCallback
    private fun aoVoltarDaPermissao(call: PluginCall?, resultado: ActivityResult) {
        // A verdade vem de perguntar de novo, não do resultado da tela.
        call?.resolve(JSObject().put("permitido", permitido()))
    }

    @PluginMethod
    fun baixarEInstalar(call: PluginCall) {
        val versionName = call.getString("versionName")
        val sha256 = call.getString("sha256")
        // Null when not sent; baixar then relies only on the size the server announces.
        val tamanho = call.getLong("tamanhoEmBytes")

        // Tudo o que vem do JavaScript é conferido de novo aqui.
        if (!EnderecoDoApk.versaoValida(versionName)) {
            call.reject("Versão inválida.", "versao_invalida")
            return
        }
        if (!ConferenciaDoApk.hashValido(sha256)) {
            call.reject("Conferência inválida.", "hash_invalido")
            return
        }
        if (!permitido()) {
            call.reject("O Android ainda não permitiu instalar atualizações por aqui.", "SEM_PERMISSAO")
            return
        }
        // Claims the slot atomically; it is released in the finally below, on success or failure.
        if (!ocupado.compareAndSet(false, true)) {
            call.reject("Já há uma atualização em andamento.", "OCUPADO")
            return
        }

        executor.execute {
            try {
                val apk = Atualizacao.baixar(
                    versionName = versionName,
                    sha256Esperado = sha256,
                    hostDaApi = "app.example",
                    pasta = pasta,
                    fonte = FonteHttpDoApk,
                    tamanhoEsperado = tamanho,
                    aoProgresso = { percentual ->
                        notifyListeners("progresso", JSObject().put("percentual", percentual))
                    },
                )
                abrirOInstalador(apk, call)
            } catch (falha: FalhaDaAtualizacao) {
                // Beyond what baixar already deletes, this also removes anything else left in the
                // folder.
                Atualizacao.apagarSobras(pasta)
                call.reject("Não foi possível atualizar.", falha.codigo)
            } catch (falha: Throwable) {
                Atualizacao.apagarSobras(pasta)
                call.reject("Não foi possível atualizar.", "falha")
            } finally {
                ocupado.set(false)
            }
        }
    }

    private fun abrirOInstalador(arquivo: File, call: PluginCall) {
        // getUriForFile throws when the file is outside the provider's configured paths; that ends
        // in the generic "falha" rejection.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            arquivo,
        )
        // context may not be an Activity, which is why FLAG_ACTIVITY_NEW_TASK is set for
        // startActivity.
        val intento = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            // Sem a permissão de leitura, o instalador não lê o arquivo.
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )

        bridge.executeOnMainThread {
            try {
                // Set before starting, so the resume after the installer cleans up; reset if
                // starting fails.
                instaladorAberto = true
                context.startActivity(intento)
                call.resolve(JSObject().put("instalador", true))
            } catch (falha: Exception) {
                instaladorAberto = false
                Atualizacao.apagarSobras(pasta)
                call.reject("Não foi possível abrir o instalador.", "instalador")
            }
        }
    }

    private companion object {
        /** Pasta da atualização, dentro do cache. */
        const val PASTA = "atualizacao"
    }
}
