/*
 * Supplies three identifiers: a per-user random id and a device id, both stored in JavaPreferences
 * and generated only when absent, and an anonymized machine id that falls back to unknown.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.fus.reporting.client.id.MachineIdGenerator
import com.jetbrains.toolbox.intellij.JavaPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import kotlin.uuid.Uuid

fun userIdOnMachine(): String = JavaPreferences.read("", "user_id_on_machine") ?: run {
    val newId = Uuid.random().toString()
    JavaPreferences.write("", "user_id_on_machine", newId)
    newId
}

fun machineId(): String = MachineIdGenerator.getAnonymizedMachineId("TB", "") ?: "unknown"

/**
 * A stored id is reused only when it passes the format check, and otherwise a new one is generated
 * and overwrites it.
 */
fun deviceId(): String =
    JavaPreferences.read("", "device_id")?.run { if (deviceIdIsValid(this)) this else null } ?: generateDeviceId()

private fun deviceIdIsValid(deviceId: String): Boolean =
    deviceId.matches(Regex("[0-9]{7}[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))

// Device id layout: ddMMyy date, one OS digit, then a random UUID
private fun generateDeviceId(): String {
    // Output that is not six digits falls back to 000000, so the id still has the seven leading
    // digits that deviceIdIsValid expects.
    val date = DateTimeFormatter.ofPattern("ddMMyy", Locale.US)
        .withDecimalStyle(DecimalStyle.STANDARD)
        .format(LocalDate.now())
        .let { if (it.matches(Regex("[0-9]{6}"))) it else "000000" }

    val os = when (Os.current) {
        Os.Windows -> 1
        Os.Mac -> 2
        Os.Linux -> 3
    }

    val id = "$date$os${Uuid.random()}"

    JavaPreferences.write("", "device_id", id)
    return id
}
