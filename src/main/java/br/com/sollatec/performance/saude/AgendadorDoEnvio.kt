/*
 * Keeps one periodic WorkManager job that runs EnvioEmSegundoPlanoWorker: agendar enqueues it
 * under a fixed unique name, and cancelar removes whatever is queued under that same name.
 */
package br.com.sollatec.performance.saude

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Agenda o envio em segundo plano de hora em hora, com rede. */
object AgendadorDoEnvio {
    /**
     * The unique-work name both methods use; EnvioTest looks the job up by this same text.
     */
    private const val NOME = "envio-em-segundo-plano"

    /** Um agendamento que já existe fica como está. */
    fun agendar(context: Context) {
        // Runs at most once per hour, and only while a network is connected.
        val pedido = PeriodicWorkRequest.Builder(EnvioEmSegundoPlanoWorker::class.java, 1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(NOME, ExistingPeriodicWorkPolicy.KEEP, pedido)
    }

    fun cancelar(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(NOME)
    }
}
