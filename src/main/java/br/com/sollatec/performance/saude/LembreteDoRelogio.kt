/*
 * Schedules one wake-up alarm per send and shows a notification when it fires. reagendar computes
 * the time with AvisoDoRelogio.quando, derives the notification id from that local date-time,
 * clears any clock notification still showing and sets the alarm. Receptor later reads the id from
 * the intent extra and posts the notification under it. CANAL and ID are shared by both halves, so
 * renaming one side breaks the other.
 */
package br.com.sollatec.performance.saude

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** O lembrete do relógio: um alarme que, na hora, mostra uma notificação. */
class LembreteDoRelogio(private val context: Context) {

    /** Troca o alarme marcado antes por um em [AvisoDoRelogio.quando] e tira o aviso que ainda aparece. */
    fun reagendar(enviadoEm: Instant, agora: Instant, silencio: Silencio, zona: ZoneId) {
        val quando = AvisoDoRelogio.quando(enviadoEm, agora, zona, silencio)
        // The id is computed here and carried to Receptor in the intent, so the notification shown
        // matches the alarm time.
        val id = IdDoLembrete.doRelogio(LocalDateTime.ofInstant(quando, zona))
        val notificacoes = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only active notifications whose id IdDoLembrete.ehDoRelogio accepts are cancelled; the
        // app's other notifications stay.
        notificacoes.activeNotifications
            .filter { IdDoLembrete.ehDoRelogio(it.id) }
            .forEach { notificacoes.cancel(it.id) }
        // Mesmo intent e mesmo código: o PendingIntent é o mesmo, e o alarme novo substitui o antigo.
        val intento = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, Receptor::class.java).putExtra(ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC_WAKEUP, quando.toEpochMilli(), intento)
    }

    /** Chega na hora do alarme e mostra a notificação sob o id dele. */
    class Receptor : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val notificacoes = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists adds no second channel, so this can run
            // on every alarm.
            notificacoes.createNotificationChannel(
                NotificationChannel(CANAL, texto(context, "lembrete_canal"), NotificationManager.IMPORTANCE_DEFAULT),
            )
            val aviso = Notification.Builder(context, CANAL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(texto(context, "lembrete_titulo"))
                .setContentText(texto(context, "lembrete_texto"))
                .setAutoCancel(true)
                .build()
            // Without the extra, the id falls back to 0.
            notificacoes.notify(intent.getIntExtra(ID, 0), aviso)
        }

        // O R do app não é gerado de novo: as palavras são achadas pelo nome.
        private fun texto(context: Context, nome: String): String =
            context.getString(context.resources.getIdentifier(nome, "string", context.packageName))
    }

    private companion object {
        const val CANAL = "relogio"
        const val ID = "id"
    }
}
