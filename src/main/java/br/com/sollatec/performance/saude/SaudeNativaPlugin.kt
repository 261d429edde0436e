/*
 * Connects calls from the JavaScript side to Health Connect. It checks and requests read
 * permissions, reads data over a time range, and manages the permission and scheduling for
 * background sending. Each plugin method first gets a client through cliente() and rejects, or
 * answers negatively, when the SDK is not available. It then queries the granted permissions on
 * the shared IO scope and resolves the PluginCall. Permission screens are opened with
 * startActivityForResult on the main thread. The named @ActivityCallback handles the return and
 * queries the granted set again rather than reading the ActivityResult.
 */
package br.com.sollatec.performance.saude

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plugin Capacitor que expõe ao TypeScript as permissões e leituras do
 * Health Connect. As consultas ao Health Connect rodam em um escopo próprio,
 * fora da thread principal.
 */
@CapacitorPlugin(name = "SaudeNativa")
class SaudeNativaPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failing call's coroutine from cancelling the others running in
     * parallel. Every method launches here, and handleOnDestroy cancels the scope together with
     * the plugin.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun handleOnDestroy() {
        escopo.cancel()
    }

    /**
     * Any SDK status other than SDK_AVAILABLE, such as not installed or an update required, gives
     * null, and every caller treats null as Health Connect being unavailable.
     */
    private fun cliente(): HealthConnectClient? {
        val status = HealthConnectClient.getSdkStatus(context)
        return if (status == HealthConnectClient.SDK_AVAILABLE) {
            HealthConnectClient.getOrCreate(context)
        } else {
            null
        }
    }

    /**
     * A missing "tipos" array gives length 0 and so an empty list. Empty strings are dropped, so
     * ["a", "", "b"] becomes ["a", "b"]. Any exception while reading also gives an empty list.
     */
    private fun tiposDe(call: PluginCall): List<String> {
        return try {
            val array = call.getArray("tipos")
            (0 until (array?.length() ?: 0))
                .mapNotNull { array?.optString(it)?.takeIf { tipo -> tipo.isNotEmpty() } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Shared by pedirPermissao, permissoesConcedidas and aoVoltarDaPermissao, so all three answer
     * in the same shape: the requested types split by TiposLidos.separar into "concedidos" and
     * "negados" arrays.
     */
    private fun responder(
        call: PluginCall,
        tipos: List<String>,
        concedidas: Set<String>
    ) {
        val separacao = TiposLidos.separar(tipos, concedidas)
        call.resolve(
            JSObject()
                .put("concedidos", JSArray(separacao.concedidos))
                .put("negados", JSArray(separacao.negados))
        )
    }

    /**
     * Pede a permissão dos tipos.
     *
     * Se todas as permissões dos tipos já foram concedidas (ou não há nenhuma a
     * pedir), responde direto; caso contrário abre a tela do sistema, e o
     * resultado é consultado de novo ao voltar dela.
     */
    @PluginMethod
    fun pedirPermissao(call: PluginCall) {
        val tipos = tiposDe(call)
        val client = cliente()
        if (client == null) {
            call.reject("Health Connect indisponível", "HC_INDISPONIVEL")
            return
        }
        // Permission strings come from TiposLidos, so types that map to no permission can leave
        // this set empty even when tipos is not.
        val permissoesPedidas = TiposLidos.permissoesPara(tipos)
        escopo.launch {
            try {
                val concedidas = client.permissionController.getGrantedPermissions()
                // The call is answered without any screen when there is nothing to ask or
                // everything is already granted. For example, asked {A, B} and granted {A, B, C}
                // resolves at once.
                if (permissoesPedidas.isEmpty() || concedidas.containsAll(permissoesPedidas)) {
                    responder(call, tipos, concedidas)
                    return@launch
                }
                val contrato = PermissionController.createRequestPermissionResultContract()
                val intent = contrato.createIntent(context, permissoesPedidas)
                // startActivityForResult must run on the main thread, so it is posted there from
                // the IO coroutine. Exceptions thrown inside that block happen later, outside this
                // try.
                bridge.executeOnMainThread {
                    startActivityForResult(call, intent, "aoVoltarDaPermissao")
                }
            } catch (e: Exception) {
                call.reject("Falha ao pedir a permissão", "HC_FALHA")
            }
        }
    }

    /** Consulta quais tipos estão permitidos, sem abrir nenhuma tela. */
    @PluginMethod
    fun permissoesConcedidas(call: PluginCall) {
        val tipos = tiposDe(call)
        val client = cliente()
        if (client == null) {
            call.reject("Health Connect indisponível", "HC_INDISPONIVEL")
            return
        }
        escopo.launch {
            try {
                val concedidas = client.permissionController.getGrantedPermissions()
                responder(call, tipos, concedidas)
            } catch (e: Exception) {
                call.reject("Falha ao consultar a permissão", "HC_FALHA")
            }
        }
    }

    /** Recebe o retorno da tela de permissão e devolve o resultado. */
    @ActivityCallback
    private fun aoVoltarDaPermissao(call: PluginCall?, resultado: ActivityResult) {
        // With no saved call there is nothing to answer, so the callback returns quietly.
        val chamada = call ?: return
        // The types are read again from the original call's data, which the screen left unchanged.
        val tipos = tiposDe(chamada)
        escopo.launch {
            try {
                // Availability is checked again because the user was away in the system screen.
                // The granted set is then queried directly, so the answer reflects Health
                // Connect's own state whatever the ActivityResult says.
                val client = cliente()
                if (client == null) {
                    chamada.reject("Health Connect indisponível", "HC_INDISPONIVEL")
                    return@launch
                }
                val concedidas = client.permissionController.getGrantedPermissions()
                responder(chamada, tipos, concedidas)
            } catch (e: Exception) {
                chamada.reject("Falha ao pedir a permissão", "HC_FALHA")
            }
        }
    }

    /** Lê os dados do Health Connect no intervalo informado. */
    @PluginMethod
    fun lerIntervalo(call: PluginCall) {
        // The value must be ISO-8601 with an offset. A missing value or a bad format throws, and
        // the resulting null is rejected below.
        val inicio = try {
            OffsetDateTime.parse(call.getString("inicio")).toInstant()
        } catch (e: Exception) {
            null
        }
        val fim = try {
            OffsetDateTime.parse(call.getString("fim")).toInstant()
        } catch (e: Exception) {
            null
        }
        // Both ends are required, and the end must be strictly after the start, so equal instants
        // are rejected as well.
        if (inicio == null || fim == null || !fim.isAfter(inicio)) {
            call.reject("Intervalo inválido", "HC_INTERVALO")
            return
        }
        val client = cliente()
        if (client == null) {
            call.reject("Health Connect indisponível", "HC_INDISPONIVEL")
            return
        }
        escopo.launch {
            try {
                // The reader receives the granted set, so it can decide what it is allowed to
                // read.
                val concedidas = client.permissionController.getGrantedPermissions()
                val leitor = LeitorHealthConnect(client, concedidas)
                val leitura = leitor.ler(inicio, fim)
                // The reading is turned into JSON text and parsed back into a JSObject for the
                // bridge.
                call.resolve(JSObject(leitura.paraJson().toString()))
            } catch (e: Exception) {
                call.reject("Falha na leitura", "HC_FALHA")
            }
        }
    }

    /** Indica se o dispositivo oferece a leitura em segundo plano. */
    private fun oferece(c: HealthConnectClient): Boolean {
        // Only FEATURE_STATUS_AVAILABLE counts as offered; every other feature status gives false.
        return c.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    /** Informa se o envio em segundo plano está disponível e concedido. */
    @PluginMethod
    fun situacaoSegundoPlano(call: PluginCall) {
        val client = cliente()
        if (client == null) {
            // An unavailable client resolves with both flags false instead of rejecting, so the
            // caller gets a status rather than an error.
            call.resolve(JSObject().put("disponivel", false).put("concedida", false))
            return
        }
        escopo.launch {
            try {
                val concedidas = client.permissionController.getGrantedPermissions()
                // Permission is checked by the literal permission string in the granted set.
                // Availability of the feature is reported separately through oferece.
                val concedida = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in concedidas
                call.resolve(
                    JSObject().put("disponivel", oferece(client)).put("concedida", concedida)
                )
            } catch (e: Exception) {
                call.reject("Falha ao consultar o envio em segundo plano", "HC_FALHA")
            }
        }
    }

    /** Pede a permissão para ler o Health Connect com o app fechado. */
    @PluginMethod
    fun pedirSegundoPlano(call: PluginCall) {
        val client = cliente()
        if (client == null) {
            call.reject("Health Connect indisponível", "HC_INDISPONIVEL")
            return
        }
        escopo.launch {
            try {
                // Sem o recurso no dispositivo, não há permissão a pedir.
                if (!oferece(client)) {
                    call.resolve(JSObject().put("concedida", false))
                    return@launch
                }
                // If the permission is already granted, the call resolves true and no screen is
                // opened.
                val concedidas = client.permissionController.getGrantedPermissions()
                if ("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in concedidas) {
                    call.resolve(JSObject().put("concedida", true))
                    return@launch
                }
                // Only the background permission is requested here, independent of the data types.
                val permissoes = setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
                val contrato = PermissionController.createRequestPermissionResultContract()
                val intent = contrato.createIntent(context, permissoes)
                bridge.executeOnMainThread {
                    startActivityForResult(call, intent, "aoVoltarDoSegundoPlano")
                }
            } catch (e: Exception) {
                call.reject("Falha ao pedir a permissão", "HC_FALHA")
            }
        }
    }

    @ActivityCallback
    private fun aoVoltarDoSegundoPlano(call: PluginCall?, resultado: ActivityResult) {
        // Like aoVoltarDaPermissao, the result is whatever the granted set now contains, not the
        // ActivityResult.
        val chamada = call ?: return
        escopo.launch {
            try {
                val client = cliente()
                if (client == null) {
                    chamada.reject("Health Connect indisponível", "HC_INDISPONIVEL")
                    return@launch
                }
                val concedidas = client.permissionController.getGrantedPermissions()
                chamada.resolve(
                    JSObject().put(
                        "concedida",
                        "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in concedidas
                    )
                )
            } catch (e: Exception) {
                chamada.reject("Falha ao pedir a permissão", "HC_FALHA")
            }
        }
    }

    /**
     * Agenda ou cancela o envio em segundo plano conforme a permissão concedida.
     *
     * Só agenda se o próprio Android confirma a permissão de leitura em
     * segundo plano; sem ela, o envio é cancelado.
     */
    @PluginMethod
    fun agendarSegundoPlano(call: PluginCall) {
        val client = cliente()
        // Without Health Connect, any existing schedule is cancelled and the call reports that
        // nothing is scheduled.
        if (client == null) {
            AgendadorDoEnvio.cancelar(context)
            call.resolve(JSObject().put("agendado", false))
            return
        }
        escopo.launch {
            try {
                val concedidas = client.permissionController.getGrantedPermissions()
                val concedida = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in concedidas
                // The schedule follows the permission on every call: granted means agendar,
                // otherwise cancelar. "agendado" mirrors that choice.
                if (concedida) {
                    AgendadorDoEnvio.agendar(context)
                } else {
                    AgendadorDoEnvio.cancelar(context)
                }
                call.resolve(JSObject().put("agendado", concedida))
            } catch (e: Exception) {
                call.reject("Falha ao agendar o envio", "HC_FALHA")
            }
        }
    }

    /** Cancela o envio automático. */
    @PluginMethod
    fun cancelarSegundoPlano(call: PluginCall) {
        // Runs on the calling thread without a Health Connect client, so it works even when the
        // SDK is unavailable.
        try {
            AgendadorDoEnvio.cancelar(context)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Falha ao cancelar o envio", "HC_FALHA")
        }
    }
}
