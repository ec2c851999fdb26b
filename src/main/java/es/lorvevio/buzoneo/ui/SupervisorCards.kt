package es.lorvevio.buzoneo.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto
import java.util.Locale

/** Counts of the live data and the day, with refresh and free-map buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ControlCenterContent(
    live: SupervisorLiveDto,
    workers: List<SupervisorWorkerDto>,
    state: MainUiState,
    onRefresh: () -> Unit,
    onOpenFreeMap: () -> Unit,
) {
    state.tenantName?.let { Text(it, color = Muted, fontSize = 13.sp) }
    FlowRow {
        MetricPill(workers.size.toString(), "repartidores", Ink)
        MetricPill(live.campaigns.size.toString(), "campañas", Blue)
        MetricPill(live.alerts.size.toString(), "alertas", if (live.alerts.isEmpty()) Green else Red)
        MetricPill(if (state.operationalDay?.status == "closed") "Cerrada" else "Abierta", "jornada", Ink)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onRefresh, enabled = !state.loading) {
            Text(if (state.loading) "Actualizando..." else "Actualizar")
        }
        OutlinedButton(onClick = onOpenFreeMap) { FreeMapButtonLabel() }
    }
}

/**
 * Meeting-point form. Coordinates are typed with a comma or a dot, or taken from a worker's last
 * device position; a blank or unparsable coordinate sends nothing and says so in [locationFeedback].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MeetingPointContent(
    context: Context,
    workers: List<SupervisorWorkerDto>,
    selectedWorkerIds: MutableState<Set<String>>,
    pointTitle: MutableState<String>,
    pointMessage: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    locationFeedback: MutableState<String>,
    onSendMeetingPoint: (Double, Double, String, String, List<String>) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { WorkerButtonsRow(workers, selectedWorkerIds)(this) }
    OutlinedTextField(
        value = pointTitle.value,
        onValueChange = { pointTitle.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Título") },
        singleLine = true,
    )
    OutlinedTextField(
        value = pointMessage.value,
        onValueChange = { pointMessage.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Mensaje") },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = latitude.value,
            onValueChange = { latitude.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Latitud") },
            singleLine = true,
        )
        OutlinedTextField(
            value = longitude.value,
            onValueChange = { longitude.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Longitud") },
            singleLine = true,
        )
    }
    workers.forEach { worker ->
        val device = worker.devices.firstOrNull { it.latitude != null && it.longitude != null } ?: return@forEach
        OutlinedButton(
            onClick = {
                latitude.value = String.format(Locale.US, "%.6f", device.latitude)
                longitude.value = String.format(Locale.US, "%.6f", device.longitude)
                locationFeedback.value = "Ubicación de ${worker.name} cargada"
            },
            modifier = Modifier.fillMaxWidth(),
        ) { LastLocationLabel(worker.name)(this) }
    }
    if (locationFeedback.value.isNotBlank()) Text(locationFeedback.value, color = Muted, fontSize = 13.sp)
    Button(
        onClick = {
            val lat = latitude.value.trim().replace(',', '.').toDoubleOrNull()
            val lng = longitude.value.trim().replace(',', '.').toDoubleOrNull()
            if (lat == null || lng == null) {
                locationFeedback.value = "Indica una latitud y una longitud válidas"
            } else {
                onSendMeetingPoint(lat, lng, pointTitle.value.trim(), pointMessage.value.trim(), selectedWorkerIds.value.toList())
                Toast.makeText(context, "Enviando punto de encuentro...", Toast.LENGTH_SHORT).show()
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Blue),
    ) { Text("Enviar punto de encuentro") }
}

/** State of today's operational day, with the button that closes or reopens it. */
@Composable
fun OperationalDayCard(state: MainUiState, onCloseDay: () -> Unit, onReopenDay: () -> Unit) {
    CardBlock("Jornada operativa") {
        val day = state.operationalDay
        if (day == null) {
            Text("Sin datos de la jornada", color = Muted)
            return@CardBlock
        }
        val closed = day.status == "closed"
        Text((if (closed) "Jornada cerrada" else "Jornada abierta") + (day.date?.let { " ($it)" } ?: ""), color = Ink)
        day.dailyCloseTime?.let { Text("Cierre diario a las $it", color = Muted, fontSize = 13.sp) }
        day.message?.let { Text(it, color = Muted, fontSize = 13.sp) }
        if (closed) {
            OutlinedButton(onClick = onReopenDay, modifier = Modifier.fillMaxWidth()) { Text("Reabrir jornada") }
        } else {
            Button(
                onClick = onCloseDay,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Red),
            ) { Text("Cerrar jornada") }
        }
    }
}

/**
 * Today's report for the whole day ("day", "") or for one campaign ("campaign", id), then the
 * archives with their expiry, each downloaded and shared by its button.
 */
@Composable
fun ReportDownloadsCard(
    archives: List<ReportArchiveDto>,
    downloadingReportId: String?,
    campaigns: List<CampaignMapCampaignDto>,
    onGenerateTodayReport: (String, String) -> Unit,
    onShareReport: (ReportArchiveDto) -> Unit,
) {
    CardBlock("Informes") {
        Button(onClick = { onGenerateTodayReport("day", "") }, modifier = Modifier.fillMaxWidth()) {
            Text("Generar informe de hoy")
        }
        campaigns.forEach { campaign ->
            OutlinedButton(onClick = { onGenerateTodayReport("campaign", campaign.id) }, modifier = Modifier.fillMaxWidth()) {
                Text("Informe de hoy: ${campaign.name}", maxLines = 1)
            }
        }
        if (archives.isEmpty()) Text("No hay informes generados", color = Muted)
        archives.forEach { report ->
            Text(report.title, color = Ink, fontWeight = FontWeight.SemiBold)
            val expiry = when {
                report.expiresToday -> "Caduca hoy"
                report.daysLeft != null -> "Caduca en ${report.daysLeft} días"
                else -> report.expiresAt?.let { "Caduca el $it" } ?: ""
            }
            Text(expiry + if (report.downloadedAt != null) " · Descargado" else "", color = Muted, fontSize = 13.sp)
            val downloading = downloadingReportId == report.id
            OutlinedButton(onClick = { onShareReport(report) }, enabled = !downloading) {
                Text(if (downloading) "Descargando..." else "Descargar y compartir")
            }
        }
    }
}

/** A worker's devices (battery, tracking, last seen) and the commands that can be sent to it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SupervisorWorkerCardContent(
    worker: SupervisorWorkerDto,
    live: SupervisorLiveDto,
    onSendCommand: (String, String, String?) -> Unit,
) {
    if (worker.devices.isEmpty()) Text("Sin dispositivo", color = Muted, fontSize = 13.sp)
    worker.devices.forEach { device ->
        Text(
            "Batería ${device.batteryLevel?.let { "$it%" } ?: "-"} · ${device.trackingStatus ?: "sin estado"} · " +
                "visto ${device.lastSeenAt ?: "nunca"}",
            color = Muted,
            fontSize = 13.sp,
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        WorkerCommandButtons(live, onSendCommand, worker).invoke(this)
    }
}

@Composable
fun FreeMapButtonLabel() {
    Text("Mapa libre")
}

@Composable
fun StartFreeLabel() {
    Text("Iniciar libre")
}

@Composable
fun FinishDistributionLabel() {
    Text("Finalizar reparto")
}

/** Label of the button that leaves the campaign without a client; marked while none is chosen. */
@Composable
fun SupervisorClientOutlinedLabel(campaignClientId: MutableState<String?>) {
    Text(if (campaignClientId.value == null) "✓ Sin cliente" else "Sin cliente")
}
