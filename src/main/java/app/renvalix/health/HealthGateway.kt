/*
 * Declares the suspend health operations the app calls, plus one non-suspending call that opens
 * the permission screen.
 */
package app.renvalix.health

interface HealthGateway {
    suspend fun getGrantedPermissions(): Set<String>

    suspend fun readBodyMassSamples(range: HealthDateRange): List<Map<String, Any?>>

    suspend fun readDailySteps(range: HealthDateRange): List<Map<String, Any?>>

    suspend fun upsertBodyMass(input: BodyMassWrite): Boolean

    suspend fun saveWorkout(input: WorkoutWrite): Boolean

    fun openPermissionManagement(): Boolean
}
