/*
 * Expo record carrying one body-mass write from JavaScript, with the mass in whole grams.
 */
package app.renvalix.health

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class BodyMassWrite : Record {
  @Field
  var clientId: String = ""

  @Field
  var clientVersion: Long = 0L

  @Field
  var date: String = ""

  @Field
  var grams: Long = 0L
}
