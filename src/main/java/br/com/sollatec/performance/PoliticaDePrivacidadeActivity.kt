package br.com.sollatec.performance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Tela sem layout.
 *
 * A política em si vive num site nosso; aqui a gente só abre o navegador e fecha.
 */
class PoliticaDePrivacidadeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ENDERECO_DA_POLITICA)))
        } catch (e: Exception) {
            // Sem navegador no aparelho: nada a mostrar, e tudo bem.
        }
        // finish() runs whether or not a browser opened, so this screen never stays in the back
        // stack; going back returns past it.
        finish()
    }

    companion object {
        const val ENDERECO_DA_POLITICA =
            "https://app.example/privacidade"
    }
}
