package br.com.sollatec.performance.saude

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * Worker que monta o envio nativo (cofre, Health Connect e HTTP) e o executa em
 * segundo plano.
 */
class EnvioEmSegundoPlanoWorker(
    contexto: Context,
    parametros: WorkerParameters,
) : CoroutineWorker(contexto, parametros) {

    override suspend fun doWork(): Result {
        return try {
            val ctx = applicationContext
            val cofre = CofreDoAparelho(ctx)
            val nativo = montar(ctx, cofre)
            val resultado = nativo.executar()

            // Envio desligado ou código recusado: o agendamento do envio é cancelado.
            if (resultado == ResultadoDoEnvio.DESLIGADO ||
                resultado == ResultadoDoEnvio.CODIGO_RECUSADO
            ) {
                AgendadorDoEnvio.cancelar(ctx)
            }

            // Every other outcome keeps the existing schedule; success() stops WorkManager from
            // retrying this run.
            Result.success()
        } catch (cancelado: CancellationException) {
            // Must precede the generic catch: coroutine cancellation is this same exception type
            // and would otherwise be swallowed as success().
            throw cancelado // o cancelamento do worker se propaga
        } catch (erro: Exception) {
            // Qualquer falha termina em success(), sem retry imediato.
            Result.success()
        }
    }

    /**
     * The lambdas run only when EnvioNativo calls them, so Health Connect and system services are
     * queried during executar, not here.
     */
    private fun montar(
        contexto: Context,
        cofre: CofreDoAparelho,
    ): EnvioNativo = EnvioNativo(
        cofre = cofre,
        hostEsperado = "projeto-exemplo.example",
        // Disponível só com a permissão de leitura em segundo plano concedida.
        temPermissaoDeSegundoPlano = { montarCliente(contexto).permissionController.getGrantedPermissions().contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND") },
        ler = { inicio, fim ->
            val client = montarCliente(contexto)
            val concedidas = client.permissionController.getGrantedPermissions()
            LeitorHealthConnect(client, concedidas).ler(inicio, fim)
        },
        postar = TransporteHttp::postar,
        agora = { Instant.now() },
        aparelhoBloqueado = {
            val keyguard = contexto.getSystemService(Context.KEYGUARD_SERVICE)
                as? KeyguardManager
            keyguard?.isDeviceLocked == true
        },
        // Economia de energia ou segundo plano restringido; antes do Android 9 a
        // restrição não pode ser lida e só a economia de energia conta.
        economiaLigada = {
            val gerenciador = contexto.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (gerenciador != null && gerenciador.isPowerSaveMode) {
                true // economia de energia ligada
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // O restritor é `ActivityManager`, não `PowerManager`.
                val servicoAtividade =
                    contexto.getSystemService(Context.ACTIVITY_SERVICE)
                        // A null service makes the check below false, treating the app as not
                        // restricted.
                        as? ActivityManager
                servicoAtividade?.isBackgroundRestricted == true
            } else {
                false
            }
        },
        // Depois do envio, reagenda o lembrete do relógio.
        aoEnviar = ReagendaOLembrete.depoisDoEnvio(cofre) { enviadoEm, silencio ->
            LembreteDoRelogio(contexto).reagendar(
                enviadoEm,
                Instant.now(),
                silencio,
                ZoneId.systemDefault(),
            )
        },
    )

    /**
     * Called separately by each lambda, so availability is checked again on every read.
     */
    private fun montarCliente(context: Context): HealthConnectClient {
        // Throws IllegalStateException when the Health Connect SDK is not available, so
        // getOrCreate is reached only with the SDK present.
        check(
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE,
        )
        return HealthConnectClient.getOrCreate(context)
    }
}
