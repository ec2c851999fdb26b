/*
 * Stateless Compose cards for the worker's main screens: each takes UI state, DTOs or plain values
 * plus callbacks and draws inside a CardBlock with a Spanish title. No card keeps state of its
 * own. Every tap, toggle or keystroke leaves only through a lambda, so fields such as reportNote
 * or supportText change only when the caller passes the new value back in. Small private pieces
 * are shared between cards: the whole-row switch, the meeting point details, and the permission
 * lines and buttons. Status, progress and metrics are read straight from MainUiState and
 * CampaignDto, with fallbacks when data is absent.
 */
package es.lorvevio.buzoneo.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.data.remote.MapPhotoDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import kotlin.math.roundToInt

/** Tracking state with the free tracking, stop, free map and refresh buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActionCard(
    state: MainUiState,
    onStartFree: () -> Unit,
    onStopTracking: () -> Unit,
    openFreeMapVisible: () -> Unit,
    onRefreshCampaigns: () -> Unit,
) {
    // The status line checks trackingEnabled first, so activeCampaignId only matters while
    // tracking is on. Off gives "detenido", on with a null campaign gives free tracking, and on
    // with any id gives campaign tracking. The same flag picks exactly one of the stop or
    // free-start buttons; the free map and refresh buttons are always shown.
    CardBlock("Seguimiento") {
        Text(
            when {
                !state.trackingEnabled -> "Seguimiento detenido"
                state.activeCampaignId == null -> "Seguimiento libre activo"
                else -> "Seguimiento de campa\u00f1a activo"
            },
            color = if (state.trackingEnabled) Green else Muted,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.trackingEnabled) {
                Button(onClick = onStopTracking, colors = ButtonDefaults.buttonColors(containerColor = Red)) {
                    Text("Detener seguimiento")
                }
            } else {
                Button(onClick = onStartFree, colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                    Text("Seguimiento libre")
                }
            }
            OutlinedButton(onClick = openFreeMapVisible) { Text("Mapa libre") }
            OutlinedButton(onClick = onRefreshCampaigns) { Text("Actualizar campa\u00f1as") }
        }
    }
}

/** Greeting and the current campaign with its progress. */
@Composable
fun CampaignHero(state: MainUiState, campaign: CampaignDto?) {
    CardBlock("Hola, ${state.workerName}") {
        state.tenantName?.let { Text(it, color = Muted) }
        if (campaign == null) {
            Text("Sin campa\u00f1as asignadas", color = Muted)
        } else {
            Text(campaign.name, color = Ink, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            // progressPercent runs from 0 to 100 and is divided by 100 for the bar's 0 to 1 range.
            // For example, 42.6 gives a bar at 0.426 and the text "43 % completado".
            LinearProgressIndicator(
                progress = { (campaign.progressPercent / 100).toFloat() },
                modifier = Modifier.fillMaxWidth(),
                color = Green,
            )
            Text("${campaign.progressPercent.roundToInt()} % completado", color = Muted)
            // "En curso" appears only when tracking is on and the active campaign id equals this
            // campaign's id.
            if (state.trackingEnabled && state.activeCampaignId == campaign.id) Text("En curso", color = Green)
        }
    }
}

/** Entry to the campaign map and the free map while no map is open. */
@Composable
fun MapEntryCard(campaign: CampaignDto?, onOpenMap: () -> Unit, openFreeMapVisible: () -> Unit) {
    CardBlock("Mapa de reparto") {
        // With no campaign, the hint points to the free map and the campaign button below is
        // disabled, so onOpenMap cannot fire from this card without a campaign.
        Text(campaign?.let { "Zona y recorridos de ${it.name}" } ?: "Sin campa\u00f1a: abre el mapa libre.", color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onOpenMap, enabled = campaign != null) { Text("Abrir mapa de campa\u00f1a") }
            OutlinedButton(onClick = openFreeMapVisible) { Text("Mapa libre") }
        }
    }
}

