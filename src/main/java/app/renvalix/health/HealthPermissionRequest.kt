package app.renvalix.health

import java.io.Serializable

/**
 * The health permissions that one requestPermissions call asks for.
 */
data class HealthPermissionRequest(val permissions: ArrayList<String>) : Serializable
