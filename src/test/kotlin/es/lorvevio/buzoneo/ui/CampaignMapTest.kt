/*
 * Renders CampaignMapCard under Robolectric with fixed campaign data and checks what it draws on
 * the MapLibreMap behind it: each source's GeoJSON, the layers, the fitted camera bounds and how
 * taps are handled. The RuleChain registers a host activity before the compose rule launches it.
 * show() sets the content, waits for idle, finds the MapView in the view tree and reads the map
 * back. Every test builds its data with mapData(), varying only the tracked segment's points, and
 * reads line sources back with lines().
 */
package es.lorvevio.buzoneo.ui

import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MapGpsPointDto
import es.lorvevio.buzoneo.data.remote.MapIncidentDto
import es.lorvevio.buzoneo.data.remote.MapPhotoDto
import es.lorvevio.buzoneo.data.remote.MapTrackSegmentDto
import es.lorvevio.buzoneo.data.remote.MapWorkerDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.ZoneDto
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CampaignMapTest {
    /**
     * Not a rule by itself: the chain below wraps it so the activity registration runs before it
     * launches anything.
     */
    private val compose = createComposeRule()

    /** The app's manifest has no plain ComponentActivity for the compose rule to host the card in. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The compose rule launches a ComponentActivity, which the package manager must know;
        // addActivityIfNotPresent leaves an existing entry alone.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The statement is returned unchanged, so this outer step only registers the activity and
        // then runs the compose rule and the test.
        base
    }.around(compose)

    /** The seed campaign cmp1's zone: the square lat 40.41..40.42, lng -3.71..-3.70. */
    private val zone = ZoneDto(
        id = "z1", name = "Centro", type = "distribution",
        geojson = Json.parseToJsonElement("""{"type":"Polygon","coordinates":[[[-3.71,40.41],[-3.70,40.41],[-3.70,40.42],[-3.71,40.42],[-3.71,40.41]]]}"""),
    )

    /**
     * Worker "w1" gets the first display name and any other id gets the second, so one helper
     * serves both workers' points.
     */
    private fun point(id: String, worker: String, session: String, lat: Double, lng: Double, at: String) = MapGpsPointDto(
        id = id, workerId = worker, workerName = if (worker == "w1") "Ana Repartidora" else "Luis Repartidor",
        deliverySessionId = session, latitude = lat, longitude = lng, recordedAt = at,
    )

    /**
     * Fixed data: one zone, and one coloured segment for w1 in session s1 built from the given
     * points. It also holds two raw points for w2 in session s2, 20 s apart, and gives w1 a live
     * position but not w2. One photo and one incident complete it, and every point lies inside the
     * zone.
     */
    private fun mapData(segmentPoints: List<MapGpsPointDto>) = CampaignMapDto(
        campaign = CampaignMapCampaignDto("cmp1", "Buzoneo Centro"),
        zones = listOf(zone),
        segments = listOf(MapTrackSegmentDto(id = "seg1", workerId = "w1", workerColor = "#0f63ff", deliverySessionId = "s1", points = segmentPoints)),
        gps = listOf(
            point("g1", "w2", "s2", 40.4120, -3.7080, "2026-12-15T10:00:00Z"),
            point("g2", "w2", "s2", 40.4122, -3.7080, "2026-12-15T10:00:20Z"),
        ),
        workers = listOf(
            MapWorkerDto(id = "w1", name = "Ana Repartidora", latitude = 40.4170, longitude = -3.7060),
            MapWorkerDto(id = "w2", name = "Luis Repartidor"),
        ),
        photos = listOf(MapPhotoDto(id = "p1", latitude = 40.4160, longitude = -3.7040)),
        incidents = listOf(MapIncidentDto(id = "i1", latitude = 40.4140, longitude = -3.7030)),
    )

    /**
     * Outside the zone to the north-east (40.425 > 40.42 and -3.695 > -3.70), so it stretches the
     * fitted camera beyond the zone.
     */
    private val meetingPoint = MeetingPointDto(id = "m1", title = "Plaza", latitude = 40.4250, longitude = -3.6950)

    /** Shows the data through CampaignMapCard and hands back the map the stand-in drew on. */
    private fun show(
        data: CampaignMapDto,
        target: Pair<Double, Double>? = null,
        onLatLngChange: ((Double, Double) -> Unit)? = null,
        onClose: () -> Unit = {},
        onRefresh: () -> Unit = {},
    ): MapLibreMap {
        lateinit var root: View
        compose.setContent {
            // The host view is captured during composition so the MapView search starts from the
            // view that holds the card.
            root = LocalView.current
            CampaignMapCard(data, false, meetingPoint, onClose, onRefresh, target, onLatLngChange)
        }
        // The MapView is created inside the composition, so it must be attached before the tree is
        // searched.
        compose.waitForIdle()
        lateinit var map: MapLibreMap
        // The helper relies on getMapAsync calling back before it returns, since the lateinit map
        // is read right after and throws otherwise; the !! fails the test when the card shows no
        // MapView.
        findMapView(root)!!.getMapAsync { map = it }
        return map
    }

    /**
     * Searches depth-first over the children in order; the first MapView found wins, and null
     * means there is none.
     */
    private fun findMapView(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMapView(group.getChildAt(it)) } }

    /** The latitudes of each line of a source's GeoJSON. */
    private fun MapLibreMap.lines(sourceId: String): List<List<Double>> {
        // getValue throws when the source is missing, which fails the test with its id; the style
        // must already be loaded.
        val features = JSONObject(style!!.sources.getValue(sourceId).geoJson).getJSONArray("features")
        // GeoJSON positions are [longitude, latitude], so index 1 picks latitudes; every feature
        // must be a LineString whose coordinates are a flat list of positions.
        return (0 until features.length()).map { f ->
            val coordinates = features.getJSONObject(f).getJSONObject("geometry").getJSONArray("coordinates")
            (0 until coordinates.length()).map { coordinates.getJSONArray(it).getDouble(1) }
        }
    }

    /**
     * 0.0005° of latitude is about 56 m, covered in 30 s, with both points in the zone, so they
     * draw one unbroken line.
     */
    private val shortTrack = listOf(
        point("a", "w1", "s1", 40.4150, -3.7050, "2026-12-15T10:00:00Z"),
        point("b", "w1", "s1", 40.4155, -3.7050, "2026-12-15T10:00:30Z"),
    )

    @Test
    fun cardDrawsZonesTracksEventsAndMeetingPointAndFitsCamera() {
        val map = show(mapData(shortTrack))
        val style = map.style!!

        assertEquals(1, JSONObject(style.sources.getValue("ig1-zones-pending-source").geoJson).getJSONArray("features").length())
        assertEquals(listOf(listOf(40.4150, 40.4155)), map.lines("ig1-track-segment-source-0"))
        // The line colour comes straight from the segment's workerColor.
        assertEquals("#0f63ff", style.layers.getValue("ig1-track-segment-line-0").properties["line-color"])
        // w2 has no segment, so its two raw GPS points are drawn as a separate track line.
        assertEquals(listOf(listOf(40.4120, 40.4122)), map.lines("ig1-track-source-1"))
        // Ana has a live position, so only Luis's track end gets a named marker.
        assertTrue("ig1-live-worker-circle-0" in style.layers)
        assertTrue("ig1-worker-position-circle-1" in style.layers)
        assertFalse("ig1-worker-segment-position-circle-0" in style.layers)
        // The named marker's source holds the second worker's display name.
        assertTrue(style.sources.getValue("ig1-worker-position-source-1").geoJson.contains("Luis Repartidor"))
        listOf("ig1-photo-events-circle", "ig1-incident-events-circle", "ig1-meeting-point-circle").forEach {
            assertTrue(it, it in style.layers)
        }
        // The zone's corners and the meeting point to its north-east span the camera.
        assertEquals(LatLngBounds(40.41, -3.71, 40.425, -3.695), map.camera!!.bounds)
    }

    @Test
    fun tapWithoutHandlerNearWorkerShowsName() {
        val map = show(mapData(shortTrack))

        // This tap is 0.0001° from w1's live position on both axes, roughly 11 m north and 8 m
        // west, well within 80 m. With no onLatLngChange the card takes the tap, shows the name as
        // a toast, and click returns true.
        assertTrue(map.click(LatLng(40.4171, -3.7061)))
        assertEquals("Ana Repartidora", ShadowToast.getTextOfLatestToast())
        // Nothing within 80 m: the tap is left to the map.
        assertFalse(map.click(LatLng(40.4300, -3.7300)))
    }

    /** A tall screen, so the buttons under the 540 dp map are on it. */
    @Test
    @Config(qualifiers = "w411dp-h1000dp")
    fun cardMarksTargetAndReportsTapsAndButtons() {
        var tapped: Pair<Double, Double>? = null
        var closed = false
        var refreshed = false
        // The target is passed as the chosen point and a tap handler is given, so taps report
        // coordinates instead of showing names.
        val map = show(mapData(shortTrack), 40.4160 to -3.7000, { lat, lng -> tapped = lat to lng }, { closed = true }, { refreshed = true })

        // The chosen target is drawn into a source of its own, with its label in the GeoJSON.
        assertTrue(map.style!!.sources.getValue("ig1-selected-meeting-point-source").geoJson.contains("Punto elegido"))
        // With a handler, even a tap far from every feature is consumed, and its coordinates are
        // reported unchanged.
        assertTrue(map.click(LatLng(40.4300, -3.7300)))
        assertEquals(40.4300 to -3.7300, tapped)
        compose.onNodeWithText("Cerrar mapa").performClick()
        compose.onNodeWithText("Actualizar").performClick()
        assertTrue(closed && refreshed)
    }

    @Test
    fun trackBreaksOnJumpsAndDaysAndCoversOnlyStepsInsideZone() {
        // Each 0.0001° of latitude is about 11.1 m, and longitude stays fixed, so every distance
        // comes from latitude alone.
        val map = show(
            mapData(
                listOf(
                    point("a", "w1", "s1", 40.4190, -3.7050, "2026-12-15T10:00:00Z"),
                    // 56 m in 30 s: joined, both inside the zone.
                    point("b", "w1", "s1", 40.4195, -3.7050, "2026-12-15T10:00:30Z"),
                    // 67 m in 30 s, just north of the zone: joined, but not covered.
                    point("c", "w1", "s1", 40.4201, -3.7050, "2026-12-15T10:01:00Z"),
                    // 1.1 km away: split.
                    point("d", "w1", "s1", 40.4301, -3.7050, "2026-12-15T10:01:30Z"),
                    point("e", "w1", "s1", 40.4305, -3.7050, "2026-12-15T10:01:40Z"),
                    // Next day, 11 m on: split, and a lone point draws no line.
                    point("f", "w1", "s1", 40.4306, -3.7050, "2026-12-16T08:00:00Z"),
                    // 100 m in 10 s: split on the short-time rule.
                    point("g", "w1", "s1", 40.4315, -3.7050, "2026-12-16T08:00:10Z"),
                ),
            ),
        )

        // a, b and c join, with steps of 56 m and 67 m in 30 s each. The 1.1 km jump from c starts
        // a new line of d and e. f falls on a new day and the short-time rule splits g from f, so
        // both stand alone and draw nothing, leaving two lines.
        assertEquals(
            listOf(listOf(40.4190, 40.4195, 40.4201), listOf(40.4301, 40.4305)),
            map.lines("ig1-track-segment-source-0"),
        )
        // Only a→b has both ends inside the zone, where lat ≤ 40.42; c at 40.4201 lies outside, so
        // b→c is drawn but not covered.
        assertEquals(listOf(listOf(40.4190, 40.4195)), map.lines("ig1-covered-segment-source-0"))
    }
}