/** Alert sounds and the outside-zone alert interval. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AlertSettingsCard(
    state: MainUiState,
    onToggleZoneAlertSound: (Boolean) -> Unit,
    onToggleMeetingPointSound: (Boolean) -> Unit,
    onChangeZoneAlertInterval: (Int) -> Unit,
) {
    // Each switch only reports the new value; what it shows changes once the caller updates the
    // flag in state. The interval choices arrive as a ready content lambda from
    // AlertSettingsCardIntervalOptions, built from the state and the change callback.
    CardBlock("Alertas") {
        LabeledSwitch("Sonido fuera de zona", state.outsideZoneSoundEnabled, onToggleZoneAlertSound)
        LabeledSwitch("Sonido del punto de encuentro", state.meetingPointSoundEnabled, onToggleMeetingPointSound)
        Text("Aviso fuera de zona cada", color = Muted)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = AlertSettingsCardIntervalOptions(state, onChangeZoneAlertInterval),
        )
    }
}

/** A label with a switch; the whole row toggles. */
@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The toggleable row takes the tap and the Switch gets a null onCheckedChange. That makes the
    // label and the switch one click target and one accessibility node with the Switch role. The
    // label's weight of 1 fills the free width and pushes the switch to the end.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Camera button, note, incident flag and send button of the photo report. */
@Composable
fun PhotoReportCard(
    trackingEnabled: Boolean,
    selectedImage: Uri?,
    reportNote: String,
    reportIncident: Boolean,
    reportMessage: String?,
    onTakePicture: () -> Unit,
    onReportNoteChange: (String) -> Unit,
    onReportIncidentChange: (Boolean) -> Unit,
    onSend: () -> Unit,
) {
    CardBlock("Foto de reparto") {
        // Without tracking only this hint appears; the camera button stays enabled either way.
        if (!trackingEnabled) Text("Las fotos se hacen con el seguimiento activo.", color = Muted)
        Button(onClick = onTakePicture) { Text("Hacer foto") }
        Text(if (selectedImage != null) "Foto lista para enviar" else "Sin foto", color = Muted)
        OutlinedTextField(
            value = reportNote,
            onValueChange = onReportNoteChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nota") },
        )
        LabeledSwitch("Es una incidencia", reportIncident, onReportIncidentChange)
        // Sending is enabled only once selectedImage is set; the note may be empty and the
        // incident flag false. A non-null reportMessage shows as a green notice.
        Button(onClick = onSend, enabled = selectedImage != null, modifier = Modifier.fillMaxWidth()) {
            Text("Enviar foto")
        }
        reportMessage?.let { Notice(it, Green) }
    }
}

/** The campaign's photos with a refresh button that reloads the map data. */
@Composable
fun PhotoEvidenceListCard(photos: List<MapPhotoDto>, loading: Boolean, onOpenMap: () -> Unit) {
    CardBlock("Fotos de la campa\u00f1a") {
        if (photos.isEmpty()) Text("A\u00fan no hay fotos.", color = Muted)
        // Each line joins takenAt and note with a middle dot and skips nulls, so a time and the
        // note "portal" give "time · portal". If both are null, the blank result falls back to
        // "Foto" followed by the id, or by nothing when the id is null.
        photos.forEach { photo ->
            Text(listOfNotNull(photo.takenAt, photo.note).joinToString(" \u00b7 ").ifBlank { "Foto ${photo.id.orEmpty()}" })
        }
        // The reload button is disabled while loading, so a second load cannot be started on top
        // of the first; its label comes from photoEvidenceListCardButtonLabel with the same flag.
        OutlinedButton(onClick = onOpenMap, enabled = !loading, content = photoEvidenceListCardButtonLabel(loading))
    }
}

