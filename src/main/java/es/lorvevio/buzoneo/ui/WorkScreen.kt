/*
 * Builds the worker's tabbed screen. WorkScreen keeps the tab, photo form, pending-instructions
 * and support state, registers the camera and permission launchers and reads the device
 * permissions, then hands all of it with MainUiState and the callbacks to a list builder;
 * campaignListItems decides which items each tab shows. Permission flags are read again whenever a
 * counter changes, and the launchers and each resume bump that counter. A campaign placed in
 * pendingInstructionCampaign opens InstructionsDialog, and only its confirm button then calls
 * onStartCampaign.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import es.lorvevio.buzoneo.data.remote.CampaignDto
import es.lorvevio.buzoneo.tracking.TrackingPermissionGuard

/**
 * Worker screen: holds the tab, photo, instructions and support state and the camera and
 * permission launchers, and lists the items of the selected tab through [campaignListItems].
 */
@Composable
fun WorkScreen(
    state: MainUiState,
    onStartCampaign: (String) -> Unit,
    onStartFreeTracking: () -> Unit,
    onFinishCampaign: (String?) -> Unit,
    onStopTracking: () -> Unit,
    onRefresh: () -> Unit,
    onSelectCampaign: (String) -> Unit,
    onShowCampaignMap: (String) -> Unit,
    onShowFreeMap: () -> Unit,
    onCloseMap: () -> Unit,
    onLogout: () -> Unit,
    onTakePhoto: (Uri, String, Boolean) -> Unit,
    onPhotoRequiresTracking: () -> Unit,
    onAcknowledgeMeetingPoint: () -> Unit,
    onOutsideZoneSoundChange: (Boolean) -> Unit,
    onMeetingPointSoundChange: (Boolean) -> Unit,
    onAlertIntervalChange: (Int) -> Unit,
    onReportPlatformIssue: (String) -> Unit,
    onClearPlatformError: () -> Unit,
) {
    val context = LocalContext.current
    // The tab is chosen by its label text; campaignListItems matches the exact strings, and any
    // value other than Mapa, Fotos or Reporte shows the campaign tab.
    val selectedTab = remember { mutableStateOf("Campa\u00f1a") }
    val selectedImage = remember { mutableStateOf<Uri?>(null) }
    val reportNote = remember { mutableStateOf("") }
    val reportIncident = remember { mutableStateOf(false) }
    val quickCapture = remember { mutableStateOf(false) }
    // The Uri the camera is writing into; it must be set before takePicture is launched, since the
    // result callback reads it back.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val pendingInstructionCampaign = remember { mutableStateOf<CampaignDto?>(null) }
    val supportIssueText = remember { mutableStateOf("") }
    // Bumped by each permission result and on each resume (back from the settings screens) so that
    // the permission flags are read again.
    val permissionChecks = remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { permissionChecks.intValue++ }
    // Only a successful capture replaces the selected image; a cancelled one keeps the previous
    // photo.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) selectedImage.value = cameraUri.value
    }
    // Both permission launchers ignore their result and only bump the counter, since
    // devicePermissionState reads every flag again anyway.
    val basicPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionChecks.intValue++
    }
    val backgroundPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionChecks.intValue++
    }
    // Keyed on the counter, so the flags are read once per counter value: after a grant the
    // counter goes from 0 to 1 and the state is rebuilt, rather than on every recomposition.
    val permissionState = remember(permissionChecks.intValue) { devicePermissionState(context) }
    // Switches to the map tab before asking for the free map, so the map item is on screen when it
    // arrives.
    val openFreeMapVisible = {
        selectedTab.value = "Mapa"
        onShowFreeMap()
    }
    // The selected or active campaign, else the first one.
    val campaign = state.campaigns.firstOrNull { it.id == (state.selectedCampaignId ?: state.activeCampaignId) }
        ?: state.campaigns.firstOrNull()
    // For the campaign above, with selectedCampaignId null and activeCampaignId c2 it is c2; with
    // neither set or no match it is the first campaign; with no campaigns it is null, and every
    // item receives that null.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        CampaignListItemsLambda(
            state, campaign, onStartCampaign, onStartFreeTracking, selectedTab, onStopTracking, onRefresh,
            pendingInstructionCampaign, onShowFreeMap, onCloseMap, openFreeMapVisible, onFinishCampaign,
            onSelectCampaign, onShowCampaignMap, onReportPlatformIssue, supportIssueText, onClearPlatformError,
            onAcknowledgeMeetingPoint, onPhotoRequiresTracking, context, takePicture, onTakePhoto, selectedImage,
            reportNote, reportIncident, quickCapture, cameraUri, onOutsideZoneSoundChange,
            onMeetingPointSoundChange, onAlertIntervalChange, permissionState, basicPermissions,
            backgroundPermission, onLogout,
        )(this)
    }
    // The dialog sits outside the LazyColumn, so it stays up however the list scrolls; confirm
    // clears the pending campaign before starting it, while dismiss only clears it.
    pendingInstructionCampaign.value?.let { pending ->
        InstructionsDialog(
            campaign = pending,
            onConfirm = {
                pendingInstructionCampaign.value = null
                onStartCampaign(pending.id)
            },
            onDismiss = { pendingInstructionCampaign.value = null },
        )
    }
}

