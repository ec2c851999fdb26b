/*
 * Drives the worker's screen through MainActivity, logged in through the form as the w1 worker.
 * Further repositories from otherDevice act as the same worker's second phone or as the
 * supervisor's phone, and change data on BackendStub. The tests cover campaign progress, starting
 * and finishing tracking, the instructions dialog and the map card. They also cover photos and
 * incidents, meeting points, alert settings, platform errors and device permissions. Results are
 * read on screen through the support helpers, in the app's repository, from Robolectric shadows of
 * started intents, or through a second repository.
 */
package es.lorvevio.buzoneo.ui

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import java.io.File
import java.time.OffsetDateTime
import kotlin.math.roundToInt

/** Ana, a worker, works through MainActivity; "other" devices are her other phone and the supervisor's. */
@RunWith(RobolectricTestRunner::class)
class WorkScreenTest {
    @get:Rule(order = 0)
    val freshApp = FreshAppRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the Application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Ig1BuzoneoApplication>()

    private fun logIn() {
        rule.onNode(hasText("Correo") and hasSetTextAction()).performTextInput("ana@demo.test")
        rule.onNode(hasText("Contraseña") and hasSetTextAction()).performTextInput("ana12345")
        rule.onNode(hasText("Entrar") and hasClickAction()).performClick()
        // The login is done once the campaign list shows Buzoneo Norte.
        rule.show("Buzoneo Norte")
    }

    private fun tab(text: String) = rule.click(text)

    /** Ana's other phone walks Centro's zone eastwards, a GPS point every 30 m, and syncs them. */
    private fun walkCentro(other: BuzoneoRepository, steps: IntRange) = runBlocking {
        steps.forEach { i ->
            other.enqueueGps(QueuedGpsPoint(
                0, "cmp1", 40.415, -3.709 + i * 0.00035, 5.0, null, null, null, 80, "gps", "online", false,
                OffsetDateTime.now().plusSeconds(i.toLong()).toString(),
            ))
        }
        // Uploads the queued points, so the backend's progress includes them.
        other.syncPending("Pixel Ana")
    }

    /** The hero's "N % completado", and the same N on Centro's list bar. */
    private fun centroProgress(): Int {
        rule.show("% completado", substring = true)
        // Reads the number before " %" from the first matching text; for example, "42 %
        // completado" gives 42.
        val percent = rule.onNode(hasText("% completado", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.substringBefore(" %").toInt()
        val centro = hasText("Buzoneo Centro") and hasClickAction()
        rule.show(centro)
        // The progress bar is the node with range info inside Centro's clickable row.
        val bar = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo) and hasAnyAncestor(centro))
            .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        // The bar holds a fraction, so 0.42 × 100 rounds to 42, which must equal the hero's
        // number.
        assertEquals(percent, (bar * 100).roundToInt())
        return percent
    }

    @Test
    fun campaignListLoadsRefreshesAndSelects() {
        val other = otherDevice("other")
        runBlocking { other.login("ana@demo.test", "ana12345", false); other.startCampaign("cmp1") }
        walkCentro(other, 0..11)
        logIn()
        val walked = centroProgress()
        // Twelve steps of about 30 m cover part of the zone: more than none and less than all of
        // it.
        assertTrue(walked in 1..99)
        tab("Reporte")
        // The report tab shows the same percentage next to its label.
        rule.show(hasText("$walked %") and hasAnySibling(hasText("cubierto")))
        tab("Campaña")
        // Twelve more steps extend the walk eastward, so progress must rise after the refresh.
        walkCentro(other, 12..23)
        runBlocking {
            // A supervisor repository creates a campaign assigned to w1, which the screen sees
            // only after the refresh.
            otherDevice("sara").apply { login("sara@demo.test", "sara12345", false) }
                .createSupervisorCampaign("Buzoneo Sur", "c1", null, null, null, listOf("w1"))
        }
        rule.show("Actualizar campañas")
        rule.click("Actualizar campañas")
        rule.show("Buzoneo Sur")
        // The value must be strictly above the earlier one and still below 100.
        assertTrue(centroProgress() in walked + 1..99)
        // A selected campaign shows in the hero; Sur has no points.
        rule.click(hasText("Buzoneo Sur"))
        rule.show("Hola, Ana Repartidora")
        rule.onNode(hasText("Buzoneo Sur") and hasAnySibling(hasText("Hola, Ana Repartidora"))).assertExists()
        // Sur has no points yet, so the hero shows zero.
        rule.onNode(hasText("0 % completado")).assertExists()
    }

