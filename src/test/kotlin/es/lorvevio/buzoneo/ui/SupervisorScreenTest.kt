/*
 * Drives the supervisor's screen through MainActivity, while two extra repositories act as the
 * workers' phones on the same BackendStub. In setUp the first worker publishes one live location
 * and the second only logs in; then the supervisor logs in through the form, and the setup waits
 * for the live data. Each test works the screen with the support helpers. It checks the outcome on
 * screen or through a worker's repository, such as a remote command or a meeting point reaching
 * that device.
 */
package es.lorvevio.buzoneo.ui

import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.Ig1BuzoneoApplication
import es.lorvevio.buzoneo.data.local.Ig1Database
import es.lorvevio.buzoneo.data.local.QueuedGpsPoint
import es.lorvevio.buzoneo.data.remote.ApiClient
import es.lorvevio.buzoneo.data.security.TokenStore
import es.lorvevio.buzoneo.repository.BuzoneoRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** Sara, the supervisor, works through MainActivity; Ana and Luis are other devices (own sessions). */
@RunWith(RobolectricTestRunner::class)
class SupervisorScreenTest {
    @get:Rule(order = 0)
    val freshApp = FreshAppRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, so each repository is made on first use in setUp, after FreshAppRule has reset the
     * app.
     */
    private val ana by lazy { otherDevice("ana") }
    private val luis by lazy { otherDevice("luis") }

    @Before
    fun logIn() {
        runBlocking {
            // Ana tracks cmp1 from outside its zone with 10 % battery: two alerts.
            ana.login("ana@demo.test", "ana12345", false)
            ana.startCampaign("cmp1")
            ana.publishLiveLocation(
                "Pixel Ana", "cmp1",
                QueuedGpsPoint(0, "cmp1", 40.43, -3.72, 5.0, null, null, null, 10, "gps", "online", false, Instant.now().toString()),
            )
            ana.stopTrackingLocal()
            // The second worker logs in but never publishes, so the supervisor sees that worker's
            // card with no device.
            luis.login("luis@demo.test", "luis12345", false)
        }
        // hasSetTextAction picks the editable field rather than a label node with the same text.
        rule.onNode(hasText("Correo") and hasSetTextAction()).performTextInput("sara@demo.test")
        rule.onNode(hasText("Contraseña") and hasSetTextAction()).performTextInput("sara12345")
        rule.onNode(hasText("Entrar") and hasClickAction()).performClick()
        // The live data has come: Luis's card, with no device yet.
        rule.show("Sin dispositivo")
    }

    private fun type(label: String, text: String) {
        rule.show(label)
        rule.onNode(hasText(label) and hasSetTextAction()).apply { performTextClearance(); performTextInput(text) }
    }

    @Test
    fun controlCentreShowsLiveWorkersAlertsAndDay() {
        rule.show("Fuera de zona: Ana Repartidora", substring = true)
        rule.show("Batería baja: Ana Repartidora", substring = true)
        rule.show("Batería 10% · tracking", substring = true)
        rule.show("Centro de control")
        rule.show("Jornada abierta", substring = true)
    }

    @Test
    fun workerCommandReachesThatWorkersDevice() {
        // hasAnyAncestor(hasAnyChild(...)) limits the click to the button inside the first
        // worker's card, since other cards hold a button with the same label.
        rule.click(hasText("Activar Buzoneo Norte") and hasAnyAncestor(hasAnyChild(hasText("Ana Repartidora"))))
        // waitUntil keeps polling the worker's commands until one is processed and the call
        // returns true.
        rule.waitUntil(5_000) { runBlocking { ana.processRemoteCommands() } }
        assertEquals("cmp2", ana.activeCampaign())
        // The second worker's device has no command waiting.
        runBlocking { assertEquals(false, luis.processRemoteCommands()) }
    }

    @Test
    fun meetingPointTakesMapTapAndLastLocationAndBlankSendsNothing() {
        rule.click("Mapa libre")
        rule.show("Cerrar mapa")
        rule.waitUntil(5_000) { rule.shownMap() != null }
        // Runs on the UI thread once idle; the tap fills the coordinate fields, which show six
        // decimals.
        rule.runOnIdle { rule.shownMap()!!.click(LatLng(40.4, -3.7)) }
        rule.show("40.400000")
        type("Título", "Reunión")
        rule.click("Luis Repartidor")
        rule.click("Enviar punto de encuentro")
        // Polls the second worker's repository until the point arrives with the tapped
        // coordinates.
        rule.waitUntil(5_000) { runBlocking { luis.meetingPoint() }?.let { it.latitude to it.longitude } == 40.4 to -3.7 }

        // A lone space is not a valid latitude, so pressing send shows the message instead of
        // sending.
        type("Latitud", " ")
        rule.click("Enviar punto de encuentro")
        rule.show("Indica una latitud y una longitud válidas")

        // Fills the fields from the position the first worker published in setUp, 40.43, -3.72.
        rule.click("Usar última ubicación de Ana Repartidora")
        rule.show("40.430000")
        rule.click("Enviar punto de encuentro")
        rule.waitUntil(5_000) { runBlocking { luis.meetingPoint() }?.let { it.latitude to it.longitude } == 40.43 to -3.72 }
        // The title typed earlier stays in the form across the later sends.
        assertEquals("Reunión", runBlocking { luis.meetingPoint() }!!.title)
    }

    @Test
    fun campaignIsCreatedAndAppears() {
        type("Nombre de la campaña", "Buzoneo Sur")
        rule.click("Cliente Demo")
        rule.show("Asignar repartidores")
        // The worker's name appears on several clickable nodes; the last one is taken as the
        // choice in the assignment list.
        rule.onAllNodes(hasText("Luis Repartidor") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.click("Crear campaña")
        rule.show("Activar Buzoneo Sur")
        // single fails if the campaign is missing or was created twice.
        val created = runBlocking { luis.campaigns() }.single { it.name == "Buzoneo Sur" }
        // "c1" is the id of the client that was picked by name.
        assertEquals("c1", created.client?.id)
    }

    @Test
    fun freeAndCampaignMapsOpen() {
        rule.click("Mapa libre")
        rule.show("Cerrar mapa")
        rule.click("Buzoneo Centro")
        rule.show("Cerrar mapa")
        // Waits until the campaign map has drawn its zones source, not only until the card shows.
        rule.waitUntil(5_000) { rule.shownMap()?.style?.sources?.containsKey("ig1-zones-pending-source") == true }
        rule.click("Cerrar mapa")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Cerrar mapa")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun todaysReportIsGeneratedDownloadedAndShared() {
        rule.click("Generar informe de hoy")
        rule.show("Informe de la jornada", substring = true)
        rule.click("Descargar y compartir")
        lateinit var chooser: Intent
        // nextStartedActivity consumes the intent it returns, so the intent is kept as soon as one
        // appears.
        rule.waitUntil(5_000) { shadowOf(rule.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        rule.show("Descargado", substring = true)
    }

    @Test
    fun dayIsClosedAndReopened() {
        rule.click("Cerrar jornada")
        rule.click("Reabrir jornada")
        // The close button is clickable again, so reopening worked.
        rule.show(hasText("Cerrar jornada") and hasClickAction())
    }

    @Test
    fun supportReportIsSent() {
        type("Describe el problema", "El mapa no carga")
        rule.click("Enviar reporte")
        rule.show("Reporte #1 recibido.")
    }
}
