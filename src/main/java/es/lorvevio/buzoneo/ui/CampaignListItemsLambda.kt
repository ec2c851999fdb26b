package es.lorvevio.buzoneo.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.CampaignDto

// Holds everything the campaign list needs and adds its items to the lazy list.
internal class CampaignListItemsLambda(
    val state: MainUiState,
    val campaign: CampaignDto?,
    val onStartCampaign: (String) -> Unit,
    val onStartFreeTracking: () -> Unit,
    val selectedTab: MutableState<String>,
    val onStopTracking: () -> Unit,
    val onRefresh: () -> Unit,
    val pendingInstructionCampaign: MutableState<CampaignDto?>,
    val onShowFreeMap: () -> Unit,
    val onCloseMap: () -> Unit,
    val openFreeMapVisible: () -> Unit,
    val onFinishCampaign: (String?) -> Unit,
    val onSelectCampaign: (String) -> Unit,
    val onShowCampaignMap: (String) -> Unit,
    val onReportPlatformIssue: (String) -> Unit,
    val supportIssueText: MutableState<String>,
    val onClearPlatformError: () -> Unit,
    val onAcknowledgeMeetingPoint: () -> Unit,
    val onPhotoRequiresTracking: () -> Unit,
    val context: Context,
    val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    val onTakePhoto: (Uri, String, Boolean) -> Unit,
    val selectedImage: MutableState<Uri?>,
    val reportNote: MutableState<String>,
    val reportIncident: MutableState<Boolean>,
    val quickCapture: MutableState<Boolean>,
    val cameraUri: MutableState<Uri?>,
    val onOutsideZoneSoundChange: (Boolean) -> Unit,
    val onMeetingPointSoundChange: (Boolean) -> Unit,
    val onAlertIntervalChange: (Int) -> Unit,
    val permissionState: DevicePermissionState,
    val basicPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val backgroundPermission: ManagedActivityResultLauncher<String, Boolean>,
    val onLogout: () -> Unit,
) : (LazyListScope) -> Any? {

    /**
     * The order must match the campaignListItems parameters exactly, with the scope last. Many
     * fields share a type (ten () -> Unit actions, several (String) -> Unit handlers and
     * MutableState<String> values), so a swapped pair of those still compiles and wires the wrong
     * state or callback to an item.
     * Whatever campaignListItems returns is handed back unchanged.
     */
    override fun invoke(scope: LazyListScope): Any? =
        campaignListItems(
            state, campaign, onStartCampaign, onStartFreeTracking, selectedTab, onStopTracking, onRefresh,
            pendingInstructionCampaign, onShowFreeMap, onCloseMap, openFreeMapVisible, onFinishCampaign,
            onSelectCampaign, onShowCampaignMap, onReportPlatformIssue, supportIssueText, onClearPlatformError,
            onAcknowledgeMeetingPoint, onPhotoRequiresTracking, context, takePicture, onTakePhoto, selectedImage,
            reportNote, reportIncident, quickCapture, cameraUri, onOutsideZoneSoundChange,
            onMeetingPointSoundChange, onAlertIntervalChange, permissionState, basicPermissions,
            backgroundPermission, onLogout, scope,
        )
}
