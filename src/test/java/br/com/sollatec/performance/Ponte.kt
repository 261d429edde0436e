/*
 * Boots MainActivity with fresh stubs and plays the page's side of the Capacitor bridge. enviar
 * posts a call with a new callbackId, and Gravador records every fromNative script. respostas
 * parses those scripts back per callbackId, and esperar spins the main looper until an answer
 * appears. The recorded scripts are global, so iniciar clears them before each start.
 */
package br.com.sollatec.performance

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreNaMemoria
import stubs.HealthConnectNaMemoria

/**
 * Plays the web page: starts the app from MainActivity and talks to the plugins through the bridge's
 * `androidBridge` interface, reading the answers the bridge evaluates in the WebView.
 */
class Ponte private constructor(val app: ActivityController<MainActivity>) {
    val activity: MainActivity get() = app.get()
    /**
     * The counter behind callback ids restarts at 0 for each Ponte, so ids repeat across
     * instances.
     */
    private var proximo = 0

    /** Posts the call as the page's JS does and waits for the answer with its callbackId. */
    fun chamar(plugin: String, metodo: String, opcoes: JSONObject = JSONObject()): JSONObject {
        val id = enviar(plugin, metodo, opcoes)
        return esperar { respostas(id).firstOrNull() }
    }

    fun enviar(plugin: String, metodo: String, opcoes: JSONObject = JSONObject()): String {
        // Ids run c0, c1, c2 in the order calls are posted.
        val id = "c${proximo++}"
        // Options default to an empty object, so a call without arguments still carries an options
        // field.
        val mensagem = JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", metodo).put("options", opcoes)
        val webView = activity.bridge.webView
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage(mensagem.toString())
        return id
    }

    /** Every answer that arrived for the callbackId, in order. */
    fun respostas(id: String): List<JSONObject> =
        Gravador.scripts
            .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
            .filter { it.optString("callbackId") == id }

    /**
     * Returns the first non-null value of pronto, trying for up to 20 s of wall time. Each pass
     * drains the main looper so posted callbacks run, then sleeps 10 ms so background threads can
     * progress.
     */
    fun <T : Any> esperar(pronto: () -> T?): T {
        val limite = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            pronto()?.let { return it }
            Thread.sleep(10)
        }
        // Throws IllegalStateException once the limit passes, which fails the calling test.
        error("no answer")
    }

    /** Keeps every script the bridge evaluates in a WebView. */
    @Implements(WebView::class)
    class Gravador : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Only fromNative calls are kept, since respostas strips exactly that wrapper before
            // parsing.
            if (script.startsWith("window.Capacitor.fromNative(")) scripts += script
            // Passing the call on keeps the base shadow's own behaviour.
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * The list is shared by all WebViews and all Ponte instances, and the synchronized
             * wrapper serialises appends and reads.
             */
            val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        }
    }

    /** The device's service-worker controller, which needs a WebView provider Robolectric lacks. */
    @Implements(ServiceWorkerController::class)
    class SemServiceWorker {
        companion object {
            @JvmStatic
            @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                // Throws if anything asks for the settings.
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = error("no WebView")
                // Accepts the client and drops it.
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
        }
    }

    companion object {
        /** Starts MainActivity on a fresh device of stand-ins. */
        fun iniciar(): Ponte {
            // Clearing first keeps a new Ponte, whose ids start again at c0, from matching answers
            // left by an earlier one.
            Gravador.scripts.clear()
            // Installs AndroidKeyStoreNaMemoria and resets HealthConnectNaMemoria before the
            // activity is built.
            AndroidKeyStoreNaMemoria.instalar()
            HealthConnectNaMemoria.reiniciar()
            // WorkManager, which the app's start initialises through its own initializer.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
            // A device where this app may not install packages yet.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
            // The device's WebView, which Capacitor's Bridge reads and Robolectric leaves unset.
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.android.webview"; versionName = "130.0.0.0" },
            )
            // setup runs the activity through its launch lifecycle up to resumed and visible.
            return Ponte(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
