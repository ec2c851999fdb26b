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
    val action1: () -> Unit,
    val handler1: (String) -> Unit,
    val action2: () -> Unit,
    val mutableState1: MutableState<String>,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val pairHandler: (String, String) -> Unit,
    val handler2: (ReportArchiveDto) -> Unit,
    val context: Context,
    val mutableState2: MutableState<Set<String>>,
    val mutableState3: MutableState<String>,
    val mutableState4: MutableState<String>,
    val mutableState5: MutableState<String>,
    val mutableState6: MutableState<String>,
    val mutableState7: MutableState<String>,
    val fiveArgHandler: (Double, Double, String, String, List<String>) -> Unit,
    val sixArgHandler: (String, String?, String?, String?, String?, List<String>) -> Unit,
    val mutableState8: MutableState<String>,
    val mutableState9: MutableState<String?>,
    val mutableState10: MutableState<String>,
    val mutableState11: MutableState<String>,
    val mutableState12: MutableState<String>,
    val mutableState13: MutableState<Set<String>>,
    val handler3: (String) -> Unit,
    val action7: () -> Unit,
    val tripleHandler: (String, String, String?) -> Unit,
) : (LazyListScope) -> Any? {

    /**
     * Argument order must follow the supervisorListItems parameters exactly, with the scope
     * appended last. The fields carry the types passed in, but the seven actions and the String
     * states share their types, so reordering those still compiles and silently binds the wrong
     * state or callback. The result is returned untouched.
     */
    override fun invoke(scope: LazyListScope): Any? =
        supervisorListItems(
            state, items, supervisor, action1, handler1, action2, mutableState1, action3, action4, action5,
            action6, pairHandler, handler2, context, mutableState2, mutableState3, mutableState4, mutableState5,
            mutableState6, mutableState7, fiveArgHandler, sixArgHandler, mutableState8, mutableState9,
            mutableState10, mutableState11, mutableState12, mutableState13, handler3, action7, tripleHandler, scope,
        )
}
