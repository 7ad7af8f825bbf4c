// Stand-in for Android's Health Connect service, which Robolectric lacks: a Robolectric shadow of
// HealthConnectManager that keeps every app's records in one in-memory store.
package healthconnect

import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.time.Period
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
  /**
   * Stores each record under a new id with its writer's package as data origin. A record with the
   * client id of a stored record of the same type from the same app replaces it and keeps its id,
   * unless its client version is lower.
   */
  @Implementation
  fun insertRecords(
    records: List<Record>,
    executor: Executor,
    callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
  ) {
    val writer = HealthConnectStandIn.writer ?: RuntimeEnvironment.getApplication().packageName
    val inserted = records.map { record ->
      val internal = record.toRecordInternal().setPackageName(writer)
      val index = store.indexOfFirst {
        it.javaClass == record.javaClass && it.metadata.dataOrigin.packageName == writer &&
          internal.clientRecordId != null && it.metadata.clientRecordId == internal.clientRecordId
      }
      when {
        index < 0 -> internal.setUuid(UUID.randomUUID()).toExternalRecord().also { store.add(it) }
        store[index].metadata.clientRecordVersion > internal.clientRecordVersion -> store[index]
        else -> internal.setUuid(store[index].metadata.id).toExternalRecord().also { store[index] = it }
      }
    }
    executor.execute { callback.onResult(InsertRecordsResponse(inserted)) }
  }

  /** The request's type in [start, end), in time order; the page token is where the next page starts. */
  @Implementation
  fun <T : Record> readRecords(
    request: ReadRecordsRequest<T>,
    executor: Executor,
    callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
  ) {
    request as ReadRecordsRequestUsingFilters<T>
    val filter = request.timeRangeFilter as TimeInstantRangeFilter
    val matching = store.filterIsInstance(request.recordType)
      .filter { time(it) >= filter.startTime && time(it) < filter.endTime }
      .sortedBy(::time)
      .let { if (request.isAscending) it else it.reversed() }
    val from = request.pageToken.coerceAtLeast(0).toInt()
    val next = from + request.pageSize
    val token = if (next < matching.size) next.toLong() else -1L
    executor.execute { callback.onResult(ReadRecordsResponse(matching.drop(from).take(request.pageSize), token)) }
  }

  /** Step counts summed per slice of local time; the last slice ends at the filter's end. */
  @Implementation
  fun <T> aggregateGroupByPeriod(
    request: AggregateRecordsRequest<T>,
    period: Period,
    executor: Executor,
    callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
  ) {
    val filter = request.timeRangeFilter as LocalTimeRangeFilter
    val slices = generateSequence(filter.startTime) { (it + period).takeIf { next -> next < filter.endTime } }
      .map { start ->
        val end = (start + period).let { if (it < filter.endTime) it else filter.endTime }
        val steps = store.filterIsInstance<StepsRecord>().filter {
          val localStart = it.startTime.atOffset(it.startZoneOffset).toLocalDateTime()
          localStart >= start && localStart < end
        }
        val results = request.aggregationTypes
          .filter { it == StepsRecord.STEPS_COUNT_TOTAL && steps.isNotEmpty() }
          .associate {
            it.aggregationTypeIdentifier to AggregateResult(steps.sumOf(StepsRecord::getCount))
              .setDataOrigins(steps.map { step -> step.metadata.dataOrigin.packageName }.distinct())
          }
        AggregateRecordsGroupedByPeriodResponse<T>(start, end!!, results)
      }
      .toList()
    executor.execute { callback.onResult(slices) }
  }

  private fun time(record: Record) =
    (record as? InstantRecord)?.time ?: (record as IntervalRecord).startTime

  companion object {
    val store = mutableListOf<Record>()
  }
}
