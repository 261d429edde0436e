package br.com.sollatec.performance.saude

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import java.time.Instant

/**
 * Conversão dos registros do Health Connect para os tipos do contrato de
 * ingestão: id, origem, amostras de frequência cardíaca, estágios do sono,
 * tipo de treino, água e a regra de pertencimento ao dia.
 *
 * As funções não lançam por valor ruim: um agregado não finito ou não
 * positivo é suprimido (devolve `null`).
 */
object Conversao {

    // ---------------------------------------------------------------------
    // Id e origem
    // ---------------------------------------------------------------------

    /** Nulo quando o id veio vazio. */
    fun idOu(id: String): String? = id.takeIf { it.isNotEmpty() }

    /**
     * `packageName` aparado. String vazia e só-espaços são ausência, não
     * origem.
     */
    fun origemDe(pacote: String?): String? = pacote?.trim()?.ifEmpty { null }

    /**
     * Origem do agregado: o pacote quando só um contribuiu; `null` quando
     * nenhum ou mais de um.
     */
    fun origemUnica(pacotes: Collection<String?>): String? =
        pacotes.mapNotNull(::origemDe).distinct().singleOrNull()

    // ---------------------------------------------------------------------
    // Records pontuais: o instante é o início, fim = início (pontual)
    // ---------------------------------------------------------------------

    private fun iso(instante: Instant): String = instante.toString()

    /**
     * Point records have a single instant, so start and end share the same timestamp. Id and
     * origin are normalised, so blank values become null.
     */
    private fun pontual(
        id: String,
        tipo: String,
        quando: Instant,
        valor: Double,
        unidade: String,
        origem: String?,
    ): AmostraNativa = AmostraNativa(
        id = idOu(id),
        tipo = tipo,
        inicio = iso(quando),
        fim = iso(quando),
        valor = valor,
        unidade = unidade,
        origemId = origemDe(origem),
    )

    /**
     * Frequência cardíaca: cada amostra da série vira um registro pontual
     * (`start_at` = `end_at` = marca da amostra) com id derivado
     * `<id>#<indice>`. Série vazia → lista vazia.
     */
    fun daFrequenciaCardiaca(r: HeartRateRecord): List<AmostraNativa> {
        // With id "abc" and three samples, the ids are "abc#0", "abc#1" and "abc#2". An empty id
        // leaves every sample without an id rather than producing "#0".
        val base = idOu(r.metadata.id)
        // The origin is computed once and every sample inherits it.
        val origem = origemDe(r.metadata.dataOrigin.packageName)
        // The suffix is the sample's position in the series, not a time value.
        return r.samples.mapIndexed { indice, amostra ->
            AmostraNativa(
                id = if (base != null) "$base#$indice" else null,
                tipo = "frequencia_cardiaca",
                inicio = iso(amostra.time),
                fim = iso(amostra.time),
                valor = amostra.beatsPerMinute.toDouble(),
                unidade = "bpm",
                origemId = origem,
            )
        }
    }

    /** Frequência de repouso: bpm único no instante da medição. */
    fun daFrequenciaDeRepouso(r: RestingHeartRateRecord): AmostraNativa =
        pontual(
            r.metadata.id, "frequencia_repouso", r.time,
            r.beatsPerMinute.toDouble(), "bpm", r.metadata.dataOrigin.packageName,
        )

    /** Respiração: rpm na hora da medição. */
    fun daRespiracao(r: RespiratoryRateRecord): AmostraNativa =
        pontual(
            r.metadata.id, "respiracao", r.time,
            r.rate, "rpm", r.metadata.dataOrigin.packageName,
        )

    /** Oxigênio: percentual no instante da medição. */
    fun doOxigenio(r: OxygenSaturationRecord): AmostraNativa =
        pontual(
            r.metadata.id, "oxigenio", r.time,
            r.percentage.value, "%", r.metadata.dataOrigin.packageName,
        )

    /** VO₂máx estimado: ml/kg/min. */
    fun doVo2Max(r: Vo2MaxRecord): AmostraNativa =
        pontual(
            r.metadata.id, "vo2max", r.time,
            r.vo2MillilitersPerMinuteKilogram, "ml/kg/min", r.metadata.dataOrigin.packageName,
        )

    /** Peso: kg. */
    fun doPeso(r: WeightRecord): AmostraNativa =
        pontual(
            r.metadata.id, "peso", r.time,
            r.weight.inKilograms, "kg", r.metadata.dataOrigin.packageName,
        )

    /** Gordura corporal: percentual. */
    fun daGordura(r: BodyFatRecord): AmostraNativa =
        pontual(
            r.metadata.id, "gordura", r.time,
            r.percentage.value, "%", r.metadata.dataOrigin.packageName,
        )

    /** Massa magra: kg. */
    fun daMassaMagra(r: LeanBodyMassRecord): AmostraNativa =
        pontual(
            r.metadata.id, "massa_magra", r.time,
            r.mass.inKilograms, "kg", r.metadata.dataOrigin.packageName,
        )

    // ---------------------------------------------------------------------
    // Agregados: um número por intervalo, sem id
    // ---------------------------------------------------------------------

