package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.Composer

// Holds everything the supervisor screen content needs and hands it over when it is composed.
class SupervisorScreenContentLambda(
    val state: MainUiState,
    val action1: Function0<*>,
    val fiveArgHandler: Function5<*, *, *, *, *, *>,
    val tripleHandler: Function3<*, *, *, *>,
    val sixArgHandler: Function6<*, *, *, *, *, *, *>,
    val handler1: Function1<*, *>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val pairHandler: Function2<*, *, *>,
    val handler2: Function1<*, *>,
    val handler3: Function1<*, *>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val action7: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {

    /**
     * Same order as the constructor, then composer and flags. The star-typed handlers and actions
     * give no compile-time check, so a swapped pair of same-arity callbacks compiles and fails
     * only at run time.
     */
    override fun invoke(composer: Composer, flags: Int): Any? =
        supervisorScreenContent(
            state, action1, fiveArgHandler, tripleHandler, sixArgHandler, handler1, action2, action3,
            pairHandler, handler2, handler3, action4, action5, action6, action7, changed, changed1,
            composer, flags,
        )
}