/** Reads the location, camera and notification grants and the battery exemption. */
private fun devicePermissionState(context: Context): DevicePermissionState = DevicePermissionState(
    foregroundLocation = TrackingPermissionGuard.hasForegroundLocation(context),
    backgroundLocation = TrackingPermissionGuard.hasBackgroundLocation(context),
    camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
    notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
    batteryExemption = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .isIgnoringBatteryOptimizations(context.packageName),
)

/**
 * Shows the campaign's worker instructions; confirming is possible only once they are scrolled
 * to the end.
 */
@Composable
private fun InstructionsDialog(campaign: CampaignDto, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    // When the text fits, maxValue is 0 and the button is enabled at once; longer text enables it
    // only once the scroll reaches the very end.
    val canConfirm = scroll.value == scroll.maxValue
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Instrucciones: ${campaign.name}") },
        text = {
            Column(Modifier.heightIn(max = 240.dp).verticalScroll(scroll)) {
                // Null instructions show as empty text, which fits without scrolling and so never
                // holds the button back.
                Text(campaign.workerInstructions.orEmpty())
            }
        },
        confirmButton = { Button(onClick = onConfirm, enabled = canConfirm, content = instructionsDialogButtonLabel(canConfirm)) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/**
 * Adds the worker list's items to [scope]: the error and sync notices and a platform error on
 * every tab, then the tabs and the selected tab's items (the photo and support cards show their
 * own messages).
 * "Campaña" holds the active meeting point, missing permissions, hero, actions and the campaign
 * list; "Mapa" the map and the meeting point; "Fotos" the photo report and evidence; "Reporte"
 * the summary, support, alert settings and the device account.
 */
internal fun campaignListItems(
    state: MainUiState,
    campaign: CampaignDto?,
    onStartCampaign: (String) -> Unit,
    onStartFreeTracking: () -> Unit,
    selectedTab: MutableState<String>,
    onStopTracking: () -> Unit,
    onRefresh: () -> Unit,
    pendingInstructionCampaign: MutableState<CampaignDto?>,
    onShowFreeMap: () -> Unit,
    onCloseMap: () -> Unit,
    openFreeMapVisible: () -> Unit,
    onFinishCampaign: (String?) -> Unit,
    onSelectCampaign: (String) -> Unit,
    onShowCampaignMap: (String) -> Unit,
    onReportPlatformIssue: (String) -> Unit,
    supportIssueText: MutableState<String>,
    onClearPlatformError: () -> Unit,
    onAcknowledgeMeetingPoint: () -> Unit,
    onPhotoRequiresTracking: () -> Unit,
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    onTakePhoto: (Uri, String, Boolean) -> Unit,
    selectedImage: MutableState<Uri?>,
    reportNote: MutableState<String>,
    reportIncident: MutableState<Boolean>,
    quickCapture: MutableState<Boolean>,
    cameraUri: MutableState<Uri?>,
    onOutsideZoneSoundChange: (Boolean) -> Unit,
    onMeetingPointSoundChange: (Boolean) -> Unit,
    onAlertIntervalChange: (Int) -> Unit,
    permissionState: DevicePermissionState,
    basicPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    backgroundPermission: ManagedActivityResultLauncher<String, Boolean>,
    onLogout: () -> Unit,
    scope: LazyListScope,
) = with(scope) {
    // These three come before the tab row on every tab, so an error is seen whichever tab is open.
    state.error?.let { item { with(NoticeItem(it)) { invoke() } } }
    state.lastSyncMessage?.let { item { with(BlueNoticeItem(it)) { invoke() } } }
    state.platformError?.let { error ->
        item { with(PlatformErrorItem(error, state, onReportPlatformIssue, onClearPlatformError, supportIssueText)) { invoke() } }
    }
    item { with(AppTabsItem(selectedTab)) { invoke() } }
    // Each branch adds only its own tab's items, so switching tabs replaces everything below the
    // tab row.
    when (selectedTab.value) {
        "Mapa" -> {
            item { WorkCampaignMapItem(state, onCloseMap, onShowFreeMap, onShowCampaignMap, campaign, openFreeMapVisible)(this) }
            item { with(WorkerMeetingPointItem(state, openFreeMapVisible, onAcknowledgeMeetingPoint)) { invoke() } }
        }
        "Fotos" -> {
            item {
                // The photo form gets the camera and form states that WorkScreen holds, so a taken
                // photo and its note survive switching tabs while the screen stays composed.
                with(PhotoReportItem(
                    state, onPhotoRequiresTracking, context, takePicture, onTakePhoto, selectedImage, reportNote,
                    reportIncident, quickCapture, cameraUri,
                )) { invoke() }
            }
            item { with(PhotoEvidenceItem(state, campaign, onShowCampaignMap, openFreeMapVisible)) { invoke() } }
        }
        "Reporte" -> {
            item {
                // The summary's numbers come from its campaign's map data: load it when another is loaded.
                LaunchedEffect(campaign?.id) {
                    // Runs when the chosen campaign changes and each time this lazy item enters
                    // composition again; the id check avoids a reload, e.g. campaign c1 with map
                    // data for c1 does nothing, while map data for c2, or none, calls
                    // onShowCampaignMap with c1.
                    campaign?.id?.takeIf { it != state.mapData?.campaign?.id }?.let(onShowCampaignMap)
                }
                with(ReportSummaryItem(state, campaign)) { invoke() }
            }
            // Shares supportIssueText with the platform error card shown above the tabs.
            item { with(WorkerSupportReportItem(state, onReportPlatformIssue, supportIssueText)) { invoke() } }
            item {
                with(AlertSettingsItem(state, onOutsideZoneSoundChange, onMeetingPointSoundChange, onAlertIntervalChange)) { invoke() }
            }
            item {
                with(DeviceAccountScreenItem(
                    state, campaign, permissionState, basicPermissions, context, backgroundPermission, onLogout,
                )) { invoke() }
            }
        }
        else -> {
            // The active meeting point heads the campaign tab whenever one exists.
            state.meetingPoint?.let { point ->
                item { with(ActiveMeetingPointItem(point, openFreeMapVisible, onAcknowledgeMeetingPoint)) { invoke() } }
            }
            // The permissions card appears only while some system permission is still missing.
            if (!permissionState.allSystemPermissionsActive) {
                item { with(PermissionsScreenItem(permissionState, basicPermissions, context, backgroundPermission)) { invoke() } }
            }
            item { WorkCampaignHeroItem(state, campaign)(this) }
            item { WorkActionCardItem(state, onStartFreeTracking, onStopTracking, openFreeMapVisible, onRefresh)(this) }
            // The start and map buttons go through these handlers, built with the
            // pending-instructions state and the tab state, rather than calling onStartCampaign or
            // onShowCampaignMap directly.
            val onCampaignSelected = CampaignSelectedHandler(onStartCampaign, pendingInstructionCampaign)
            val openCampaignMap = OpenCampaignMapHandler(onShowCampaignMap, selectedTab)
            // A tap on a campaign selects it; its buttons start or finish it and open its map.
            items(state.campaigns, key = { it.id }) { entry ->
                Card(
                    onClick = { onSelectCampaign(entry.id) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(entry.name, color = Ink, fontWeight = FontWeight.Bold)
                        // Joins only the parts present: with a client, its name, a middle dot and
                        // the status; without a client, the status alone.
                        Text(listOfNotNull(entry.client?.name, entry.status).joinToString(" \u00b7 "), color = Muted)
                        LinearProgressIndicator(
                            progress = { (entry.progressPercent / 100).toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                            color = Green,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Finalizar is offered only for the active campaign while tracking is
                            // on; every other card, and the active one once tracking stops, offers
                            // Iniciar.
                            if (state.trackingEnabled && state.activeCampaignId == entry.id) {
                                Button(onClick = { onFinishCampaign(entry.id) }) { Text("Finalizar") }
                            } else {
                                Button(onClick = { onCampaignSelected(entry) }) { Text("Iniciar") }
                            }
                            // The button handles its own click, so opening the map does not also
                            // fire the card's select action.
                            OutlinedButton(onClick = { openCampaignMap(entry.id) }) { Text("Ver mapa") }
                        }
                    }
                }
            }
        }
    }
}
