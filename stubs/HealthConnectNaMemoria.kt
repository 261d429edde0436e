/*
 * Stand-in for Health Connect, a device service Robolectric does not have. A Robolectric shadow of
 * HealthConnectClient's companion (applied to every run from robolectric.properties) hands out an in-memory
 * client where getSdkStatus / getOrCreate would reach the device. Records and permissions live in Google's
 * FakeHealthConnectClient and FakePermissionController (connect-testing); this file adds what they lack:
 * the background-read feature's status and aggregates summed from the stored records.
 */
package stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class HealthConnectNaMemoria {
    /**
     * This returns only available or unavailable, while the real getSdkStatus can also report that
     * the provider needs an update.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int =
        if (disponivel) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        check(disponivel).let { cliente }

    /** The in-memory client: records in [fake], grants in [permissoes]. */
    class Cliente(
        val permissoes: FakePermissionController = FakePermissionController(grantAll = false),
        val fake: FakeHealthConnectClient = FakeHealthConnectClient(permissionController = permissoes),
    ) : HealthConnectClient by fake {
        var leituraEmSegundoPlano = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

        override val features: HealthConnectFeatures = object : HealthConnectFeatures {
            // Only the background-read feature can be available here. Every other feature reads as
            // unavailable, unlike the real client, which reports each feature's own status.
            override fun getFeatureStatus(feature: Int): Int =
                if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) leituraEmSegundoPlano
                else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
        }

        override suspend fun aggregate(request: AggregateRequest): AggregationResult {
            val faixa = campo<TimeRangeFilter>(request, "timeRangeFilter")
            return somar(campo(request, "metrics"), faixa.startTime!!, faixa.endTime!!)
        }

        /** One bucket per slice of the range that holds data. */
        override suspend fun aggregateGroupByDuration(
            request: AggregateGroupByDurationRequest,
        ): List<AggregationResultGroupedByDuration> {
            val faixa = campo<TimeRangeFilter>(request, "timeRangeFilter")
            val fatia = campo<Duration>(request, "timeRangeSlicer")
            val metricas = campo<Set<AggregateMetric<*>>>(request, "metrics")
            val baldes = mutableListOf<AggregationResultGroupedByDuration>()
            var inicio = faixa.startTime!!
            while (inicio.isBefore(faixa.endTime)) {
                val fim = minOf(inicio.plus(fatia), faixa.endTime!!)
                val soma = somar(metricas, inicio, fim)
                if (soma.dataOrigins.isNotEmpty()) baldes += AggregationResultGroupedByDuration(soma, inicio, fim, ZoneOffset.UTC)
                inicio = fim
            }
            return baldes
        }

        /** Interval records count in proportion to how much of them falls inside [inicio, fim). */
        private suspend fun somar(metricas: Set<AggregateMetric<*>>, inicio: Instant, fim: Instant): AggregationResult {
            val origens = mutableSetOf<DataOrigin>()
            val valores = mutableMapOf<AggregateMetric<Any>, Any>()
            suspend fun <T : IntervalRecord> total(classe: KClass<T>, valor: (T) -> Double): Double? {
                val registros = fake.readRecords(ReadRecordsRequest(classe, TimeRangeFilter.after(Instant.EPOCH))).records
                    .filter { it.startTime.isBefore(fim) && it.endTime.isAfter(inicio) }
                if (registros.isEmpty()) return null
                return registros.sumOf {
                    origens += it.metadata.dataOrigin
                    val dentro = Duration.between(maxOf(it.startTime, inicio), minOf(it.endTime, fim)).toMillis()
                    valor(it) * dentro / Duration.between(it.startTime, it.endTime).toMillis().coerceAtLeast(1)
                }
            }
            @Suppress("UNCHECKED_CAST")
            for (metrica in metricas) {
                // Only the steps, active-calories and distance totals are summed, and any other
                // metric throws here, while the real client aggregates many more.
                val valor: Any = when (metrica) {
                    StepsRecord.COUNT_TOTAL -> total(StepsRecord::class) { it.count.toDouble() }?.toLong()
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                        total(ActiveCaloriesBurnedRecord::class) { it.energy.inKilocalories }?.let(Energy::kilocalories)
                    DistanceRecord.DISTANCE_TOTAL -> total(DistanceRecord::class) { it.distance.inMeters }?.let(Length::meters)
                    else -> throw IllegalArgumentException("unsupported metric $metrica")
                } ?: continue
                valores[metrica as AggregateMetric<Any>] = valor
            }
            return androidx.health.connect.client.testing.AggregationResult(origens, valores)
        }

        private fun <T> campo(objeto: Any, nome: String): T = objeto.javaClass.getDeclaredField(nome)
            .apply { isAccessible = true }.get(objeto).let {
                @Suppress("UNCHECKED_CAST")
                it as T
            }
    }

    companion object {
        var disponivel = true
        var cliente = Cliente()

        /** A device with Health Connect, no records and nothing granted. */
        fun reiniciar() {
            disponivel = true
            cliente = Cliente()
        }
    }
}
