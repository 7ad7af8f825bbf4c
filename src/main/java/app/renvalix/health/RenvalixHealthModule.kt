/*
 * Exposes an Expo module through which JavaScript checks health-data availability, requests
 * permissions by scope name, and reads or writes body mass, steps and workouts. Permission
 * lookups, reads, writes and permission management go through gateway(), which checks the SDK
 * level and availability again and then loads an API 28 class by reflection to obtain a
 * HealthGateway. Permission requests go through an activity-result launcher that is registered in
 * RegisterActivityContracts.
 */
package app.renvalix.health

import android.content.Context
import android.os.Build
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RenvalixHealthModule : Module() {
    /**
     * Assigned only inside RegisterActivityContracts, so calling launch before registration would
     * fail on the uninitialized lateinit property.
     */
    private lateinit var permissionLauncher: AppContextActivityResultLauncher<HealthPermissionRequest, Boolean>

    override fun definition() = ModuleDefinition {
        Name("RenvalixHealth")

        RegisterActivityContracts {
            permissionLauncher = registerForActivityResult(HealthPermissionContract())
        }

        AsyncFunction("getAvailability") { availability() }

        AsyncFunction("requestPermissions") Coroutine { scopes: List<String> ->
            if (availability() != "available") return@Coroutine false
            // An unknown scope throws here, before anything is launched, and repeated scopes
            // collapse into one permission.
            val permissions = permissionsForScopes(scopes)
            // An empty scope list resolves to true without showing any permission screen.
            if (permissions.isEmpty()) return@Coroutine true
            permissionLauncher.launch(HealthPermissionRequest(ArrayList(permissions)))
        }

        // When health data is not available, the scopes come back unchanged, duplicates included.
        AsyncFunction("getCapabilitiesNeedingAttention") Coroutine { scopes: List<String> ->
            if (availability() != "available") return@Coroutine scopes
            val granted = gateway().getGrantedPermissions()
            // Example: ["readSteps","readSteps","readBodyMass"] with only READ_STEPS granted
            // yields ["readBodyMass"].
            scopes.distinct().filter { scope -> permissionForScope(scope) !in granted }
        }

        AsyncFunction("readBodyMassSamples") Coroutine { range: HealthDateRange ->
            gateway().readBodyMassSamples(range)
        }

        AsyncFunction("readDailySteps") Coroutine { range: HealthDateRange ->
            gateway().readDailySteps(range)
        }

        AsyncFunction("upsertBodyMass") Coroutine { write: BodyMassWrite ->
            gateway().upsertBodyMass(write)
        }

        AsyncFunction("saveWorkout") Coroutine { write: WorkoutWrite ->
            gateway().saveWorkout(write)
        }

        AsyncFunction("openPermissionManagement") {
            gateway().openPermissionManagement()
        }
    }

    /**
     * Read on each use, so a lost React context surfaces as ReactContextLost at call time.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * The lambda supplies the raw SDK status, and the gate turns it into the status string checked
     * elsewhere.
     */
    private fun availability(): String = HealthAvailabilityGate.status(Build.VERSION.SDK_INT) {
        // A missing or unloadable API class is reported as SDK_UNAVAILABLE.
        try {
            loadApi28Class()
                .getMethod("sdkStatus", Context::class.java)
                .invoke(null, context) as Int
        } catch (e: ReflectiveOperationException) {
            HealthAvailabilityGate.SDK_UNAVAILABLE
        } catch (e: LinkageError) {
            HealthAvailabilityGate.SDK_UNAVAILABLE
        }
    }

    private fun gateway(): HealthGateway {
        // Rejects old devices before any reflective loading is attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw HealthUnavailableException()
        }
        // Availability is checked again on every call, and a new gateway is created each time.
        if (availability() != "available") throw HealthUnavailableException()
        // A result that is not a HealthGateway, or a reflection failure, is reported as
        // HealthUnavailableException.
        return try {
            loadApi28Class()
                .getMethod("createGateway", Context::class.java)
                .invoke(null, context) as? HealthGateway
                ?: throw HealthUnavailableException()
        } catch (e: ReflectiveOperationException) {
            throw HealthUnavailableException()
        } catch (e: LinkageError) {
            throw HealthUnavailableException()
        }
    }

    // The API 28 implementation is loaded by name so this class holds no direct reference to it.
    private fun loadApi28Class(): Class<*> =
        Class.forName("app.renvalix.health.HealthConnectApi28")

    /**
     * The linked set keeps first-seen order, so ["readSteps","readBodyMass","readSteps"] gives
     * {READ_STEPS, READ_WEIGHT}.
     */
    private fun permissionsForScopes(scopes: List<String>): Set<String> =
        scopes.mapTo(linkedSetOf(), ::permissionForScope)

    private fun permissionForScope(scope: String): String = when (scope) {
        "readBodyMass" -> "android.permission.health.READ_WEIGHT"
        "writeBodyMass" -> "android.permission.health.WRITE_WEIGHT"
        "readSteps" -> "android.permission.health.READ_STEPS"
        "writeWorkouts" -> "android.permission.health.WRITE_EXERCISE"
        else -> throw IllegalArgumentException("Unsupported health permission scope: $scope")
    }
}
