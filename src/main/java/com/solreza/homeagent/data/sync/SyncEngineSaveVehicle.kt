/*
 * Serialises a vehicle's identity, odometer, service and due-date data into JSON and posts it to
 * the backend's save endpoint, reporting whether the server answered with a 2xx status.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.Vehicle
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun String.saveVehicle(engine: SyncEngine, vehicle: Vehicle): Result<Boolean> {
    val payload = buildJsonObject {
        put("id", vehicle.id)
        put("name", vehicle.name)
        put("plate", vehicle.plate)
        put("current_odometer_km", vehicle.currentOdometerKm)
        put("last_service_km", vehicle.lastServiceKm)
        put("service_interval_km", vehicle.serviceIntervalKm)
        // Null dates are left out entirely rather than sent as JSON null, so a vehicle with no
        // insurance due date produces no "insurance_due_date" key at all.
        vehicle.lastServiceDate?.let { put("last_service_date", it) }
        vehicle.roadTaxDueDate?.let { put("road_tax_due_date", it) }
        vehicle.insuranceDueDate?.let { put("insurance_due_date", it) }
        vehicle.inspectionDueDate?.let { put("inspection_due_date", it) }
        // Amount and kilometre keys are written whatever their value.
        put("road_tax_amount", vehicle.roadTaxAmount)
        put("insurance_amount", vehicle.insuranceAmount)
        put("inspection_amount", vehicle.inspectionAmount)
        put("service_estimated_amount", vehicle.serviceEstimatedAmount)
    }.toString()
    
    val request = Request.Builder()
        .url("$this/api/vehicles/save")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
    
    // Non-2xx yields success(false), and network errors from execute propagate as exceptions.
    return engine.client.newCall(request).execute().use { response ->
        Result.success(response.isSuccessful)
    }
}
