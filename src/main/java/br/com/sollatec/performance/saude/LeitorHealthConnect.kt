package br.com.sollatec.performance.saude

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

/** Leitor real do Health Connect. Read-only. */
class LeitorHealthConnect(private val cliente: HealthConnectClient, private val dadas: Set<String>) {

    /**
     * Takes the first permission listed for the type name in TiposLidos.PERMISSAO. The `== true`
     * turns a null chain into false, so an unknown type, an empty list or an ungranted permission
     * all skip the category.
     */
    private fun pode(tipo: String) = TiposLidos.PERMISSAO[tipo]?.firstOrNull()?.let(dadas::contains) == true

    /** Permissão SEPARADA sob o mesmo tipo (1a = registro, 2a = agregado) — gate fino. */
    private fun podeLer(permissao: String) = permissao in dadas

    /** Stream: percorre TODAS as páginas (readRecords devolve só uma por chamada). */
    private suspend fun <T : Record> todos(
        classe: KClass<T>, filtro: TimeRangeFilter,
    ): List<T> {
        val acumulado = ArrayList<T>()
        var token: String? = null
        // The token starts null, so the first request reads the first page. Each reply's pageToken
        // feeds the next request, and the loop stops once a reply's token is null or empty; every
        // request asks for at most 5000 records.
        do {
            val pagina = cliente.readRecords(
                ReadRecordsRequest(classe, filtro, pageSize = 5000, pageToken = token)
            )
            acumulado += pagina.records
            token = pagina.pageToken
        } while (!token.isNullOrEmpty())
        return acumulado
    }

    /**
     * Uses one TimeRangeFilter for every category. Records returned for it are checked again with
     * Conversao.comecaEm against inicio and fim, on the start time for session-like records and on
     * the instant for point records.
     */
    suspend fun ler(inicio: Instant, fim: Instant): LeituraNativa {
        val filtro = TimeRangeFilter.between(inicio, fim)
        val periodicas = ArrayList<AmostraNativa>()
        val sonos = ArrayList<TrechoDeSono>()
        val treinos = ArrayList<TreinoNativo>()
        val hidratacoes = ArrayList<AguaNativa>()

        if (pode("sono")) {
            todos(SleepSessionRecord::class, filtro).filter { Conversao.comecaEm(it.startTime, inicio, fim) }
                .forEach { sonos += Conversao.doSono(it) }
        }
        if (pode("frequencia_cardiaca")) {
            // One HeartRateRecord holds many samples. Index i from the converted list is used to
            // read bpm.samples, so daFrequenciaCardiaca must return exactly one entry per sample,
            // in the same order; a longer list would throw IndexOutOfBoundsException here.
            todos(HeartRateRecord::class, filtro).forEach { bpm ->
                periodicas += Conversao.daFrequenciaCardiaca(bpm).filterIndexed { i, _ ->
                    Conversao.comecaEm(bpm.samples[i].time, inicio, fim)
                }
            }
        }
        if (pode("frequencia_repouso")) {
            todos(RestingHeartRateRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.daFrequenciaDeRepouso(it) }
        }
        if (pode("respiracao")) {
            todos(RespiratoryRateRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.daRespiracao(it) }
        }
        if (pode("oxigenio")) {
            todos(OxygenSaturationRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.doOxigenio(it) }
        }
        if (pode("vo2max")) {
            todos(Vo2MaxRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.doVo2Max(it) }
        }
        if (pode("peso")) {
            todos(WeightRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.doPeso(it) }
        }
        if (pode("gordura")) {
            todos(BodyFatRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.daGordura(it) }
        }
        if (pode("massa_magra")) {
            todos(LeanBodyMassRecord::class, filtro).filter { Conversao.comecaEm(it.time, inicio, fim) }
                .forEach { periodicas += Conversao.daMassaMagra(it) }
        }
        if (pode("passos")) {
            // Aggregates the step total per one-hour bucket over the whole window, so a 3-hour
            // window gives at most three buckets. Each bucket passes its start, end, total as a
            // Double and its origin package names. A null from doAgregado drops that bucket.
            val resultado = cliente.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(setOf(StepsRecord.COUNT_TOTAL), filtro, Duration.ofHours(1)),
            )
            resultado.forEach { b ->
                Conversao.doAgregado(
                    "passos", "count", b.startTime, b.endTime,
                    b.result[StepsRecord.COUNT_TOTAL]?.toDouble(),
                    b.result.dataOrigins.map { it.packageName },
                )?.let { periodicas += it }
            }
        }
        if (pode("energia_ativa")) {
            // Built the same way as the steps buckets, with the value in kilocalories and the unit
            // "kcal".
            val resultado = cliente.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), filtro, Duration.ofHours(1),
                ),
            )
            resultado.forEach { b ->
                Conversao.doAgregado(
                    "energia_ativa", "kcal", b.startTime, b.endTime,
                    b.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
                    b.result.dataOrigins.map { it.packageName },
                )?.let { periodicas += it }
            }
        }
        if (pode("agua")) {
            todos(HydrationRecord::class, filtro).filter { Conversao.comecaEm(it.startTime, inicio, fim) }
                .forEach { r ->
                    Conversao.daAgua(r.metadata.id, r.startTime, r.volume.inMilliliters)
                        ?.let { hidratacoes += it }
                }
        }
        if (pode("treinos")) {
            todos(ExerciseSessionRecord::class, filtro).filter { Conversao.comecaEm(it.startTime, inicio, fim) }
                .forEach { t ->
                    val sessao = TimeRangeFilter.between(t.startTime, t.endTime)
                    // Gate fino: a permissão de AGREGADO é separada da do registro.
                    val kcal = if (pode("energia_ativa")) {
                        agregado(AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), sessao))
                            ?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
                    } else {
                        null
                    }
                    // getValue throws if "treinos" is missing from PERMISSAO, and [1] needs at
                    // least two entries in that list. Without this permission the distance stays
                    // null.
                    val distancia = if (podeLer(TiposLidos.PERMISSAO.getValue("treinos")[1])) {
                        agregado(AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), sessao))
                            ?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
                    } else null
                    // Each workout is added even when kcal or distancia is null; the origin
                    // package is the session record's own.
                    treinos += Conversao.doTreino(
                        t.metadata.id, t.exerciseType, t.startTime, t.endTime,
                        kcal, distancia, t.metadata.dataOrigin.packageName,
                    )
                }
        }
        // The four lists are passed in this order: periodic samples, sleep, workouts, hydration.
        return LeituraNativa(periodicas, sonos, treinos, hidratacoes)
    }

    /**
     * Only SecurityException is caught. Any other failure from aggregate propagates out of ler and
     * ends the whole read.
     */
    private suspend fun agregado(pedido: AggregateRequest): AggregationResult? = try {
        cliente.aggregate(pedido)
    } catch (e: SecurityException) {
        null // acesso revogado à parte; a métrica fica nula, segue a leitura
    }
}