/** Coverage, photos, incidents, distance and pending points of the campaign. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportSummaryCard(state: MainUiState, activeCampaign: CampaignDto?) {
    // Only the map data of the campaign named here counts; another campaign's map shows nothing.
    val mapData = state.mapData?.takeIf { it.campaign.id == activeCampaign?.id }
    val summary = mapData?.summary
    CardBlock("Resumen del reporte") {
        Text(activeCampaign?.name ?: "Sin campa\u00f1a", color = Muted)
        FlowRow {
            // Coverage falls back from the summary to the campaign's progressPercent and then to
            // 0. With no matching map data and a progress of 37.6, the pill reads "38 %". Photo
            // and incident counts are 0 without map data.
            MetricPill("${(summary?.coveredPercent ?: activeCampaign?.progressPercent ?: 0.0).roundToInt()} %", "cubierto", Green)
            MetricPill("${mapData?.photos?.size ?: 0}", "fotos", Blue)
            MetricPill("${mapData?.incidents?.size ?: 0}", "incidencias", Red)
            // The distance keeps one decimal in the default locale, so 2.46 reads 2.5 with that
            // locale's decimal mark. pendingSync comes from the state, not the map data, so it
            // counts even without a campaign.
            MetricPill("%.1f km".format(summary?.distanceKm ?: 0.0), "recorrido", Ink)
            MetricPill("${state.pendingSync}", "por enviar", Ink)
        }
    }
}

/** The meeting point the supervisor sent, or a line saying there is none. */
@Composable
fun MeetingPointScreen(meetingPoint: MeetingPointDto?, onOpenMap: () -> Unit, onAcknowledge: () -> Unit) {
    CardBlock("Punto de encuentro") {
        // A null point gives only this line and no buttons.
        if (meetingPoint == null) {
            Text("No hay punto de encuentro.", color = Muted)
        } else {
            MeetingPointDetails(meetingPoint, onOpenMap, onAcknowledge)
        }
    }
}

/** The current meeting point, shown above the campaign. */
@Composable
fun MeetingPointActiveCard(point: MeetingPointDto, openFreeMapVisible: () -> Unit, onAcknowledgeMeetingPoint: () -> Unit) {
    // Here the map button runs openFreeMapVisible, while MeetingPointScreen passes its own
    // onOpenMap.
    CardBlock("Punto de encuentro activo") {
        MeetingPointDetails(point, openFreeMapVisible, onAcknowledgeMeetingPoint)
    }
}

/**
 * Body shared by both meeting point cards, drawn straight into the caller's CardBlock. Coordinates
 * print with five decimals in the default locale, so 40.4151234 becomes 40.41512. Once
 * acknowledged is true, a green "Recibido" replaces the confirm button, so onAcknowledge can be
 * pressed only while the point is unacknowledged.
 */
@Composable
private fun MeetingPointDetails(point: MeetingPointDto, onOpenMap: () -> Unit, onAcknowledge: () -> Unit) {
    Text(point.title, color = Ink, fontWeight = FontWeight.Bold)
    point.message?.let { Text(it) }
    Text("%.5f, %.5f".format(point.latitude, point.longitude), color = Muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (point.acknowledged) {
            Text("Recibido", color = Green)
        } else {
            Button(onClick = onAcknowledge, colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                Text("Confirmar recibido")
            }
        }
        OutlinedButton(onClick = onOpenMap) { Text("Ir al mapa") }
    }
}

/** A platform error with an optional comment to send with its report. */
@Composable
fun PlatformErrorCard(
    error: String,
    supportText: String,
    registered: String?,
    onSupportTextChange: (String) -> Unit,
    onReport: () -> Unit,
    onDismiss: () -> Unit,
) {
    CardBlock("Error de la plataforma") {
        Text(error, color = Red)
        OutlinedTextField(
            value = supportText,
            onValueChange = onSupportTextChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Comentario (opcional)") },
        )
        // registered shows in green only when not null. Reporting stays enabled even with an empty
        // comment.
        registered?.let { Text(it, color = Green) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onReport, colors = ButtonDefaults.buttonColors(containerColor = Red)) { Text("Reportar error") }
            TextButton(onClick = onDismiss) { Text("Descartar") }
        }
    }
}

