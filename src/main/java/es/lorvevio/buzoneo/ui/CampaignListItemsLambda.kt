package es.lorvevio.buzoneo.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.CampaignDto

// Holds everything the campaign list needs and adds its items to the lazy list.
class CampaignListItemsLambda(
    val state: MainUiState,
    val campaign: CampaignDto,
    val handler1: Function1<*, *>,
    val action1: Function0<*>,
    val mutableState1: MutableState<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val mutableState2: MutableState<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val handler2: Function1<*, *>,
    val handler3: Function1<*, *>,
    val handler4: Function1<*, *>,
    val handler5: Function1<*, *>,
    val mutableState3: MutableState<*>,
    val action7: Function0<*>,
    val action8: Function0<*>,
    val action9: Function0<*>,
    val context: Context,
    val launcher1: ManagedActivityResultLauncher<*, *>,
    val tripleHandler: Function3<*, *, *, *>,
    val mutableState4: MutableState<*>,
    val mutableState5: MutableState<*>,
    val mutableState6: MutableState<*>,
    val mutableState7: MutableState<*>,
    val mutableState8: MutableState<*>,
    val handler6: Function1<*, *>,
    val handler7: Function1<*, *>,
    val handler8: Function1<*, *>,
    val permissionState: DevicePermissionState,
    val launcher2: ManagedActivityResultLauncher<*, *>,
    val launcher3: ManagedActivityResultLauncher<*, *>,
    val action10: Function0<*>,
) : (LazyListScope) -> Any? {

    /**
     * The order must match the campaignListItems parameters exactly, with the scope last. Many
     * fields share a shape (MutableState<*>, Function0<*>, Function1<*, *>, three launchers), so a
     * swapped pair still compiles and silently wires the wrong state or callback to an item.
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
