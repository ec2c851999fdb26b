/*
 * Builds the supervisor's single scrolling list. SupervisorScreen keeps every form field as
 * remembered state and hands those states, the latest MainUiState and the action callbacks to a
 * list builder run on the LazyColumn's scope. supervisorListItems lays the cards out in a fixed
 * order. The screen owns no data of its own: what it shows comes from MainUiState, and every
 * change goes back out through the callbacks, so a new state from the caller recomposes the list.
 * Fields that two cards share, such as the coordinates or the support text, are the same
 * MutableState objects, so an edit in one card shows in the other.
 */
package es.lorvevio.buzoneo.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorAlertDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

/**
 * Supervisor screen: holds the form state of the meeting point, the campaign form and the support
 * text, and lists the control centre, maps, forms, workers, alerts, day, reports and support.
 */
@Composable
fun SupervisorScreen(
    state: MainUiState,
    onRefresh: () -> Unit,
    onSendMeetingPoint: (Double, Double, String, String, List<String>) -> Unit,
    onSendWorkerCommand: (String, String, String?) -> Unit,
    onCreateSupervisorCampaign: (String, String?, String?, String?, String?, List<String>) -> Unit,
    onLoadCampaignMap: (String) -> Unit,
    onShowFreeMap: () -> Unit,
    onCloseMap: () -> Unit,
    onGenerateReport: (String, String) -> Unit,
    onDownloadReport: (ReportArchiveDto) -> Unit,
    onReportPlatformIssue: (String) -> Unit,
    onClearPlatformError: () -> Unit,
    onCloseOperationalDay: () -> Unit,
    onReopenOperationalDay: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // These form fields use remember, not rememberSaveable, so they survive recomposition but
    // start blank again when the activity is recreated, for example on rotation.
    val supportIssueText = remember { mutableStateOf("") }
    // Worker ids ticked for the meeting point; being a Set, a worker can be picked only once.
    val pointWorkerIds = remember { mutableStateOf(emptySet<String>()) }
    val pointTitle = remember { mutableStateOf("") }
    val pointMessage = remember { mutableStateOf("") }
    // Coordinates are held as text, as typed or as filled by a map tap, and must become the Double
    // pair that onSendMeetingPoint takes before it is called.
    val latitude = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf("") }
    val locationFeedback = remember { mutableStateOf("") }
    val campaignName = remember { mutableStateOf("") }
    // Null means no client is chosen, matching the nullable client argument of
    // onCreateSupervisorCampaign.
    val campaignClientId = remember { mutableStateOf<String?>(null) }
    val campaignStartsAt = remember { mutableStateOf("") }
    val campaignEndsAt = remember { mutableStateOf("") }
    val campaignInstructions = remember { mutableStateOf("") }
    val campaignWorkerIds = remember { mutableStateOf(emptySet<String>()) }
    // Before the first refresh arrives the lists are empty.
    val live = state.supervisorLive ?: SupervisorLiveDto()
    // The list builder is a function value called with this LazyListScope; live.workers and live
    // are passed separately, as the worker list and the whole live snapshot.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        SupervisorListItemsLambda(
            state, live.workers, live, onRefresh, onLoadCampaignMap, onShowFreeMap, supportIssueText, onCloseMap,
            onCloseOperationalDay, onReopenOperationalDay, onLogout, onGenerateReport, onDownloadReport, context,
            pointWorkerIds, pointTitle, pointMessage, latitude, longitude, locationFeedback, onSendMeetingPoint,
            onCreateSupervisorCampaign, campaignName, campaignClientId, campaignStartsAt, campaignEndsAt,
            campaignInstructions, campaignWorkerIds, onReportPlatformIssue, onClearPlatformError, onSendWorkerCommand,
        )(this)
    }
}

/**
 * Adds the supervisor list's items to [scope], in screen order. The map shows while one is open
 * or loading; a tap on it fills the meeting-point [latitude] and [longitude].
 */
