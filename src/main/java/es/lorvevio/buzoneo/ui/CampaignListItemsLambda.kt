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
    val handler1: (String) -> Unit,
    val action1: () -> Unit,
    val mutableState1: MutableState<String>,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val mutableState2: MutableState<CampaignDto?>,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val handler2: (String?) -> Unit,
    val handler3: (String) -> Unit,
    val handler4: (String) -> Unit,
    val handler5: (String) -> Unit,
    val mutableState3: MutableState<String>,
    val action7: () -> Unit,
    val action8: () -> Unit,
    val action9: () -> Unit,
    val context: Context,
    val launcher1: ManagedActivityResultLauncher<Uri, Boolean>,
    val tripleHandler: (Uri, String, Boolean) -> Unit,
    val mutableState4: MutableState<Uri?>,
    val mutableState5: MutableState<String>,
    val mutableState6: MutableState<Boolean>,
    val mutableState7: MutableState<Boolean>,
    val mutableState8: MutableState<Uri?>,
    val handler6: (Boolean) -> Unit,
    val handler7: (Boolean) -> Unit,
    val handler8: (Int) -> Unit,
    val permissionState: DevicePermissionState,
    val launcher2: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val launcher3: ManagedActivityResultLauncher<String, Boolean>,
    val action10: () -> Unit,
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
            state, campaign, handler1, action1, mutableState1, action2, action3, mutableState2, action4, action5,
            action6, handler2, handler3, handler4, handler5, mutableState3, action7, action8, action9, context,
            launcher1, tripleHandler, mutableState4, mutableState5, mutableState6, mutableState7, mutableState8,
            handler6, handler7, handler8, permissionState, launcher2, launcher3, action10, scope,
        )
}
