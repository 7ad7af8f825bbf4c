/*
 * Reads and writes Health Connect records for the app and returns results as string-keyed maps.
 * Both reads turn a HealthDateRange into instants through parseDate and reject empty or reversed
 * ranges. Body mass samples are paged in one by one, while steps are summed by Health Connect into
 * one-day buckets in the device zone. Writes check the client ID, version and values, then insert
 * a single record marked as coming from this phone. The client and the device zone are fixed when
 * the object is built and are used by every call.
 */
package app.renvalix.health

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.math.roundToLong

class HealthConnectGateway(private val context: Context) : HealthGateway {
  private val client = HealthConnectClient.getOrCreate(context)
  /**
   * Captured once, so a later change of device zone has no effect on date-only parsing, step day
   * boundaries or body mass offsets.
   */
  private val zoneId = ZoneId.systemDefault()

  override suspend fun getGrantedPermissions(): Set<String> {
    return client.permissionController.getGrantedPermissions()
  }

  override suspend fun readBodyMassSamples(range: HealthDateRange): List<Map<String, Any?>> {
    val (start, end) = range.validatedRange()
    val records = buildList {
      var nextPageToken: String? = null
      // Requests pages of up to 1000 records in ascending time until Health Connect returns no
      // page token, keeping every page in memory.
      do {
        val response = client.readRecords(
          ReadRecordsRequest(
            recordType = WeightRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end),
            ascendingOrder = true,
            pageSize = 1000,
            pageToken = nextPageToken
          )
        )
        addAll(response.records)
        nextPageToken = response.pageToken
      } while (nextPageToken != null)
    }
    // Grams are rounded to the nearest whole number and clamped at zero, so 72500.6 g becomes
    // 72501.
    return records.map { record ->
      val packageName = record.metadata.dataOrigin.packageName
      mapOf(
        "id" to record.metadata.id,
        "date" to DateTimeFormatter.ISO_INSTANT.format(record.time),
        "grams" to record.weight.inGrams.roundToLong().coerceAtLeast(0),
        "sourceName" to sourceName(packageName),
        "sourceBundleId" to packageName
      )
    }
  }

  override suspend fun readDailySteps(range: HealthDateRange): List<Map<String, Any?>> {
    val (start, end) = range.validatedRange()
    // Local date-times make the one-day slicer split on calendar days in the device zone, not on
    // UTC days.
    val startDateTime = start.atZone(zoneId).toLocalDateTime()
    val endDateTime = end.atZone(zoneId).toLocalDateTime()
    val buckets = client.aggregateGroupByPeriod(
      AggregateGroupByPeriodRequest(
        metrics = setOf(StepsRecord.COUNT_TOTAL),
        timeRangeFilter = TimeRangeFilter.between(startDateTime, endDateTime),
        timeRangeSlicer = Period.ofDays(1)
      )
    ).associateBy { bucket -> bucket.startTime }

    val rows = mutableListOf<Map<String, Any?>>()
    var bucketStart = startDateTime
    // Walks forward from the range start one day at a time, so buckets are expected at the start
    // time plus whole days. With a start at 06:00 and an end two days later at 18:00, the lookups
    // are at 06:00 on each of the three days.
    while (bucketStart.isBefore(endDateTime)) {
      val bucket = buckets[bucketStart]
      val result = bucket?.result
      val count = result?.get(StepsRecord.COUNT_TOTAL)
      // Days without a bucket or without a step total produce no row instead of a zero row.
      if (result != null && count != null) {
        rows.add(
          mapOf(
            "localDate" to bucketStart.toLocalDate().toString(),
            "count" to count.coerceAtLeast(0),
            "sourceNames" to result.dataOrigins
              .map { origin -> sourceName(origin.packageName) }
              .distinct()
              .sorted()
          )
        )
      }
      val nextStart = bucketStart.plusDays(1)
      // Clamps the last step to the end; because the loop needs a start strictly before the end,
      // the clamped value ends the loop.
      bucketStart = if (nextStart.isAfter(endDateTime)) endDateTime else nextStart
    }
    return rows
  }

  override suspend fun upsertBodyMass(input: BodyMassWrite): Boolean {
    // The trimmed ID and the version go into the metadata, which Health Connect uses to match a
    // record already written with the same client ID.
    val clientId = input.clientId.validatedClientId()
    require(input.clientVersion >= 0) { "Health record versions must be nonnegative." }
    // Allows 1 to 1,000,000 grams, which is 1 kg up to 1,000 kg.
    require(input.grams in 1..1_000_000) { "Body mass must be between 1 gram and 1,000 kilograms." }
    val recordedAt = parseDate(input.date)
    val record = WeightRecord(
      time = recordedAt,
      zoneOffset = offsetAt(recordedAt),
      weight = Mass.grams(input.grams.toDouble()),
      metadata = Metadata.manualEntry(
        clientRecordId = clientId,
        clientRecordVersion = input.clientVersion,
        device = localPhone()
      )
    )
    client.insertRecords(listOf(record))
    // Returns true once the insert completes; errors from validation or insertion reach the caller
    // as exceptions.
    return true
  }

  override suspend fun saveWorkout(input: WorkoutWrite): Boolean {
    val clientId = input.clientId.validatedClientId()
    require(input.clientVersion >= 0) { "Health record versions must be nonnegative." }
    val start = parseDate(input.startDate)
    val end = parseDate(input.endDate)
    require(start.isBefore(end)) { "Workout endDate must be after startDate." }
    // ±840 minutes is ±14 hours, the widest UTC offset in use.
    require(input.utcOffsetMinutes in -14 * 60..14 * 60) {
      "Workout UTC offset must be between -840 and 840 minutes."
    }
    // This local zone hides the device zone field. It is used only for this workout's offsets, and
    // a valid zone ID takes precedence over the numeric offset.
    val zoneId = try {
      ZoneId.of(input.timeZone.trim())
    } catch (_: DateTimeException) {
      // Fall back to the fixed UTC offset when the zone ID cannot be resolved.
      ZoneOffset.ofTotalSeconds(input.utcOffsetMinutes * 60)
    }
    val title = input.title.trim()
    require(title.length in 1..256) { "Workout title must contain 1 to 256 characters." }
    // Health Connect exercise type ids.
    val exerciseType = when (input.kind) {
      "traditionalStrengthTraining" -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
      "other" -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
      else -> throw IllegalArgumentException("Unsupported workout kind: ${input.kind}")
    }
    // The two factories take their arguments in different orders, with the device first for
    // activelyRecorded and last for manualEntry.
    val metadata = when (input.recordingMethod) {
      "activelyRecorded" ->
        Metadata.activelyRecorded(localPhone(), clientId, input.clientVersion)
      "manualEntry" ->
        Metadata.manualEntry(clientId, input.clientVersion, localPhone())
      else ->
        throw IllegalArgumentException(
          "Unsupported workout recording method: ${input.recordingMethod}"
        )
    }
    // The start and end offsets are computed separately, so a session that crosses a
    // daylight-saving change stores two different offsets.
    val session = ExerciseSessionRecord(
      startTime = start,
      startZoneOffset = zoneId.rules.getOffset(start),
      endTime = end,
      endZoneOffset = zoneId.rules.getOffset(end),
      metadata = metadata,
      exerciseType = exerciseType,
      title = title
    )
    client.insertRecords(listOf(session))
    return true
  }

  override fun openPermissionManagement(): Boolean {
    // From API 34 onward the platform permission screen is opened for this package; earlier
    // versions open the settings of the Health Connect app.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Intent(ACTION_MANAGE_HEALTH_PERMISSIONS)
        .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
    } else {
      Intent(ACTION_HEALTH_CONNECT_SETTINGS)
        .setPackage(HEALTH_CONNECT_PROVIDER_PACKAGE)
    }
    // NEW_TASK is required because the context might not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Returns false, instead of throwing, when no activity handles the intent or starting it is
    // not allowed.
    return try {
      context.startActivity(intent)
      true
    } catch (_: ActivityNotFoundException) {
      false
    } catch (_: SecurityException) {
      false
    }
  }

  private fun HealthDateRange.validatedRange(): Pair<Instant, Instant> {
    val start = parseDate(startDate)
    val end = parseDate(endDate)
    // Ranges are half-open, so equal start and end values are rejected as empty.
    require(start.isBefore(end)) { "Health date ranges must use [startDate, endDate)." }
    return start to end
  }

  /**
   * A full instant such as 2020-01-01T10:00:00Z is tried first. A plain date falls back to
   * midnight in the device zone, and anything else raises IllegalArgumentException.
   */
  private fun parseDate(value: String): Instant {
    return try {
      Instant.parse(value)
    } catch (_: DateTimeParseException) {
      try {
        LocalDate.parse(value).atStartOfDay(zoneId).toInstant()
      } catch (_: DateTimeParseException) {
        throw IllegalArgumentException("Invalid ISO-8601 date: $value")
      }
    }
  }

  private fun offsetAt(instant: Instant): ZoneOffset = zoneId.rules.getOffset(instant)

  private fun String.validatedClientId(): String {
    val trimmed = trim()
    // The length limit of 1 to 255 characters applies after trimming, so an ID made only of spaces
    // is rejected.
    require(trimmed.length in 1..255) {
      "Health client IDs must contain 1 to 255 characters."
    }
    return trimmed
  }

  private fun localPhone(): Device {
    // Blank build values are replaced with "Unknown" so that the device metadata always has text.
    return Device(
      type = Device.TYPE_PHONE,
      manufacturer = Build.MANUFACTURER.ifBlank { "Unknown" },
      model = Build.MODEL.ifBlank { "Unknown" }
    )
  }

  private fun sourceName(packageName: String): String {
    // The system package and the Health Connect phone source are shown as the device itself, not
    // looked up.
    if (packageName == "android" || packageName.startsWith("com.android.healthconnect.phone.")) {
      return "Your phone"
    }
    return try {
      // API 33 added a flags-object overload and deprecated the int version, so the call is chosen
      // at runtime.
      val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getApplicationInfo(
          packageName,
          PackageManager.ApplicationInfoFlags.of(0)
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getApplicationInfo(packageName, 0)
      }
      context.packageManager.getApplicationLabel(info).toString()
    } catch (_: PackageManager.NameNotFoundException) {
      // An uninstalled app falls back to its package name, or to "Unknown source" when that name
      // is blank.
      packageName.ifBlank { "Unknown source" }
    }
  }

  private companion object {
    const val HEALTH_CONNECT_PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
    const val ACTION_HEALTH_CONNECT_SETTINGS = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
    const val ACTION_MANAGE_HEALTH_PERMISSIONS =
      "android.health.connect.action.MANAGE_HEALTH_PERMISSIONS"
  }
}
