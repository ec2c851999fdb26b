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
    /**
     * AndroidViewModelFactory keeps the first Application it is given in a static field, so in
     * later tests MainViewModel would run on the first test's Application (its session, files and
     * FileProvider paths). Each test starts without it.
     */
    @get:Rule(order = 0)
    val freshViewModelFactory = object : ExternalResource() {
        override fun before() =
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val ana by lazy { device("ana") }
    private val luis by lazy { device("luis") }

    /** A repository on preferences of its own, as on another phone. */
    private fun device(name: String): BuzoneoRepository {
        val app = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()
        val phone = object : ContextWrapper(app) {
            override fun getSharedPreferences(file: String, mode: Int) = app.getSharedPreferences("$name-$file", mode)
        }
        val store = TokenStore(phone)
        return BuzoneoRepository(phone, ApiClient.create(store), Ig1Database.get(phone), store)
    }

    @Before
    fun logIn() {
        stubs.backend.BackendStub.start()
        stubs.backend.BackendStub.reset()
        runBlocking {
            // Ana tracks cmp1 from outside its zone with 10 % battery: two alerts.
            ana.login("ana@demo.test", "ana12345", false)
            ana.startCampaign("cmp1")
            ana.publishLiveLocation(
                "Pixel Ana", "cmp1",
                QueuedGpsPoint(0, "cmp1", 40.43, -3.72, 5.0, null, null, null, 10, "gps", "online", false, Instant.now().toString()),
            )
            ana.stopTrackingLocal()
            luis.login("luis@demo.test", "luis12345", false)
        }
        rule.onNode(hasText("Correo") and hasSetTextAction()).performTextInput("sara@demo.test")
        rule.onNode(hasText("Contraseña") and hasSetTextAction()).performTextInput("sara12345")
        rule.onNode(hasText("Entrar") and hasClickAction()).performClick()
        // The live data has come: Luis's card, with no device yet.
        show("Sin dispositivo")
    }

    /** Waits until the list can be scrolled to a node that matches. */
    private fun show(node: SemanticsMatcher) = rule.waitUntil(5_000) {
        runCatching { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(node) }.isSuccess
    }

    private fun show(text: String, substring: Boolean = false) = show(hasText(text, substring))

    /** Scrolls to the first button that matches and clicks it (by its action, wherever it lies). */
    private fun click(button: SemanticsMatcher) {
        show(button and hasClickAction())
        rule.onAllNodes(button and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun click(text: String) = click(hasText(text))

    private fun type(label: String, text: String) {
        show(label)
        rule.onNode(hasText(label) and hasSetTextAction()).apply { performTextClearance(); performTextInput(text) }
    }

    /** The map the stand-in draws on, once the map card shows one. */
    private fun shownMap(): MapLibreMap? {
        fun find(view: View): MapView? = view as? MapView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapLibreMap? = null
        find(rule.activity.window.decorView)?.getMapAsync { map = it }
        return map
    }

    @Test
    fun controlCentreShowsLiveWorkersAlertsAndDay() {
        show("Fuera de zona: Ana Repartidora", substring = true)
        show("Batería baja: Ana Repartidora", substring = true)
        show("Batería 10% · tracking", substring = true)
        show("Centro de control")
        show("Jornada abierta", substring = true)
    }

    @Test
    fun workerCommandReachesThatWorkersDevice() {
        click(hasText("Activar Buzoneo Norte") and hasAnyAncestor(hasAnyChild(hasText("Ana Repartidora"))))
        rule.waitUntil(5_000) { runBlocking { ana.processRemoteCommands() } }
        assertEquals("cmp2", ana.activeCampaign())
        runBlocking { assertEquals(false, luis.processRemoteCommands()) }
    }

    @Test
    fun meetingPointTakesMapTapAndLastLocationAndBlankSendsNothing() {
        click("Mapa libre")
        show("Cerrar mapa")
        rule.waitUntil(5_000) { shownMap() != null }
        rule.runOnIdle { shownMap()!!.click(LatLng(40.4, -3.7)) }
        show("40.400000")
        type("Título", "Reunión")
        click("Luis Repartidor")
        click("Enviar punto de encuentro")
        rule.waitUntil(5_000) { runBlocking { luis.meetingPoint() }?.let { it.latitude to it.longitude } == 40.4 to -3.7 }

        type("Latitud", " ")
        click("Enviar punto de encuentro")
        show("Indica una latitud y una longitud válidas")

        click("Usar última ubicación de Ana Repartidora")
        show("40.430000")
        click("Enviar punto de encuentro")
        rule.waitUntil(5_000) { runBlocking { luis.meetingPoint() }?.let { it.latitude to it.longitude } == 40.43 to -3.72 }
        assertEquals("Reunión", runBlocking { luis.meetingPoint() }!!.title)
    }

    @Test
    fun campaignIsCreatedAndAppears() {
        type("Nombre de la campaña", "Buzoneo Sur")
        click("Cliente Demo")
        show("Asignar repartidores")
        rule.onAllNodes(hasText("Luis Repartidor") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        click("Crear campaña")
        show("Activar Buzoneo Sur")
        val created = runBlocking { luis.campaigns() }.single { it.name == "Buzoneo Sur" }
        assertEquals("c1", created.client?.id)
    }

    @Test
    fun freeAndCampaignMapsOpen() {
        click("Mapa libre")
        show("Cerrar mapa")
        click("Buzoneo Centro")
        show("Cerrar mapa")
        rule.waitUntil(5_000) { shownMap()?.style?.sources?.containsKey("ig1-zones-pending-source") == true }
        click("Cerrar mapa")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Cerrar mapa")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun todaysReportIsGeneratedDownloadedAndShared() {
        click("Generar informe de hoy")
        show("Informe de la jornada", substring = true)
        click("Descargar y compartir")
        lateinit var chooser: Intent
        rule.waitUntil(5_000) { shadowOf(rule.activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        show("Descargado", substring = true)
    }

    @Test
    fun dayIsClosedAndReopened() {
        click("Cerrar jornada")
        click("Reabrir jornada")
        show(hasText("Cerrar jornada") and hasClickAction())
    }

    @Test
    fun supportReportIsSent() {
        type("Describe el problema", "El mapa no carga")
        click("Enviar reporte")
        show("Reporte #1 recibido.")
    }
}
