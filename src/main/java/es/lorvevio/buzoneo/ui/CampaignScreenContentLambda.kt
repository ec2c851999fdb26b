package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.Composer

// Holds everything the campaign screen content needs and hands it over when it is composed.
class CampaignScreenContentLambda(
    val state: MainUiState,
    val handler1: Function1<*, *>,
    val action1: Function0<*>,
    val handler2: Function1<*, *>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val handler3: Function1<*, *>,
    val handler4: Function1<*, *>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val tripleHandler: Function3<*, *, *, *>,
    val action7: Function0<*>,
    val action8: Function0<*>,
    val handler5: Function1<*, *>,
    val handler6: Function1<*, *>,
    val handler7: Function1<*, *>,
    val handler8: Function1<*, *>,
    val action9: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {

    /**
     * Arguments go out in constructor order, with changed and changed1 ahead of the composer and
     * flags. Every function field is star-typed, so swapping two handlers or two actions still
     * compiles and only misbehaves at run time.
     */
    override fun invoke(composer: Composer, flags: Int): Any? =
        campaignScreenContent(
            state, handler1, action1, handler2, action2, action3, handler3, handler4, action4, action5,
            action6, tripleHandler, action7, action8, handler5, handler6, handler7, handler8, action9,
            changed, changed1, composer, flags,
        )
}