    @Test
    fun campaignsStartDirectlyOrAfterTheInstructionsAreRead() {
        logIn()
        // This first "Iniciar" belongs to a campaign without instructions, so tracking starts at
        // once.
        rule.click("Iniciar")
        rule.show("Seguimiento de campaña activo")
        // Starting tracking launches the tracking foreground service, checked here by its class
        // name.
        assertEquals(
            "es.lorvevio.buzoneo.tracking.TrackingForegroundService",
            shadowOf(app).nextStartedService.component!!.className,
        )
        // cmp2 has instructions: the dialog holds the start until they are scrolled to the end.
        rule.show("Iniciar")
        rule.click("Iniciar")
        // The confirm button stays disabled until the end of the instructions is reached.
        rule.onNode(hasText("Desplaza hasta el final") and hasClickAction()).assertIsNotEnabled()
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Entregar solo", substring = true)))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        rule.onNode(hasText("He leído todo") and hasClickAction()).assertIsEnabled().performClick()
        rule.show("Finalizar")
        // The finish button now sits inside Norte's row, so that campaign is the running one.
        rule.onNode(hasText("Finalizar") and hasAnyAncestor(hasText("Buzoneo Norte") and hasClickAction())).assertExists()
    }

    @Test
    fun freeTrackingStartsAndStopsAndACampaignFinishes() {
        logIn()
        rule.show("Seguimiento libre")
        rule.click("Seguimiento libre")
        rule.show("Seguimiento libre activo")
        rule.click("Detener seguimiento")
        rule.show("Seguimiento detenido")
        rule.show("Iniciar")
        rule.click("Iniciar")
        rule.show("Finalizar")
        rule.click("Finalizar")
        rule.show("Reparto finalizado.")
        // Finishing the campaign turns tracking off in the repository as well.
        assertFalse(app.repository.isTrackingEnabled())
    }