    /**
     * Monta o agregado do intervalo, sem id; `null` quando o valor não é
     * um número positivo finito.
     */
    fun doAgregado(
        tipo: String,
        unidade: String,
        inicio: Instant,
        fim: Instant,
        valor: Double?,
        origens: Collection<String?> = emptyList(),
    ): AmostraNativa? {
        // NaN and infinities fail isFinite, and zero and negatives are dropped as well. An empty
        // interval therefore yields no sample instead of a zero value. For example, 0.0 gives null
        // and 1200.0 gives a sample.
        if (valor == null || !valor.isFinite() || valor <= 0.0) return null
        // Aggregates carry no id. The origin is kept only when exactly one package contributed:
        // ["a", " a "] gives "a", and ["a", "b"] gives null.
        return AmostraNativa(
            id = null,
            tipo = tipo,
            inicio = iso(inicio),
            fim = iso(fim),
            valor = valor,
            unidade = unidade,
            origemId = origemUnica(origens),
        )
    }

    // ---------------------------------------------------------------------
    // Sono: um trecho por estágio; fallback sem estágios
    // ---------------------------------------------------------------------

    private fun faseDoSono(estagio: Int): String = when (estagio) {
        // Any stage code not listed below, including unknown ones, reaches the final else and is
        // reported as "asleep", so no stage is dropped.
        SleepSessionRecord.STAGE_TYPE_SLEEPING -> "asleep"
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "core"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
        SleepSessionRecord.STAGE_TYPE_REM -> "rem"
        // acordado, fora da cama e acordado na cama contam como "awake"
        SleepSessionRecord.STAGE_TYPE_AWAKE,
        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
        SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awake"
        else -> "asleep"
    }

    /**
     * Trechos da sessão: cada estágio vira um segmento com id
     * `<id da sessão>#<indice>`. Sem estágios, um trecho "asleep" cobre a
     * sessão inteira com o id da sessão.
     */
    fun doSono(r: SleepSessionRecord): List<TrechoDeSono> {
        val base = idOu(r.metadata.id)
        val origem = origemDe(r.metadata.dataOrigin.packageName)
        // A session without stages still yields one segment spanning the whole session, under the
        // bare session id with no "#" suffix.
        if (r.stages.isEmpty()) {
            return listOf(
                TrechoDeSono(base, "asleep", iso(r.startTime), iso(r.endTime), origem),
            )
        }
        // Times come from each stage, not from the session. Ids follow the same "<id>#<index>"
        // rule as heart rate and are null when the session id is empty.
        return r.stages.mapIndexed { indice, estagio ->
            TrechoDeSono(
                id = if (base != null) "$base#$indice" else null,
                fase = faseDoSono(estagio.stage),
                inicio = iso(estagio.startTime),
                fim = iso(estagio.endTime),
                origemId = origem,
            )
        }
    }

    // ---------------------------------------------------------------------
    // Treinos: tipo pelo código da plataforma
    // ---------------------------------------------------------------------

    /**
     * Código numérico do tipo de exercício do Health Connect → nome do
     * treino. Códigos fora do mapa caem em "Other".
     */
    private val TREINOS: Map<Int, String> = mapOf(
        // força
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "Traditional Strength Training",
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING to "Traditional Strength Training",
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS to "Functional Strength Training",
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING to "High Intensity Interval Training",
        // movimento
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "Running",
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL to "Indoor Run",
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "Walking",
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING to "Hiking",
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "Cycling",
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY to "Indoor Cycle",
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL to "Elliptical",
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING to "Stair Climbing",
        // resistência
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "Pool Swim",
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER to "Open Water Swim",
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING to "Rowing",
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE to "Rowing",
        // esportes coletivos
        ExerciseSessionRecord.EXERCISE_TYPE_SOCCER to "Soccer",
        ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL to "Volleyball",
        ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL to "Basketball",
        ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL to "Handball",
    )

    /**
     * Several codes share one name, so the name does not identify the code. Every code outside the
     * map, negatives included, becomes "Other".
     */
    fun nomeDoTreino(tipo: Int): String = TREINOS[tipo] ?: "Other"

    /**
     * Treino no contrato: energia (kcal) e distância (m) só entram quando
     * são números positivos finitos; senão a medida fica ausente.
     */
    fun doTreino(
        id: String,
        tipo: Int,
        inicio: Instant,
        fim: Instant,
        energiaKcal: Double?,
        distanciaM: Double?,
        pacote: String? = null,
    ): TreinoNativo {
        // NaN, infinities, zero and negatives leave the measure null instead of rejecting the
        // workout. For example, energy 0.0 with distance 5000.0 keeps only the distance.
        val energia = energiaKcal
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { Medida(it, "kcal") }
        val distancia = distanciaM
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { Medida(it, "m") }
        val origem = origemDe(pacote)
        return TreinoNativo(
            id = idOu(id),
            atividade = nomeDoTreino(tipo),
            inicio = iso(inicio),
            fim = iso(fim),
            energia = energia,
            distancia = distancia,
            origemId = origem,
        )
    }

    // ---------------------------------------------------------------------
    // Água: um registro em ml, exige id e volume positivo finito
    // ---------------------------------------------------------------------

    fun daAgua(id: String, inicio: Instant, ml: Double): AguaNativa? {
        // Unlike the other records, water without an id is dropped entirely: an empty id returns
        // null.
        val externo = idOu(id) ?: return null
        // Zero, negative or non-finite volumes also return null.
        if (!ml.isFinite() || ml <= 0.0) return null
        return AguaNativa(externo, iso(inicio), ml, "ml")
    }

    // ---------------------------------------------------------------------
    // Pertencimento: o instante começa dentro de [inicio, fim)
    // ---------------------------------------------------------------------

    fun comecaEm(
        inicioDoRegistro: Instant,
        inicio: Instant,
        fim: Instant,
    ): Boolean = !inicioDoRegistro.isBefore(inicio) && inicioDoRegistro.isBefore(fim)
}
