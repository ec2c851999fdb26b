/*
 * Shared helpers for the activity tests. FreshAppRule resets process-wide caches and BackendStub
 * before each activity launch, and otherDevice makes extra repositories that act as other phones.
 * The MainActivityRule extensions scroll to nodes, click them and return the shown map.
 */
package es.lorvevio.buzoneo.ui

import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.security.TokenStore
import es.lorvevio.buzoneo.repository.BuzoneoRepository
import org.junit.rules.ExternalResource
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import stubs.backend.BackendStub

typealias MainActivityRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Robolectric makes a new Application for each test, but two static caches keep the first one's:
 * the default view-model factory (so MainViewModel would run on an old session) and FileProvider
 * (the old cache folder as its root). Both are dropped, and the backend stand-in starts afresh,
 * before the activity starts.
 */
class FreshAppRule : ExternalResource() {
    override fun before() {
        // The private static singleton is set to null by reflection, so the next factory lookup
        // builds one on the current Application; if the field were renamed, getDeclaredField would
        // throw and every test using this rule would fail.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        BackendStub.start()
        BackendStub.reset()
    }
}

/** A repository on preferences of its own, as on another phone. */
fun otherDevice(name: String): BuzoneoRepository {
    val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
    val phone = object : ContextWrapper(app) {
        // Every preferences file gets the device name as a prefix, so this repository's token and
        // settings never mix with the app's own or with another device's.
        override fun getSharedPreferences(file: String, mode: Int) = app.getSharedPreferences("$name-$file", mode)
    }
    val store = TokenStore(phone)
    // The API client is built over the same TokenStore that the repository uses.
    return BuzoneoRepository(phone, ApiClient.create(store), Ig1Database.get(phone), store)
}

/** Waits until the list can be scrolled to a node that matches. */
fun MainActivityRule.show(node: SemanticsMatcher) = waitUntil(5_000) {
    // performScrollToNode throws until the node exists in the list, so runCatching turns each
    // failure into another poll; only the first scrollable node is searched.
    runCatching { onAllNodes(hasScrollAction()).onFirst().performScrollToNode(node) }.isSuccess
}

fun MainActivityRule.show(text: String, substring: Boolean = false) = show(hasText(text, substring))

/** Scrolls to the first button that matches and clicks it (by its action, wherever it lies). */
fun MainActivityRule.click(button: SemanticsMatcher) {
    show(button and hasClickAction())
    // The matcher repeats hasClickAction so that a plain text node with the same label is never
    // picked.
    onAllNodes(button and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

fun MainActivityRule.click(text: String) = click(hasText(text))

/** The map the stand-in draws on, once the map card shows one. */
fun MainActivityRule.shownMap(): MapLibreMap? {
    fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var map: MapLibreMap? = null
    // Gives null when the window holds no MapView; otherwise it relies on getMapAsync calling back
    // before it returns.
    find(activity.window.decorView)?.getMapAsync { map = it }
    return map
}
