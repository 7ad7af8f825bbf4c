/*
 * Carries one workout from the caller to saveWorkout. Each @Field property is set by name, and any
 * property left unset keeps its empty-string or zero default.
 */
package app.renvalix.health

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class WorkoutWrite : Record {
  @Field
  var clientId: String = ""

  @Field
  var clientVersion: Long = 0L

  @Field
  var startDate: String = ""

  @Field
  var endDate: String = ""

  @Field
  var timeZone: String = ""

  @Field
  var utcOffsetMinutes: Int = 0

  @Field
  var title: String = ""

  @Field
  var kind: String = ""

  @Field
  var recordingMethod: String = ""
}