internal fun supervisorListItems(
    state: MainUiState,
    items: List<SupervisorWorkerDto>,
    supervisor: SupervisorLiveDto,
    onRefresh: () -> Unit,
    onLoadCampaignMap: (String) -> Unit,
    onShowFreeMap: () -> Unit,
    supportIssueText: MutableState<String>,
    onCloseMap: () -> Unit,
    onCloseOperationalDay: () -> Unit,
    onReopenOperationalDay: () -> Unit,
    onLogout: () -> Unit,
    onGenerateReport: (String, String) -> Unit,
    onDownloadReport: (ReportArchiveDto) -> Unit,
    context: Context,
    pointWorkerIds: MutableState<Set<String>>,
    pointTitle: MutableState<String>,
    pointMessage: MutableState<String>,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    locationFeedback: MutableState<String>,
    onSendMeetingPoint: (Double, Double, String, String, List<String>) -> Unit,
    onCreateCampaign: (String, String?, String?, String?, String?, List<String>) -> Unit,
    campaignName: MutableState<String>,
    campaignClientId: MutableState<String?>,
    campaignStartsAt: MutableState<String>,
    campaignEndsAt: MutableState<String>,
    campaignInstructions: MutableState<String>,
    campaignWorkerIds: MutableState<Set<String>>,
    onReportPlatformIssue: (String) -> Unit,
    onClearPlatformError: () -> Unit,
    onSendWorkerCommand: (String, String, String?) -> Unit,
    scope: LazyListScope,
) = with(scope) {
    // Each notice is added only when its text is non-null, so with neither set the list starts
    // with the control centre.
    state.error?.let { item { Notice(it, Red) } }
    state.lastSyncMessage?.let { item { with(GreenNoticeItem(it)) { invoke() } } }
    item { ControlCenterItem(supervisor, items, state, onRefresh, onShowFreeMap)(this) }
    item { LiveMapsCard(onShowFreeMap, supervisor, onLoadCampaignMap).invoke(this) }
    // The map item is added while map data is present or still loading, so a load shows the item
    // at once and clearing both removes it.
    if (state.mapData != null || state.mapLoading) {
        item { CampaignMapItem(state, onCloseMap, onShowFreeMap, onLoadCampaignMap, latitude, longitude).invoke(this) }
    }
    // This card and the map item above get the same latitude and longitude state objects, which is
    // how a map tap lands in this form.
    item {
        MeetingPointItem(
            context, items, pointWorkerIds, pointTitle, pointMessage, latitude, longitude, locationFeedback,
            onSendMeetingPoint,
        )(this)
    }
    item {
        CampaignCreationItem(
            onCreateCampaign, campaignName, state, campaignClientId, campaignStartsAt, campaignEndsAt,
            campaignInstructions, items, campaignWorkerIds,
        )(this)
    }
    // Keys get a prefix so a worker and an alert with the same id never share a key in this
    // LazyColumn; two workers with the same id would still clash, and Compose rejects duplicate
    // keys with an exception.
    items(
        items.size,
        key = SupervisorWorkerKeyLambda({ "worker-" + (it as SupervisorWorkerDto).id }, items),
        contentType = SupervisorWorkerContentTypeLambda(SupervisorItemsContentType, items),
    ) { SupervisorWorkerItemContent(items, supervisor, onSendWorkerCommand)(this, it) }
    // Alerts come from the same live snapshot as the workers, so both lists change together on
    // each refresh.
    val alerts = supervisor.alerts
    items(
        alerts.size,
        key = SupervisorAlertKeyLambda({ "alert-" + (it as SupervisorAlertDto).id }, alerts),
        contentType = SupervisorAlertContentTypeLambda(NULL_CONTENT_TYPE, alerts),
    ) { SupervisorAlertItemContent(alerts)(this, it) }
    item { OperationalDayItem(state, onCloseOperationalDay, onReopenOperationalDay)(this) }
    item { ReportDownloadsItem(state, supervisor, onGenerateReport, onDownloadReport)(this) }
    // The platform error card and the support card below take the same supportIssueText, so text
    // typed in one shows in the other.
    state.platformError?.let { error ->
        item {
            with(PlatformErrorItem(error, state, onReportPlatformIssue, onClearPlatformError, supportIssueText)) { invoke() }
        }
    }
    item { SupportReportItem(state, onReportPlatformIssue, supportIssueText)(this) }
    // Logout is always the last item of the list.
    item {
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().padding(16.dp)) { Text("Cerrar sesión") }
    }
}
