package es.lorvevio.buzoneo.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

// Holds everything the supervisor list needs and adds its items to the lazy list.
class SupervisorListItemsLambda(
    val state: MainUiState,
    val items: List<SupervisorWorkerDto>,
    val supervisor: SupervisorLiveDto,
    val onRefresh: () -> Unit,
    val onLoadCampaignMap: (String) -> Unit,
    val onShowFreeMap: () -> Unit,
    val supportIssueText: MutableState<String>,
    val onCloseMap: () -> Unit,
    val onCloseOperationalDay: () -> Unit,
    val onReopenOperationalDay: () -> Unit,
    val onLogout: () -> Unit,
    val onGenerateReport: (String, String) -> Unit,
    val onDownloadReport: (ReportArchiveDto) -> Unit,
    val context: Context,
    val pointWorkerIds: MutableState<Set<String>>,
    val pointTitle: MutableState<String>,
    val pointMessage: MutableState<String>,
    val latitude: MutableState<String>,
    val longitude: MutableState<String>,
    val locationFeedback: MutableState<String>,
    val onSendMeetingPoint: (Double, Double, String, String, List<String>) -> Unit,
    val onCreateCampaign: (String, String?, String?, String?, String?, List<String>) -> Unit,
    val campaignName: MutableState<String>,
    val campaignClientId: MutableState<String?>,
    val campaignStartsAt: MutableState<String>,
    val campaignEndsAt: MutableState<String>,
    val campaignInstructions: MutableState<String>,
    val campaignWorkerIds: MutableState<Set<String>>,
    val onReportPlatformIssue: (String) -> Unit,
    val onClearPlatformError: () -> Unit,
    val onSendWorkerCommand: (String, String, String?) -> Unit,
) : (LazyListScope) -> Any? {

    /**
     * Argument order must follow the supervisorListItems parameters exactly, with the scope
     * appended last. The fields carry the types passed in, but the seven actions and the String
     * states share their types, so reordering those still compiles and silently binds the wrong
     * state or callback. The result is returned untouched.
     */
    override fun invoke(scope: LazyListScope): Any? =
        supervisorListItems(
            state, items, supervisor, onRefresh, onLoadCampaignMap, onShowFreeMap, supportIssueText, onCloseMap,
            onCloseOperationalDay, onReopenOperationalDay, onLogout, onGenerateReport, onDownloadReport, context,
            pointWorkerIds, pointTitle, pointMessage, latitude, longitude, locationFeedback, onSendMeetingPoint,
            onCreateCampaign, campaignName, campaignClientId, campaignStartsAt, campaignEndsAt,
            campaignInstructions, campaignWorkerIds, onReportPlatformIssue, onClearPlatformError,
            onSendWorkerCommand, scope,
        )
}