    @Test
    fun campaignMapOpensOnItsTabAndCloses() {
        logIn()
        listOf("Campaña", "Mapa", "Fotos", "Reporte").forEach {
            // Each tab is matched by its label and by the Button role.
            rule.show(hasText(it) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        }
        rule.show("Ver mapa")
        rule.click("Ver mapa")
        // The map counts as shown once its zones source exists.
        rule.waitUntil(5_000) { rule.shownMap()?.style?.sources?.containsKey("ig1-zones-pending-source") == true }
        rule.show("Cerrar mapa")
        // Under Robolectric the map's Android view keeps its pre-scroll bounds and takes a tap
        // meant for the button below it, so the click goes through the button's semantics.
        rule.onNode(hasText("Cerrar mapa") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.show("Abrir mapa de campaña")
    }

    @Test
    fun photoNeedsTrackingThenIsTakenAndSent() {
        logIn()
        tab("Fotos")
        rule.show("Hacer foto")
        rule.click("Hacer foto")
        rule.show("Activa el reparto para hacer fotos.")

        tab("Campaña")
        rule.show("Iniciar")
        rule.click("Iniciar")
        rule.show("Seguimiento de campaña activo")
        // Gives the repository a last known position before the photo is taken.
        app.repository.setLastLocation(40.415, -3.705)
        tab("Fotos")
        rule.show("Hacer foto")
        rule.click("Hacer foto")
        // The capture intent is launched for a result, and its EXTRA_OUTPUT names the file the
        // camera should write.
        val camera = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes three bytes to the file that the output Uri names under cacheDir/photos, as the
        // camera would.
        File(app.cacheDir, "photos/${output.lastPathSegment}").writeBytes(byteArrayOf(1, 2, 3))
        // Delivers a successful result to the activity for that same intent.
        shadowOf(rule.activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        rule.show("Foto lista para enviar")
        rule.onNode(hasText("Nota") and hasSetTextAction()).performTextInput("Portal 5")
        rule.click("Es una incidencia")
        rule.click("Enviar foto")
        rule.show("Foto enviada.")
        // Sent again, the same picture raises no second incident.
        rule.click("Enviar foto")
        rule.show("La foto ya estaba enviada.")
        val other = otherDevice("other")
        // Read from a second phone, the campaign map holds one photo and one incident, so the
        // repeated send added neither.
        val map = runBlocking { other.login("ana@demo.test", "ana12345", false); other.campaignMap("cmp1") }
        assertEquals(1, map.photos.size)
        assertEquals(1, map.incidents.size)
    }

    @Test
    fun photoEvidenceAndReportSummaryShowTheCampaignsPhotos() {
        runBlocking {
            otherDevice("other").apply {
                login("ana@demo.test", "ana12345", false)
                startCampaign("cmp1")
                setLastLocation(40.415, -3.705)
                // Writes a small file directly and uploads it from the second phone, marked as not
                // an incident.
                val photo = File(app.cacheDir, "evidence.jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }
                uploadPhoto(Uri.fromFile(photo), "Portal 7", false)
            }
        }
        logIn()
        // The summary of the campaign shown (Centro, the first) loads its numbers itself.
        tab("Reporte")
        rule.show("Resumen del reporte")
        // The summary counts one photo for Centro.
        rule.show(hasText("1") and hasAnySibling(hasText("fotos")))
        tab("Fotos")
        rule.show("Actualizar")
        rule.click("Actualizar")
        rule.show("Portal 7", substring = true)
        // With Centro's map loaded, Norte's summary shows Norte's numbers.
        tab("Campaña")
        // Selecting Norte, which has no photos, must switch the summary over.
        rule.click(hasText("Buzoneo Norte"))
        tab("Reporte")
        rule.show("Campaña: Buzoneo Norte")
        rule.show(hasText("0") and hasAnySibling(hasText("fotos")))
        // Centro's count must be gone, not merely shown alongside Norte's.
        rule.onNode(hasText("1") and hasAnySibling(hasText("fotos"))).assertDoesNotExist()
    }

    @Test
    fun meetingPointIsAcknowledged() {
        runBlocking {
            // The supervisor's repository creates the meeting point for w1 before the worker logs
            // in.
            otherDevice("sara").apply { login("sara@demo.test", "sara12345", false) }
                .createMeetingPoint(40.415, -3.705, "Plaza Mayor", "Nos vemos a las 12", listOf("w1"))
        }
        logIn()
        rule.show("Punto de encuentro activo")
        rule.show("Plaza Mayor")
        rule.click("Confirmar recibido")
        rule.show("Recibido")
        val other = otherDevice("other")
        runBlocking { other.login("ana@demo.test", "ana12345", false) }
        // The acknowledgement is stored on the backend and seen from a second session of the same
        // worker.
        assertTrue(runBlocking { other.meetingPoint() }!!.acknowledged)
    }

    @Test
    fun alertSettingsChangeAndStay() {
        logIn()
        tab("Reporte")
        rule.show("Sonido fuera de zona")
        // The switch turns the outside-zone sound off, and "30s" sets the alert interval.
        rule.click("Sonido fuera de zona")
        rule.show("30s")
        rule.click("30s")
        rule.waitForIdle()
        assertFalse(app.repository.isOutsideZoneSoundEnabled())
        assertEquals(30, app.repository.outsideZoneAlertIntervalSeconds())
        // The meeting-point sound was not touched, so it stays on.
        assertTrue(app.repository.isMeetingPointSoundEnabled())
    }

    @Test
    fun platformErrorIsReportedWithItsComment() {
        // Set before login, so the card appears as soon as the screen shows.
        app.repository.setPlatformError("No se pudo sincronizar.")
        logIn()
        rule.show("Error de la plataforma")
        rule.onNode(hasText("Comentario (opcional)") and hasSetTextAction()).performTextInput("Sin cobertura")
        rule.click("Reportar error")
        rule.show("Reporte #1 recibido.")
        rule.click("Descartar")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Error de la plataforma")).fetchSemanticsNodes().isEmpty() }
        // Dismissing the card clears the stored message.
        assertEquals(null, app.repository.platformErrorMessage())
    }

    @Test
    fun permissionAndDeviceScreensRequestAndLogOut() {
        logIn()
        rule.show("Conceder permisos")
        rule.click("Conceder permisos")
        // The last permission request must include both fine location and camera.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked && Manifest.permission.CAMERA in asked)
        rule.show("Quitar optimización de batería")
        rule.click("Quitar optimización de batería")
        assertEquals(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(rule.activity).nextStartedActivity.action,
        )
        // Granted in the settings screens: the card reads them again when the app comes back.
        fun grantAndComeBack(vararg permissions: String) {
            shadowOf(app).grantPermissions(*permissions)
            // Moving to STARTED and then to RESUMED pauses and resumes the activity, as coming
            // back from a settings screen does.
            rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        }
        // The power manager's shadow reports the app as exempt from battery optimisation.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        grantAndComeBack(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        rule.show("Ubicación en segundo plano: activo")
        rule.show("Sin optimización de batería: activo")
        grantAndComeBack(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // Once every permission is granted, the permissions card goes away.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Permisos del dispositivo")).fetchSemanticsNodes().isEmpty() }
        tab("Reporte")
        rule.show("Todos los permisos activos")
        rule.show("Cerrar sesión")
        rule.click("Cerrar sesión")
        // Logging out returns to the login form.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isNotEmpty() }
    }
}