/** Free-text support report. */
@Composable
fun SupportReportCard(
    supportIssueText: String,
    supportReportMessage: String?,
    onSupportIssueChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    CardBlock("Avisos y soporte") {
        // The send button is never disabled, so onSend also runs with blank text.
        OutlinedTextField(
            value = supportIssueText,
            onValueChange = onSupportIssueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Describe el problema") },
            minLines = 2,
        )
        Button(onClick = onSend, modifier = Modifier.fillMaxWidth()) { Text("Enviar reporte") }
        supportReportMessage?.let { Notice(it, Green) }
    }
}

/** Which system permissions are granted, with the buttons that request the missing ones. */
@Composable
internal fun PermissionsScreen(
    state: DevicePermissionState,
    onRequestSystemPermissions: () -> Unit,
    onRequestBackgroundLocation: () -> Unit,
    onRequestBatteryOptimization: () -> Unit,
    onRequestNotifications: () -> Unit,
) {
    // Each flag gives a green "activo" or a red "pendiente". The request buttons show whatever is
    // already granted.
    CardBlock("Permisos del dispositivo") {
        PermissionLine("Ubicaci\u00f3n", state.foregroundLocation)
        PermissionLine("Ubicaci\u00f3n en segundo plano", state.backgroundLocation)
        PermissionLine("C\u00e1mara", state.camera)
        PermissionLine("Notificaciones", state.notifications)
        PermissionLine("Sin optimizaci\u00f3n de bater\u00eda", state.batteryExemption)
        PermissionButtons(onRequestSystemPermissions, onRequestBackgroundLocation, onRequestBatteryOptimization, onRequestNotifications)
    }
}

/** The worker's account, the device metrics, the permission requests and log out. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DeviceAccountScreen(
    state: MainUiState,
    campaign: CampaignDto?,
    permissionState: DevicePermissionState,
    onRequestSystemPermissions: () -> Unit,
    onRequestBackgroundLocation: () -> Unit,
    onRequestBatteryOptimization: () -> Unit,
    onRequestNotifications: () -> Unit,
    onLogout: () -> Unit,
) {
    CardBlock("Dispositivo y cuenta") {
        Text(state.workerName, color = Ink, fontWeight = FontWeight.Bold)
        state.tenantName?.let { Text(it, color = Muted) }
        Text("Campa\u00f1a: ${campaign?.name ?: "ninguna"}", color = Muted)
        // The metrics row comes from deviceAccountMetricsContent applied to the state. Both the
        // summary text and its colour follow allSystemPermissionsActive.
        FlowRow(content = deviceAccountMetricsContent(state))
        Text(
            if (permissionState.allSystemPermissionsActive) "Todos los permisos activos" else "Faltan permisos del sistema",
            color = if (permissionState.allSystemPermissionsActive) Green else Red,
        )
        PermissionButtons(onRequestSystemPermissions, onRequestBackgroundLocation, onRequestBatteryOptimization, onRequestNotifications)
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Red),
        ) { Text("Cerrar sesi\u00f3n") }
    }
}

/**
 * Prints the label and the state, coloured by the flag; for example, "Cámara: pendiente" in red.
 */
@Composable
private fun PermissionLine(label: String, granted: Boolean) {
    Text("$label: ${if (granted) "activo" else "pendiente"}", color = if (granted) Green else Red)
}

/**
 * The four request buttons used by both PermissionsScreen and DeviceAccountScreen. The FlowRow
 * wraps them to new lines when the width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PermissionButtons(
    onRequestSystemPermissions: () -> Unit,
    onRequestBackgroundLocation: () -> Unit,
    onRequestBatteryOptimization: () -> Unit,
    onRequestNotifications: () -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onRequestSystemPermissions) { Text("Conceder permisos") }
        OutlinedButton(onClick = onRequestBackgroundLocation) { Text("Permitir en segundo plano") }
        OutlinedButton(onClick = onRequestBatteryOptimization) { Text("Quitar optimizaci\u00f3n de bater\u00eda") }
        OutlinedButton(onClick = onRequestNotifications) { Text("Ajustes de notificaciones") }
    }
}
