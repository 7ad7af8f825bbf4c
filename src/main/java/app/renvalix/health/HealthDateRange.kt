/*
 * Expo record holding the start and end date strings of a query range.
 */
package app.renvalix.health

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class HealthDateRange : Record {
  @Field
  var startDate: String = ""

  @Field
  var endDate: String = ""
}
