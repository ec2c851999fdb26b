package es.lorvevio.buzoneo.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

// Holds everything the supervisor list needs and adds its items to the lazy list.
class SupervisorListItemsLambda(
    val state: MainUiState,
    val items: List<*>,
    val supervisor: SupervisorLiveDto,
    val action1: Function0<*>,
    val handler1: Function1<*, *>,
    val action2: Function0<*>,
    val mutableState1: MutableState<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val pairHandler: Function2<*, *, *>,
    val handler2: Function1<*, *>,
    val context: Context,
    val mutableState2: MutableState<*>,
    val mutableState3: MutableState<*>,
    val mutableState4: MutableState<*>,
    val mutableState5: MutableState<*>,
    val mutableState6: MutableState<*>,
    val mutableState7: MutableState<*>,
    val fiveArgHandler: Function5<*, *, *, *, *, *>,
    val sixArgHandler: Function6<*, *, *, *, *, *, *>,
    val mutableState8: MutableState<*>,
    val mutableState9: MutableState<*>,
    val mutableState10: MutableState<*>,
    val mutableState11: MutableState<*>,
    val mutableState12: MutableState<*>,
    val mutableState13: MutableState<*>,
    val handler3: Function1<*, *>,
    val action7: Function0<*>,
    val tripleHandler: Function3<*, *, *, *>,
) : (LazyListScope) -> Any? {

    /**
     * Argument order must follow the supervisorListItems parameters exactly, with the scope
     * appended last. Thirteen MutableState<*> fields and seven actions sit in one run, so moving
     * or reordering any of them still compiles and silently binds the wrong state or callback. The
     * result is returned untouched.
     */
    override fun invoke(scope: LazyListScope): Any? =
        supervisorListItems(
            state, items, supervisor, action1, handler1, action2, mutableState1, action3, action4, action5,
            action6, pairHandler, handler2, context, mutableState2, mutableState3, mutableState4, mutableState5,
            mutableState6, mutableState7, fiveArgHandler, sixArgHandler, mutableState8, mutableState9,
            mutableState10, mutableState11, mutableState12, mutableState13, handler3, action7, tripleHandler, scope,
        )
}
