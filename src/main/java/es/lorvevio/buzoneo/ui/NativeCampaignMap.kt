/*
 * Draws a campaign map in Compose through a MapLibre MapView, over a raster base style: zones, GPS
 * tracks, live worker positions, photo and incident markers, the meeting point and a chosen point.
 * NativeCampaignMap keeps one view and one NativeMapState per campaign id. The view factory
 * configures the map, and both the style-load callback and each AndroidView update call
 * renderNativeCampaignMap. Each render removes every source and layer recorded in the state and
 * rebuilds them from the DTO from bottom to top, moving the camera only until hasFittedBounds is
 * set. Track lines break on a change of worker, session or day and on implausible jumps, and a
 * green overlay marks steps inside work zones.
 */
package es.lorvevio.buzoneo.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import es.lorvevio.buzoneo.R
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MapGpsPointDto
import es.lorvevio.buzoneo.data.remote.MapIncidentDto
import es.lorvevio.buzoneo.data.remote.MapPhotoDto
import es.lorvevio.buzoneo.data.remote.MapTrackSegmentDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.ZoneDto
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Hands the captured map state to the map setup once a context is available.
private class NativeCampaignMapViewFactory(
    private val view: MapView,
    private val state: NativeMapState,
    private val context: Context,
    private val dto: CampaignMapDto,
    private val meetingPoint: MeetingPointDto?,
    private val selectedPoint: Pair<Double, Double>?,
) : (Context) -> MapView {
    /**
     * Passes along the data captured when this factory was built. Later data reaches the map only
     * through AndroidView's update block.
     */
    override fun invoke(targetContext: Context): MapView = onMapContextAvailable(
        mapView = view,
        state = state,
        context = context,
        dto = dto,
        meetingPoint = meetingPoint,
        selectedPoint = selectedPoint,
        targetContext = targetContext,
    )
}

/**
 * Mutable state shared by the composable, the click listener and every render. mapLibreMap stays
 * null until getMapAsync delivers the map. The two id lists record what renders added so the next
 * render can remove it. workerTapPoints is rebuilt on each render for tap lookups. hasFittedBounds
 * stops the camera from moving on every refresh. onMapTap is swapped on each recomposition, and
 * styleReady is set only in the style-load callback.
 */
private class NativeMapState(
    var mapLibreMap: MapLibreMap? = null,
    val dynamicSourceIds: MutableList<String> = mutableListOf(),
    val dynamicLayerIds: MutableList<String> = mutableListOf(),
    val workerTapPoints: MutableList<TapWorkerPoint> = mutableListOf(),
    var lastDataStamp: String? = null,
    var hasFittedBounds: Boolean = false,
    var onMapTap: ((Double, Double) -> Unit)? = null,
    var styleReady: Boolean = false,
)

/**
 * Name and position of a drawn worker marker, kept so a tap can find the nearest one.
 */
private data class TapWorkerPoint(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)

/**
 * A photo or incident position with the one-character label shown on its circle.
 */
private data class NativeMapEventPoint(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
)

/**
 * Shows a 540 dp map with a recenter button. With an onMapTap handler, taps report coordinates to
 * it; without one, a tap shows the nearest worker's name.
 */
@Composable
fun NativeCampaignMap(
    mapData: CampaignMapDto,
    meetingPoint: MeetingPointDto?,
    selectedPoint: Pair<Double, Double>? = null,
    onMapTap: ((Double, Double) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    /**
     * Keyed on the campaign id: a refresh of the same campaign reuses the state and view, while a
     * different campaign gets fresh ones.
     */
    val state = remember(mapData.campaign.id) { NativeMapState() }
    val mapView = remember(mapData.campaign.id) {
        // MapLibre must be set up before a MapView is constructed.
        MapLibre.getInstance(context.applicationContext)
        MapView(context).apply {
            // Created with no saved state and brought straight to resumed, since it is built while
            // the screen is showing.
            onCreate(null)
            onStart()
            onResume()
        }
    }

    /**
     * Keyed on the view, so when the campaign changes the old effect is disposed and its view torn
     * down.
     */
    DisposableEffect(lifecycleOwner, mapView) {
        // Forwards the host's lifecycle to the MapView, which needs these calls to run and release
        // its rendering.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        // Registered here and removed by NativeCampaignMapDisposable when the effect ends.
        lifecycleOwner.lifecycle.addObserver(observer)
        NativeCampaignMapDisposable(lifecycleOwner, observer, mapView)
    }

    /**
     * Set on every recomposition, so the click listener, registered only once, always calls the
     * newest handler.
     */
    state.onMapTap = onMapTap

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(540.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // update runs after the factory and again on recompositions. It draws only once the style
        // has loaded, because before that the style callback does the first draw.
        AndroidView(
            factory = NativeCampaignMapViewFactory(mapView, state, context, mapData, meetingPoint, selectedPoint),
            modifier = Modifier.fillMaxSize(),
            update = {
                val map = state.mapLibreMap
                val style = map?.style
                if (map != null && style != null && state.styleReady) {
                    // Uses the latest mapData, so each poll from the view model redraws without a
                    // new view.
                    renderNativeCampaignMap(map, style, state, mapData, meetingPoint, selectedPoint)
                }
            },
        )

        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp),
            shape = CircleShape,
            color = Color.White,
            shadowElevation = 6.dp,
        ) {
            // Resetting hasFittedBounds makes the next render fit the camera again. It renders at
            // once whenever a style is present, without waiting for a recomposition.
            IconButton(
                onClick = {
                    state.hasFittedBounds = false
                    state.lastDataStamp = null
                    val map = state.mapLibreMap
                    val style = map?.style
                    if (map != null && style != null) {
                        renderNativeCampaignMap(map, style, state, mapData, meetingPoint, selectedPoint)
                    }
                },
                modifier = Modifier.size(42.dp),
            ) {
                // The icon's contentDescription is "Centrar".
                Icon(painterResource(R.drawable.ic_map_recenter), contentDescription = "Centrar")
            }
        }
    }
}

/**
 * Sets up the map once the view is created: gestures, zoom limits, the tap handler and the base
 * style, whose load draws the first render. Returns the map view for AndroidView to show. The
 * toast uses context; targetContext, the one AndroidView passes, is not needed.
 */
private fun onMapContextAvailable(
    mapView: MapView,
    state: NativeMapState,
    context: Context,
    dto: CampaignMapDto,
    meetingPoint: MeetingPointDto?,
    selectedPoint: Pair<Double, Double>?,
    targetContext: Context,
): MapView {
    // The block runs once the map is ready, which can be after this function has returned the
    // view.
    mapView.getMapAsync { map ->
        state.mapLibreMap = map
        map.uiSettings.apply {
            isCompassEnabled = true
            isAttributionEnabled = true
            isLogoEnabled = false
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
            isRotateGesturesEnabled = true
            isTiltGesturesEnabled = true
            isDoubleTapGesturesEnabled = true
            isQuickZoomGesturesEnabled = true
        }
        // Zoom is limited to between 3 and 20; the base raster source also declares maxzoom 20.
        map.setMinZoomPreference(3.0)
        map.setMaxZoomPreference(20.0)
        // Returning true consumes the tap, and returning false lets MapLibre handle it further.
        map.addOnMapClickListener { latLng ->
            // Without a tap handler, a tap shows the name of the nearest worker within 80 m
            if (state.onMapTap == null) {
                // The tap position is wrapped in a GPS DTO only because distanceMeters takes DTOs;
                // only the coordinates matter.
                val touchedWorker = MapGpsPointDto(
                    id = "tap",
                    workerId = null,
                    workerName = null,
                    workerColor = null,
                    deliverySessionId = null,
                    sessionId = null,
                    latitude = latLng.latitude,
                    longitude = latLng.longitude,
                    accuracy = null,
                    heading = null,
                    matchedToZone = false,
                    outsideZone = false,
                    distanceToZoneMeters = null,
                    eventType = null,
                    deviceStatus = null,
                    isStaleSegment = false,
                    recordedAt = null,
                )
                // With no worker markers drawn, this is null and the tap falls through.
                val nearestWorker = state.workerTapPoints.minByOrNull { point ->
                    distanceMeters(
                        touchedWorker,
                        MapGpsPointDto(
                            id = "worker",
                            workerId = null,
                            workerName = null,
                            workerColor = null,
                            deliverySessionId = null,
                            sessionId = null,
                            latitude = point.latitude,
                            longitude = point.longitude,
                            accuracy = null,
                            heading = null,
                            matchedToZone = false,
                            outsideZone = false,
                            distanceToZoneMeters = null,
                            eventType = null,
                            deviceStatus = null,
                            isStaleSegment = false,
                            recordedAt = null,
                        ),
                    )
                }
                // The nearest marker must be at most 80.0 m away, boundary included. A marker 81 m
                // away shows no toast and the tap is not consumed.
                if (nearestWorker != null && distanceMeters(
                        touchedWorker,
                        MapGpsPointDto(
                            id = "worker",
                            workerId = null,
                            workerName = null,
                            workerColor = null,
                            deliverySessionId = null,
                            sessionId = null,
                            latitude = nearestWorker.latitude,
                            longitude = nearestWorker.longitude,
                            accuracy = null,
                            heading = null,
                            matchedToZone = false,
                            outsideZone = false,
                            distanceToZoneMeters = null,
                            eventType = null,
                            deviceStatus = null,
                            isStaleSegment = false,
                            recordedAt = null,
                        ),
                    ) <= 80.0
                ) {
                    Toast.makeText(context, nearestWorker.name, Toast.LENGTH_SHORT).show()
                    return@addOnMapClickListener true
                }
                return@addOnMapClickListener false
            }
            // With a handler, every tap is consumed and passed on as latitude and longitude, with
            // no nearest-worker lookup.
            state.onMapTap?.invoke(latLng.latitude, latLng.longitude)
            true
        }
        // A throw from setStyle is caught and dropped; styleReady is only ever set inside the load
        // callback.
        runCatching {
            map.setStyle(
                Style.Builder().fromJson(BASE_STYLE_JSON),
            ) { style ->
                state.styleReady = true
                // First draw, using the data captured at factory time.
                renderNativeCampaignMap(map, style, state, dto, meetingPoint, selectedPoint)
            }
        }
    }
    return mapView
}

private fun renderNativeCampaignMap(
    map: MapLibreMap,
    style: Style,
    state: NativeMapState,
    mapData: CampaignMapDto,
    meetingPoint: MeetingPointDto?,
    selectedPoint: Pair<Double, Double>?,
) {
    // Everything the previous render added is removed first, so markers of workers who dropped out
    // of the data disappear.
    clearDynamicLayers(style, state)
    // Emptied here and refilled by addTracks, so taps only match markers from this render.
    state.workerTapPoints.clear()

    // Every drawn feature adds its positions here; the list feeds the first camera fit.
    val boundsPoints = mutableListOf<LatLng>()
    // MapLibre stacks each added layer on top of the earlier ones, so this order gives zones at
    // the bottom, then tracks and markers, then events, the meeting point, and the chosen point on
    // top.
    addZones(style, state, mapData.zones, boundsPoints)
    addTracks(style, state, mapData, boundsPoints)
    addMapEvents(style, state, mapData, boundsPoints)
    addMeetingPoint(style, state, meetingPoint, boundsPoints)
    addSelectedPoint(style, state, selectedPoint, boundsPoints)

    // Prefers the server's updatedAt. Otherwise the stamp joins the counts of segments, GPS
    // points, photos and incidents with each worker's id and last time, e.g. "3:0:2:1:[…]"; the
    // result is stored in state.
    val dataStamp = mapData.updatedAt ?: run {
        val counts = "${mapData.segments.size}:${mapData.gps.size}:${mapData.photos.size}:${mapData.incidents.size}"
        val lastWorkers = mapData.workers.map { "${it.id}:${it.lastRecordedAt}" }
        "$counts:$lastWorkers"
    }
    val cameraUpdate = when {
        // Runs only on the first render with content, or after the recenter button.
        boundsPoints.isNotEmpty() && !state.hasFittedBounds -> {
            // Points equal to 7 decimals count as one
            val uniquePoints = boundsPoints
                .map { point ->
                    Triple(
                        point,
                        BigDecimal(point.latitude.toString()).setScale(7, RoundingMode.HALF_UP),
                        BigDecimal(point.longitude.toString()).setScale(7, RoundingMode.HALF_UP),
                    )
                }
                .distinctBy { "${it.second}:${it.third}" }
                .map { it.first }

            // A single distinct position gives degenerate bounds, so the camera centres on it at
            // zoom 18 instead.
            if (uniquePoints.size == 1) {
                CameraUpdateFactory.newLatLngZoom(uniquePoints.first(), 18.0)
            } else {
                val bounds = LatLngBounds.Builder()
                    .includes(uniquePoints)
                    .build()
                // Fits every collected position with 48 px of padding.
                CameraUpdateFactory.newLatLngBounds(bounds, 48)
            }
        }
        // No positions at all: the camera goes to the default centre at zoom 8, and that still
        // counts as fitted.
        !state.hasFittedBounds -> {
            CameraUpdateFactory.newLatLngZoom(LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE), 8.0)
        }
        else -> null
    }
    cameraUpdate?.let {
        // Animates over 450 ms; the flag then keeps later polls from moving the camera the user
        // has set.
        map.easeCamera(it, 450)
        state.hasFittedBounds = true
    }
    state.lastDataStamp = dataStamp
}

private fun addZones(
    style: Style,
    state: NativeMapState,
    zones: List<ZoneDto>,
    boundsPoints: MutableList<LatLng>,
) {
    // Zones whose status counts as covered are drawn green and the rest red. Each colour has a
    // fill and a border layer, each on its own source built from the same GeoJSON.
    val pendingZones = zones.filterNot { it.isCoveredZone() }
    val coveredZones = zones.filter { it.isCoveredZone() }
    // Every zone feeds the camera bounds, whatever its status or type.
    zones.forEach { collectZoneBounds(it, boundsPoints) }

    // The layer id passed here must match the id the factory creates, because removal and clearing
    // use the passed id.
    addGeoJsonLayer(
        style,
        state,
        sourceId = "ig1-zones-pending-source",
        layerId = "ig1-zones-pending-fill",
        geoJson = zoneFeatureCollection(pendingZones),
        layerFactory = { sourceId ->
            FillLayer("ig1-zones-pending-fill", sourceId).withProperties(
                PropertyFactory.fillColor("#DC2626"),
                PropertyFactory.fillOpacity(0.18f),
            )
        },
    )
    // Same features as the pending fill, drawn as a 3 px red outline.
    addGeoJsonLayer(
        style,
        state,
        sourceId = "ig1-zones-pending-border-source",
        layerId = "ig1-zones-pending-border",
        geoJson = zoneFeatureCollection(pendingZones),
        layerFactory = { sourceId ->
            LineLayer("ig1-zones-pending-border", sourceId).withProperties(
                PropertyFactory.lineColor("#DC2626"),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineOpacity(0.95f),
            )
        },
    )
    // Covered zones get a somewhat stronger fill opacity than pending ones, 0.22 against 0.18.
    addGeoJsonLayer(
        style,
        state,
        sourceId = "ig1-zones-covered-source",
        layerId = "ig1-zones-covered-fill",
        geoJson = zoneFeatureCollection(coveredZones),
        layerFactory = { sourceId ->
            FillLayer("ig1-zones-covered-fill", sourceId).withProperties(
                PropertyFactory.fillColor("#16A34A"),
                PropertyFactory.fillOpacity(0.22f),
            )
        },
    )
    // Outline for covered zones, in the same green as their fill.
    addGeoJsonLayer(
        style,
        state,
        sourceId = "ig1-zones-covered-border-source",
        layerId = "ig1-zones-covered-border",
        geoJson = zoneFeatureCollection(coveredZones),
        layerFactory = { sourceId ->
            LineLayer("ig1-zones-covered-border", sourceId).withProperties(
                PropertyFactory.lineColor("#16A34A"),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineOpacity(0.95f),
            )
        },
    )
}

private fun addTracks(
    style: Style,
    state: NativeMapState,
    mapData: CampaignMapDto,
    boundsPoints: MutableList<LatLng>,
) {
    // Sessions that already have a server segment; GPS points from these sessions are not drawn
    // again as point-built tracks.
    val segmentSessionIds = mapData.segments.mapNotNull { it.deliverySessionId }.toSet()
    // Workers with a finite live position get their marker from the workers list. Tracks of these
    // workers then draw no end marker, so a worker is not shown twice.
    val validLiveWorkerIds = mapData.workers
        .filter { worker ->
            val latitude = worker.latitude
            val longitude = worker.longitude
            latitude != null &&
                !latitude.isInfinite() &&
                !latitude.isNaN() &&
                longitude != null &&
                !longitude.isInfinite() &&
                !longitude.isNaN()
        }
        .map { it.id }
        .toSet()

    // The segment's index sets its layer ids and fallback colour, so the same order gives the same
    // ids on every poll.
    mapData.segments.forEachIndexed { index, segment ->
        val points = segment.toMapPoints(index)
        // Segments with fewer than two usable points are skipped entirely: no bounds, no line, no
        // marker.
        if (points.size >= 2) {
            // Colour order: the segment's own colour, then its worker's colour, then the palette
            // by index. For example, index 25 with neither colour gets WORKER_COLORS[25 % 24],
            // which is "#f59f00".
            val color = segment.workerColor
                ?: mapData.workers.firstOrNull { it.id == segment.workerId }?.color
                ?: WORKER_COLORS[index % WORKER_COLORS.size]
            // All points count for bounds, including the ones a split leaves out of the drawn
            // lines.
            points.forEach { boundsPoints.add(LatLng(it.latitude, it.longitude)) }
            // Breaks the line wherever worker, session, day or a jump says the points should not
            // be joined.
            val trustedSegments = trustedTrackSegments(points)

            // A 10 px dark line under the 6 px coloured line gives the track a shadow edge.
            addGeoJsonLayer(
                style,
                state,
                sourceId = "ig1-track-segment-shadow-source-$index",
                layerId = "ig1-track-segment-shadow-$index",
                geoJson = lineFeatureCollection(trustedSegments),
                layerFactory = { sourceId ->
                    LineLayer("ig1-track-segment-shadow-$index", sourceId).withProperties(
                        PropertyFactory.lineColor("#0F172A"),
                        PropertyFactory.lineWidth(10f),
                        PropertyFactory.lineOpacity(0.48f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                    )
                },
            )
            addGeoJsonLayer(
                style,
                state,
                sourceId = "ig1-track-segment-source-$index",
                layerId = "ig1-track-segment-line-$index",
                geoJson = lineFeatureCollection(trustedSegments),
                layerFactory = { sourceId ->
                    LineLayer("ig1-track-segment-line-$index", sourceId).withProperties(
                        PropertyFactory.lineColor(color),
                        PropertyFactory.lineWidth(6f),
                        PropertyFactory.lineOpacity(0.96f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                    )
                },
            )
            // The "free" campaign id has no covered overlay; every other campaign draws a 7 px
            // green line over steps inside zones.
            if (mapData.campaign.id != "free") {
                val coveredTrustedSegments = coveredTrackSegments(points, mapData.zones)
                addGeoJsonLayer(
                    style,
                    state,
                    sourceId = "ig1-covered-segment-source-$index",
                    layerId = "ig1-covered-segment-line-$index",
                    geoJson = lineFeatureCollection(coveredTrustedSegments),
                    layerFactory = { sourceId ->
                        LineLayer("ig1-covered-segment-line-$index", sourceId).withProperties(
                            PropertyFactory.lineColor("#16A34A"),
                            PropertyFactory.lineWidth(7f),
                            PropertyFactory.lineOpacity(0.98f),
                        )
                    },
                )
            }
            // With no valid live position for this worker, the track's last point marks the worker
            // and is added to the tap targets.
            if (segment.workerId !in validLiveWorkerIds) {
                points.lastOrNull()?.let { lastPoint ->
                    state.workerTapPoints.add(TapWorkerPoint(lastPoint.workerName ?: "Repartidor", lastPoint.latitude, lastPoint.longitude))
                    addWorkerPointLayer(
                        style = style,
                        state = state,
                        sourceId = "ig1-worker-segment-position-source-$index",
                        circleLayerId = "ig1-worker-segment-position-circle-$index",
                        labelLayerId = "ig1-worker-segment-position-label-$index",
                        point = lastPoint,
                        color = color,
                    )
                }
            }
        }
    }

    // Raw GPS points are grouped into tracks only when their session has no server segment. A
    // point with no session at all is kept, since the segment set never holds null.
    val legacyGroups = mapData.gps
        .filter { point ->
            !point.latitude.isInfinite() &&
                !point.latitude.isNaN() &&
                !point.longitude.isInfinite() &&
                !point.longitude.isNaN()
        }
        .filter { point -> (point.deliverySessionId ?: point.sessionId) !in segmentSessionIds }
        .groupBy { point ->
            val worker = point.workerId ?: "libre"
            // The same value for every point of this map, so it labels the key but never splits
            // groups.
            val campaign = mapData.campaign.id.takeIf { it.isNotBlank() } ?: "free"
            // The first 10 characters of the timestamp, the date part of an ISO value, so one
            // session over two days gives two groups.
            val day = point.recordedAt?.take(10).orEmpty()
            // Prefers the delivery session, then the plain session; points with neither share the
            // fallback key.
            val session = point.deliverySessionId ?: point.sessionId ?: "sin-sesion"
            "$worker|$campaign|$session|$day"
        }

    // Sorting by key keeps the group order, and with it the ids and colours, the same between
    // polls.
    legacyGroups.toSortedMap().entries.forEachIndexed { index, (_, points) ->
        val absoluteIndex = index + mapData.segments.size
        val firstPoint = points.firstOrNull()
        val color = firstPoint?.workerColor
            ?: mapData.workers.firstOrNull { it.id == firstPoint?.workerId }?.color
            ?: WORKER_COLORS[absoluteIndex % WORKER_COLORS.size]
        // Ordered by timestamp text; points without a time sort first because they compare as
        // empty strings.
        val ordered = points.sortedBy { it.recordedAt.orEmpty() }
        ordered.forEach { point -> boundsPoints.add(LatLng(point.latitude, point.longitude)) }
        // Split the same way as the segments.
        val trustedSegments = trustedTrackSegments(ordered)

        // Same shadow-and-line pair as the segments, under separate id prefixes.
        addGeoJsonLayer(
            style,
            state,
            sourceId = "ig1-track-shadow-source-$absoluteIndex",
            layerId = "ig1-track-shadow-$absoluteIndex",
            geoJson = lineFeatureCollection(trustedSegments),
            layerFactory = { sourceId ->
                LineLayer("ig1-track-shadow-$absoluteIndex", sourceId).withProperties(
                    PropertyFactory.lineColor("#0F172A"),
                    PropertyFactory.lineWidth(10f),
                    PropertyFactory.lineOpacity(0.48f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                )
            },
        )
        addGeoJsonLayer(
            style,
            state,
            sourceId = "ig1-track-source-$absoluteIndex",
            layerId = "ig1-track-line-$absoluteIndex",
            geoJson = lineFeatureCollection(trustedSegments),
            layerFactory = { sourceId ->
                LineLayer("ig1-track-line-$absoluteIndex", sourceId).withProperties(
                    PropertyFactory.lineColor(color),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineOpacity(0.96f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                )
            },
        )
        // Same rule as for segments: no covered overlay for the "free" campaign id.
        if (mapData.campaign.id != "free") {
            val coveredTrustedSegments = coveredTrackSegments(ordered, mapData.zones)
            addGeoJsonLayer(
                style,
                state,
                sourceId = "ig1-covered-track-source-$absoluteIndex",
                layerId = "ig1-covered-track-line-$absoluteIndex",
                geoJson = lineFeatureCollection(coveredTrustedSegments),
                layerFactory = { sourceId ->
                    LineLayer("ig1-covered-track-line-$absoluteIndex", sourceId).withProperties(
                        PropertyFactory.lineColor("#16A34A"),
                        PropertyFactory.lineWidth(7f),
                        PropertyFactory.lineOpacity(0.98f),
                    )
                },
            )
        }
        // End marker of the group, left out when this worker already has a live marker.
        ordered.lastOrNull()
            ?.takeUnless { it.workerId in validLiveWorkerIds }
            ?.let { lastPoint ->
                state.workerTapPoints.add(TapWorkerPoint(lastPoint.workerName ?: "Repartidor", lastPoint.latitude, lastPoint.longitude))
                addWorkerPointLayer(
                    style = style,
                    state = state,
                    sourceId = "ig1-worker-position-source-$absoluteIndex",
                    circleLayerId = "ig1-worker-position-circle-$absoluteIndex",
                    labelLayerId = "ig1-worker-position-label-$absoluteIndex",
                    point = lastPoint,
                    color = color,
                )
            }
    }

    // Live markers are drawn last, so they sit above every track line.
    mapData.workers.forEachIndexed { index, worker ->
        val latitude = worker.latitude
        val longitude = worker.longitude
        if (
            latitude != null &&
            longitude != null &&
            !latitude.isInfinite() &&
            !latitude.isNaN() &&
            !longitude.isInfinite() &&
            !longitude.isNaN()
        ) {
            // Only finite live positions reach the bounds and the tap targets.
            boundsPoints.add(LatLng(latitude, longitude))
            // Wraps the worker in a GPS DTO so the shared marker code can draw its name and
            // heading.
            val workerPoint = MapGpsPointDto(
                id = "worker-${worker.id}",
                workerId = worker.id,
                workerName = worker.name,
                workerColor = worker.color,
                deliverySessionId = null,
                sessionId = null,
                latitude = latitude,
                longitude = longitude,
                accuracy = null,
                heading = worker.heading,
                matchedToZone = false,
                outsideZone = false,
                distanceToZoneMeters = null,
                eventType = null,
                deviceStatus = null,
                isStaleSegment = false,
                recordedAt = null,
            )
            // The palette fallback uses the worker's position in this list, not a track index.
            val color = worker.color ?: WORKER_COLORS[index % WORKER_COLORS.size]
            state.workerTapPoints.add(TapWorkerPoint(worker.name, latitude, longitude))
            // Radius 8 makes live markers a little larger than track end markers, which use the
            // default 7.
            addWorkerPointLayer(
                style = style,
                state = state,
                sourceId = "ig1-live-worker-source-$index",
                circleLayerId = "ig1-live-worker-circle-$index",
                labelLayerId = "ig1-live-worker-label-$index",
                point = workerPoint,
                color = color,
                radius = 8f,
            )
        }
    }
}

private fun addMapEvents(
    style: Style,
    state: NativeMapState,
    mapData: CampaignMapDto,
    boundsPoints: MutableList<LatLng>,
) {
    // Photos or incidents with a missing or non-finite position are dropped; the index is used
    // only for fallback ids.
    val photoPoints = mapData.photos.mapIndexedNotNull { index, photo ->
        photo.toNativeEventPoint(index)
    }
    val incidentPoints = mapData.incidents.mapIndexedNotNull { index, incident ->
        incident.toNativeEventPoint(index)
    }

    // Event positions count for the first camera fit.
    photoPoints.forEach { point -> boundsPoints.add(LatLng(point.latitude, point.longitude)) }
    incidentPoints.forEach { point -> boundsPoints.add(LatLng(point.latitude, point.longitude)) }

    // Photos are sky-blue circles labelled "F", and incidents below are red ones labelled "!".
    addEventPointLayers(
        style = style,
        state = state,
        sourceId = "ig1-photo-events-source",
        circleLayerId = "ig1-photo-events-circle",
        labelLayerId = "ig1-photo-events-label",
        points = photoPoints,
        color = "#0EA5E9",
    )
    addEventPointLayers(
        style = style,
        state = state,
        sourceId = "ig1-incident-events-source",
        circleLayerId = "ig1-incident-events-circle",
        labelLayerId = "ig1-incident-events-label",
        points = incidentPoints,
        color = "#DC2626",
    )
}

/**
 * Needs both coordinates finite. A blank or missing id becomes "photo-<index>".
 */
private fun MapPhotoDto.toNativeEventPoint(index: Int): NativeMapEventPoint? {
    val lat = latitude ?: return null
    val lng = longitude ?: return null
    if (
        lat.isInfinite() ||
        lat.isNaN() ||
        lng.isInfinite() ||
        lng.isNaN()
    ) {
        return null
    }
    return NativeMapEventPoint(
        id = id?.takeIf { it.isNotBlank() } ?: "photo-$index",
        label = "F",
        latitude = lat,
        longitude = lng,
    )
}

/**
 * Same rules as for photos, with "incident-<index>" ids and the "!" label.
 */
private fun MapIncidentDto.toNativeEventPoint(index: Int): NativeMapEventPoint? {
    val lat = latitude ?: return null
    val lng = longitude ?: return null
    if (
        lat.isInfinite() ||
        lat.isNaN() ||
        lng.isInfinite() ||
        lng.isNaN()
    ) {
        return null
    }
    return NativeMapEventPoint(
        id = id?.takeIf { it.isNotBlank() } ?: "incident-$index",
        label = "!",
        latitude = lat,
        longitude = lng,
    )
}

/**
 * Puts all points of one kind on one source with a circle layer and a label layer.
 */
private fun addEventPointLayers(
    style: Style,
    state: NativeMapState,
    sourceId: String,
    circleLayerId: String,
    labelLayerId: String,
    points: List<NativeMapEventPoint>,
    color: String,
) {
    // Layers go before their source, because a source can't be removed while a layer still uses
    // it.
    runCatching { style.removeLayer(labelLayerId) }
    runCatching { style.removeLayer(circleLayerId) }
    runCatching { style.removeSource(sourceId) }
    // An empty list leaves the old layers removed and adds nothing, so there is no empty source or
    // layer.
    if (points.isEmpty()) return

    // Any failure in adding is swallowed, and the ids below are recorded only when every add
    // succeeded.
    runCatching {
        style.addSource(GeoJsonSource(sourceId, eventFeatureCollection(points)))
        style.addLayer(
            CircleLayer(circleLayerId, sourceId).withProperties(
                PropertyFactory.circleColor(color),
                PropertyFactory.circleRadius(7.0f),
                PropertyFactory.circleOpacity(0.98f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
                PropertyFactory.circleStrokeWidth(2.4f),
            ),
        )
        style.addLayer(
            SymbolLayer(labelLayerId, sourceId).withProperties(
                PropertyFactory.textField("{label}"),
                PropertyFactory.textSize(11.0f),
                PropertyFactory.textColor("#FFFFFF"),
                PropertyFactory.textHaloColor("#0F172A"),
                PropertyFactory.textHaloWidth(1.2f),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            ),
        )
        // Recorded so that the next render's clearDynamicLayers removes these too.
        state.dynamicSourceIds.add(sourceId)
        state.dynamicLayerIds.add(circleLayerId)
        state.dynamicLayerIds.add(labelLayerId)
    }
}

/**
 * Shows the point chosen on the map, e.g. for a new meeting point, as an amber marker labelled
 * "Punto elegido".
 */
private fun addSelectedPoint(
    style: Style,
    state: NativeMapState,
    latLng: Pair<Double, Double>?,
    boundsPoints: MutableList<LatLng>,
) {
    // No chosen point means nothing is drawn; a non-finite coordinate is treated the same way.
    val latitude = latLng?.first ?: return
    val longitude = latLng.second
    if (
        latitude.isInfinite() ||
        latitude.isNaN() ||
        longitude.isInfinite() ||
        longitude.isNaN()
    ) {
        return
    }
    // Counts for bounds, so the first fit includes the chosen point.
    boundsPoints.add(LatLng(latitude, longitude))
    // Drawn with the worker marker, so it also gets an arrow. Its heading is null, so the arrow
    // points north.
    addWorkerPointLayer(
        style = style,
        state = state,
        sourceId = "ig1-selected-meeting-point-source",
        circleLayerId = "ig1-selected-meeting-point-circle",
        labelLayerId = "ig1-selected-meeting-point-label",
        point = MapGpsPointDto(
            id = "selected-meeting-point",
            workerId = null,
            workerName = "Punto elegido",
            workerColor = null,
            deliverySessionId = null,
            sessionId = null,
            latitude = latitude,
            longitude = longitude,
            accuracy = null,
            heading = null,
            matchedToZone = false,
            outsideZone = false,
            distanceToZoneMeters = null,
            eventType = null,
            deviceStatus = null,
            isStaleSegment = false,
            recordedAt = null,
        ),
        color = "#F59E0B",
        radius = 9f,
    )
}

/**
 * Draws one point as a white-ringed circle, a heading arrow and a name label above it, all three
 * layers on one source.
 */
private fun addWorkerPointLayer(
    style: Style,
    state: NativeMapState,
    sourceId: String,
    circleLayerId: String,
    labelLayerId: String,
    point: MapGpsPointDto,
    color: String,
    radius: Float = 7f,
) {
    // The arrow id comes from the circle id, e.g. "ig1-live-worker-circle-2" becomes
    // "ig1-live-worker-arrow-2", so callers must put "circle" in circleLayerId.
    val arrowLayerId = circleLayerId.replace("circle", "arrow")
    // All three layers are removed before the source, which can only be removed once no layer uses
    // it.
    runCatching { style.removeLayer(labelLayerId) }
    runCatching { style.removeLayer(arrowLayerId) }
    runCatching { style.removeLayer(circleLayerId) }
    runCatching { style.removeSource(sourceId) }

    runCatching {
        style.addSource(GeoJsonSource(sourceId, pointFeatureCollection(point)))
        // The circle radius is the given radius plus 5: 12 by default, 13 for live workers and 14
        // for the chosen point.
        style.addLayer(
            CircleLayer(circleLayerId, sourceId).withProperties(
                PropertyFactory.circleColor(color),
                PropertyFactory.circleOpacity(0.98f),
                PropertyFactory.circleRadius(radius + 5f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
                PropertyFactory.circleStrokeWidth(3.2f),
            ),
        )
        // Arrow size grows with the marker: the default radius 7 gives 19.6, and 8 gives 22.4.
        style.addLayer(
            SymbolLayer(arrowLayerId, sourceId).withProperties(
                PropertyFactory.textField(">"),
                PropertyFactory.textSize(2.8f * radius),
                PropertyFactory.textColor("#FFFFFF"),
                PropertyFactory.textHaloColor("#0F172A"),
                PropertyFactory.textHaloWidth(1.4f),
                PropertyFactory.textRotate(arrowTextBearing(point.heading)),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            ),
        )
        // The label reads the feature's "label" property and is shifted 1.45 ems upward, above the
        // circle.
        style.addLayer(
            SymbolLayer(labelLayerId, sourceId).withProperties(
                PropertyFactory.textField("{label}"),
                PropertyFactory.textSize(13.0f),
                PropertyFactory.textColor("#0F172A"),
                PropertyFactory.textHaloColor("#FFFFFF"),
                PropertyFactory.textHaloWidth(2.4f),
                PropertyFactory.textOffset(arrayOf(0f, -1.45f)),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            ),
        )
        // Only recorded when all adds succeeded; otherwise this render's clearing step will not
        // know these ids.
        state.dynamicSourceIds.add(sourceId)
        state.dynamicLayerIds.add(circleLayerId)
        state.dynamicLayerIds.add(arrowLayerId)
        state.dynamicLayerIds.add(labelLayerId)
    }
}

/**
 * Maps any heading into [0, 360); null, infinite or NaN counts as 0.
 */
private fun normalizedBearing(value: Double?): Float {
    val safe = value?.takeIf { !it.isInfinite() && !it.isNaN() } ?: 0.0
    // Adding 360 handles negative values, e.g. -30 % 360 is -30, then 330, then 330 again; 725
    // gives 5.
    val normalized = ((safe % 360.0) + 360.0) % 360.0
    return normalized.toFloat()
}

// The ">" glyph points east, so it is turned back by 90 degrees
private fun arrowTextBearing(value: Double?): Float {
    // Heading 90 (east) gives rotation 0, so the glyph stays pointing east; heading 0 gives -90,
    // pointing north.
    return normalizedBearing(value) - 90f
}

/**
 * Turns a server segment into ordered GPS points. It fills each point's missing fields from the
 * segment and, when fewer than two usable points remain, rebuilds them from the segment's
 * coordinates and start and end positions.
 */
private fun MapTrackSegmentDto.toMapPoints(index: Int): List<MapGpsPointDto> {
    // A blank or missing id falls back to "segment-<index>", which prefixes every generated point
    // id.
    val stableSegmentId = id?.takeIf { it.isNotBlank() } ?: "segment-$index"
    // Non-finite points are dropped before indexing, so generated ids count only the kept points.
    val cleanPoints = points
        .filter { point ->
            !point.latitude.isInfinite() &&
                !point.latitude.isNaN() &&
                !point.longitude.isInfinite() &&
                !point.longitude.isNaN()
        }
        .mapIndexed { pointIndex, point ->
            point.copy(
                id = point.id?.takeIf { it.isNotBlank() } ?: "$stableSegmentId-point-$pointIndex",
                workerId = point.workerId ?: workerId,
                workerName = point.workerName ?: workerName,
                workerColor = point.workerColor ?: workerColor,
                deliverySessionId = point.deliverySessionId ?: deliverySessionId,
                sessionId = point.sessionId ?: deliverySessionId,
            )
        }
        .sortedBy { it.recordedAt.orEmpty() }

    // Two or more real points are enough to draw; the fallback below is not used then.
    if (cleanPoints.size >= 2) return cleanPoints

    // Too few GPS points: rebuild the line from the [lng, lat] coordinates and the start/end positions
    val fallbackPoints = coordinates
        .mapIndexedNotNull { coordinateIndex, coordinate ->
            val longitude = coordinate.getOrNull(0)
            // Coordinates are read as [lng, lat]; a pair with a missing or non-finite value is
            // skipped.
            val latitude = coordinate.getOrNull(1)
            if (
                longitude == null ||
                latitude == null ||
                longitude.isInfinite() ||
                longitude.isNaN() ||
                latitude.isInfinite() ||
                latitude.isNaN()
            ) {
                null
            } else {
                MapGpsPointDto(
                    id = "$stableSegmentId-$coordinateIndex",
                    workerId = workerId,
                    workerName = workerName,
                    workerColor = workerColor,
                    deliverySessionId = deliverySessionId,
                    sessionId = null,
                    latitude = latitude,
                    longitude = longitude,
                    accuracy = null,
                    heading = null,
                    matchedToZone = true,
                    outsideZone = false,
                    distanceToZoneMeters = null,
                    eventType = null,
                    deviceStatus = null,
                    isStaleSegment = false,
                    recordedAt = when (coordinateIndex) {
                        // The first coordinate gets the segment start time. With a single
                        // coordinate, index 0 is also the last index and takes this branch.
                        0 -> startedAt
                        // The last coordinate gets the end time, or the last point time when there
                        // is none; middle coordinates have no time.
                        coordinates.lastIndex -> endedAt ?: lastPointAt
                        else -> null
                    },
                )
            }
        }
        .toMutableList()

    // A finite start position either stamps the first coordinate, when it is the same place, or is
    // put in front of it.
    val startLat = startLatitude
    val startLng = startLongitude
    if (
        startLat != null &&
        startLng != null &&
        !startLat.isInfinite() &&
        !startLat.isNaN() &&
        !startLng.isInfinite() &&
        !startLng.isNaN()
    ) {
        val trackedStart = MapGpsPointDto(
            id = "$stableSegmentId-start",
            workerId = workerId,
            workerName = workerName,
            workerColor = workerColor,
            deliverySessionId = deliverySessionId,
            sessionId = null,
            latitude = startLat,
            longitude = startLng,
            accuracy = null,
            heading = null,
            matchedToZone = true,
            outsideZone = false,
            distanceToZoneMeters = null,
            eventType = null,
            deviceStatus = null,
            isStaleSegment = false,
            recordedAt = startedAt,
        )
        // Same place means within 1e-7 degrees on both axes, so the start time is set without
        // adding a duplicate point.
        if (fallbackPoints.firstOrNull()?.isSamePosition(trackedStart) == true) {
            fallbackPoints[0] = fallbackPoints.first().copy(recordedAt = startedAt)
        } else {
            fallbackPoints.add(0, trackedStart)
        }
    }

    val endLat = endLatitude
    val endLng = endLongitude
    if (
        endLat != null &&
        endLng != null &&
        !endLat.isInfinite() &&
        !endLat.isNaN() &&
        !endLng.isInfinite() &&
        !endLng.isNaN()
    ) {
        // The end position is handled like the start, but is compared with the last point and
        // appended.
        val trackedEnd = MapGpsPointDto(
            id = "$stableSegmentId-end",
            workerId = workerId,
            workerName = workerName,
            workerColor = workerColor,
            deliverySessionId = deliverySessionId,
            sessionId = null,
            latitude = endLat,
            longitude = endLng,
            accuracy = null,
            heading = null,
            matchedToZone = true,
            outsideZone = false,
            distanceToZoneMeters = null,
            eventType = null,
            deviceStatus = null,
            isStaleSegment = false,
            recordedAt = endedAt ?: lastPointAt,
        )
        val lastIndex = fallbackPoints.lastIndex
        // With no coordinates and equal start and end, the end only restamps the start point. That
        // leaves one point, and the caller skips the segment.
        if (lastIndex >= 0 && fallbackPoints.last().isSamePosition(trackedEnd)) {
            fallbackPoints[lastIndex] = fallbackPoints.last().copy(
                recordedAt = endedAt ?: lastPointAt,
            )
        } else {
            fallbackPoints.add(trackedEnd)
        }
    }

    // Can still hold fewer than two points, e.g. no coordinates and no start or end; addTracks
    // then draws nothing for it.
    return fallbackPoints
}

/**
 * 1e-7 degrees is about 1 cm of latitude, so only practically identical positions match.
 */
private fun MapGpsPointDto.isSamePosition(other: MapGpsPointDto): Boolean {
    return abs(latitude - other.latitude) < 0.0000001 &&
        abs(longitude - other.longitude) < 0.0000001
}

private const val SHOW_ROUTE_ENDPOINTS = false

private fun addRouteEndpointMarkers(
    style: Style,
    state: NativeMapState,
    sourceId: String,
    circleLayerId: String,
    labelLayerId: String,
    start: MapGpsPointDto,
    end: MapGpsPointDto,
    color: String,
    number: Int,
) {
    runCatching { style.removeLayer(labelLayerId) }
    runCatching { style.removeLayer(circleLayerId) }
    runCatching { style.removeSource(sourceId) }

    runCatching {
        style.addSource(GeoJsonSource(sourceId, routeEndpointFeatureCollection(start, end, number)))
        style.addLayer(
            CircleLayer(circleLayerId, sourceId).withProperties(
                PropertyFactory.circleColor(color),
                PropertyFactory.circleRadius(9f),
                PropertyFactory.circleOpacity(0.98f),
            ),
        )
        style.addLayer(
            SymbolLayer(labelLayerId, sourceId).withProperties(
                PropertyFactory.textField("{label}"),
                PropertyFactory.textSize(11.0f),
                PropertyFactory.textColor("#FFFFFF"),
                PropertyFactory.textHaloColor("#0F172A"),
                PropertyFactory.textHaloWidth(1.4f),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            ),
        )
        state.dynamicSourceIds.add(sourceId)
        state.dynamicLayerIds.add(circleLayerId)
        state.dynamicLayerIds.add(labelLayerId)
    }
}

/**
 * Draws the meeting point as a plain amber circle with no label, on fixed ids that each render
 * replaces.
 */
private fun addMeetingPoint(
    style: Style,
    state: NativeMapState,
    meetingPoint: MeetingPointDto?,
    boundsPoints: MutableList<LatLng>,
) {
    meetingPoint ?: return
    // The coordinates go into the bounds and the feature as given, with no finiteness check here.
    boundsPoints.add(LatLng(meetingPoint.latitude, meetingPoint.longitude))
    addGeoJsonLayer(
        style,
        state,
        sourceId = "ig1-meeting-point-source",
        layerId = "ig1-meeting-point-circle",
        geoJson = pointFeatureCollection(
            MapGpsPointDto(
                id = meetingPoint.id,
                workerId = null,
                workerName = null,
                workerColor = null,
                deliverySessionId = null,
                sessionId = null,
                latitude = meetingPoint.latitude,
                longitude = meetingPoint.longitude,
                accuracy = null,
                heading = null,
                matchedToZone = false,
                outsideZone = false,
                distanceToZoneMeters = null,
                eventType = null,
                deviceStatus = null,
                isStaleSegment = false,
                recordedAt = null,
            ),
        ),
        layerFactory = { sourceId ->
            CircleLayer("ig1-meeting-point-circle", sourceId).withProperties(
                PropertyFactory.circleColor("#F59E0B"),
                PropertyFactory.circleRadius(9f),
                PropertyFactory.circleOpacity(1f),
            )
        },
    )
}

/**
 * Replaces one source and one layer under fixed ids. layerId must equal the id the factory gives
 * its layer, or the removal here and in clearDynamicLayers misses it.
 */
private fun addGeoJsonLayer(
    style: Style,
    state: NativeMapState,
    sourceId: String,
    layerId: String,
    geoJson: String,
    layerFactory: (String) -> Layer,
) {
    // Layer first, since the source can't be removed while the layer uses it.
    runCatching { style.removeLayer(layerId) }
    runCatching { style.removeSource(sourceId) }

    // A failing add is swallowed, and then nothing is recorded for clearing.
    runCatching {
        style.addSource(GeoJsonSource(sourceId, geoJson))
        style.addLayer(layerFactory(sourceId))
        // Recorded only after both adds succeed.
        state.dynamicSourceIds.add(sourceId)
        state.dynamicLayerIds.add(layerId)
    }
}

/**
 * Removes everything the last render recorded, layers in reverse order of adding and then the
 * sources, and empties both lists. Errors, such as an id already gone, are ignored.
 */
private fun clearDynamicLayers(style: Style, state: NativeMapState) {
    state.dynamicLayerIds.asReversed().forEach { layerId ->
        runCatching { style.removeLayer(layerId) }
    }
    state.dynamicSourceIds.asReversed().forEach { sourceId ->
        runCatching { style.removeSource(sourceId) }
    }
    state.dynamicLayerIds.clear()
    state.dynamicSourceIds.clear()
}

/**
 * Case-insensitive: "Covered", "COMPLETED" and "finished" all count. A null or any other status
 * counts as pending.
 */
private fun ZoneDto.isCoveredZone(): Boolean {
    val normalizedStatus = status?.lowercase(Locale.ROOT)
    return normalizedStatus in setOf("covered", "completed", "finished")
}

/**
 * Builds a FeatureCollection from the zones' GeoJSON. Zones without a shape or with text that
 * doesn't parse are left out, so an empty list gives an empty collection.
 */
private fun zoneFeatureCollection(zones: List<ZoneDto>): String {
    val features = JSONArray()
    zones.forEach { zone ->
        val geoJsonText = zone.geojson.toString()
        if (geoJsonText != "null") {
            val geoJson = runCatching { JSONObject(geoJsonText) }.getOrNull()
            if (geoJson != null) {
                // A Feature is used as it is; any other object is treated as a geometry and
                // wrapped in a Feature.
                val feature = if (geoJson.optString("type") == "Feature") {
                    geoJson
                } else {
                    JSONObject()
                        .put("type", "Feature")
                        .put("geometry", geoJson)
                }
                // Replaces any properties the zone's Feature carried with the zone id and name.
                feature.put(
                    "properties",
                    JSONObject()
                        .put("zone_id", zone.id)
                        .put("name", zone.name),
                )
                features.put(feature)
            }
        }
    }
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

/**
 * Each inner list becomes one LineString in [lng, lat] order.
 */
private fun lineFeatureCollection(grouped: List<List<MapGpsPointDto>>): String {
    val features = JSONArray()
    // Lists of one point or none can't form a line and are left out; an empty result is still a
    // valid collection.
    grouped.filter { it.size > 1 }.forEach { points ->
        val coordinates = JSONArray()
        points.forEach { point ->
            coordinates.put(JSONArray().put(point.longitude).put(point.latitude))
        }
        features.put(
            JSONObject()
                .put("type", "Feature")
                .put(
                    "geometry",
                    JSONObject()
                        .put("type", "LineString")
                        .put("coordinates", coordinates),
                ),
        )
    }
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

/**
 * Builds a one-feature collection holding the point, its label and its heading.
 */
private fun pointFeatureCollection(point: MapGpsPointDto): String {
    // A blank or missing name is shown as "Repartidor".
    val label = point.workerName?.takeIf { it.isNotBlank() } ?: "Repartidor"
    val properties = JSONObject()
        .put("label", label)
        .put("heading", point.heading ?: 0.0)
    val geometry = JSONObject()
        .put("type", "Point")
        .put(
            "coordinates",
            JSONArray().put(point.longitude).put(point.latitude),
        )
    val feature = JSONObject()
        .put("type", "Feature")
        .put("properties", properties)
        .put("geometry", geometry)
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", JSONArray().put(feature))
        .toString()
}

/**
 * One Point feature per event, carrying its id and its one-character label for the label layer.
 */
private fun eventFeatureCollection(points: List<NativeMapEventPoint>): String {
    val features = JSONArray()
    points.forEach { point ->
        features.put(
            JSONObject()
                .put("type", "Feature")
                .put(
                    "properties",
                    JSONObject()
                        .put("id", point.id)
                        .put("label", point.label),
                )
                .put(
                    "geometry",
                    JSONObject()
                        .put("type", "Point")
                        .put("coordinates", JSONArray().put(point.longitude).put(point.latitude)),
                ),
        )
    }
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

private fun routeEndpointFeatureCollection(
    start: MapGpsPointDto,
    end: MapGpsPointDto,
    number: Int,
): String {
    val features = JSONArray()
    addEndpointFeature(features, start, listOf("Inicio $number", formatEndpointTime(start.recordedAt)).filter { it.isNotBlank() }.joinToString(" "))
    if (!start.isSamePosition(end)) {
        addEndpointFeature(features, end, listOf("Fin $number", formatEndpointTime(end.recordedAt)).filter { it.isNotBlank() }.joinToString(" "))
    }
    return JSONObject()
        .put("type", "FeatureCollection")
        .put("features", features)
        .toString()
}

private fun addEndpointFeature(features: JSONArray, point: MapGpsPointDto, label: String) {
    features.put(
        JSONObject()
            .put("type", "Feature")
            .put("properties", JSONObject().put("label", label))
            .put(
                "geometry",
                JSONObject()
                    .put("type", "Point")
                    .put("coordinates", JSONArray().put(point.longitude).put(point.latitude)),
            ),
    )
}

private val ENDPOINT_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

private fun formatEndpointTime(value: String?): String {
    if (value.isNullOrBlank()) return ""
    val cleanValue = value.trim().replace(' ', 'T')
    return runCatching {
        OffsetDateTime.parse(cleanValue)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(ENDPOINT_TIME_FORMATTER)
    }.getOrNull()
        ?: runCatching {
            Instant.parse(cleanValue).atZone(ZoneId.systemDefault()).format(ENDPOINT_TIME_FORMATTER)
        }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(cleanValue).atZone(ZoneId.systemDefault()).format(ENDPOINT_TIME_FORMATTER)
        }.getOrNull()
        ?: value.trim().let { if (it.length >= 16) it.substring(11, 16) else "" }
}

// Splits the track wherever consecutive points should not be joined by a line
private fun trustedTrackSegments(points: List<MapGpsPointDto>): List<List<MapGpsPointDto>> {
    // With fewer than two points no line is possible, so the result is empty.
    if (points.size < 2) return emptyList()
    val safeSegments = mutableListOf<List<MapGpsPointDto>>()
    var currentSegment = mutableListOf<MapGpsPointDto>()

    fun flush() {
        // Pieces of a single point are dropped. For example, A,B,C,D with breaks before C and
        // before D gives only [A,B].
        if (currentSegment.size > 1) safeSegments.add(currentSegment)
        currentSegment = mutableListOf()
    }

    // Each break closes the current piece and starts a new one with the current point.
    points.forEachIndexed { index, point ->
        val previous = points.getOrNull(index - 1)
        // The first point has no previous one, so it always starts a piece.
        val sameTrack = previous != null && !shouldBreakTrack(previous, point)
        if (!sameTrack) {
            flush()
            currentSegment.add(point)
        } else if (currentSegment.isEmpty()) {
            currentSegment.add(previous!!)
            currentSegment.add(point)
        } else {
            currentSegment.add(point)
        }
    }

    flush()
    return safeSegments
}

// Keeps only the stretches where both ends of each step lie inside a work zone
private fun coveredTrackSegments(
    points: List<MapGpsPointDto>,
    zones: List<ZoneDto>,
): List<List<MapGpsPointDto>> {
    // Steps count only when both ends are inside a zone and the track does not break there. For
    // example, A,B inside, C outside and D,E inside give [A,B] and [D,E].
    val coveredSegments = mutableListOf<List<MapGpsPointDto>>()
    var currentSegment = mutableListOf<MapGpsPointDto>()

    fun flush() {
        if (currentSegment.size > 1) coveredSegments.add(currentSegment)
        currentSegment = mutableListOf()
    }

    points.forEachIndexed { index, point ->
        val previous = points.getOrNull(index - 1)
        // Uses every zone whatever its status, and leaves out only the excluded and forbidden
        // types.
        val currentInsideZone = pointInsideAnyZone(point, zones)
        val previousInsideZone = previous?.let { pointInsideAnyZone(it, zones) } == true
        val sameTrack = previous != null && !shouldBreakTrack(previous, point)

        // Any step that fails one of the three tests closes the current piece.
        if (currentInsideZone && previousInsideZone && sameTrack) {
            if (currentSegment.isEmpty()) currentSegment.add(previous!!)
            currentSegment.add(point)
        } else {
            flush()
        }
    }

    flush()
    return coveredSegments
}

/**
 * True when worker, session, day or a jump separates the two points. Session uses the delivery
 * session first, then the plain one.
 */
private fun shouldBreakTrack(previous: MapGpsPointDto, current: MapGpsPointDto): Boolean {
    val previousSession = previous.deliverySessionId ?: previous.sessionId
    val currentSession = current.deliverySessionId ?: current.sessionId
    // Compares the first 10 characters of each timestamp, the date part of ISO text; two missing
    // times count as the same day.
    val previousDay = previous.recordedAt?.take(10)
    val currentDay = current.recordedAt?.take(10)
    return previous.workerId != current.workerId ||
        previousSession != currentSession ||
        previousDay != currentDay ||
        shouldSplitVisualJump(previous, current)
}

// Treats large or implausibly fast jumps between points as gaps in the track
private fun shouldSplitVisualJump(previous: MapGpsPointDto, current: MapGpsPointDto): Boolean {
    // Distance is computed first because a large enough gap splits the track without needing any
    // timestamp.
    val meters = distanceMeters(previous, current)
    // At 700 m or more the points are never joined.
    if (meters >= 700.0) return true

    val seconds = secondsBetween(previous.recordedAt, current.recordedAt)
    // With an unreadable time, or the same time on both points, only the distance decides: 120 m
    // or more splits.
    if (seconds == null || seconds <= 0.0) return meters >= 120.0

    // Speed in metres per second; timing is known and positive from here on.
    val speed = meters / seconds
    // Examples: 100 m in 10 s splits on the first rule, 200 m in 30 s on the second, 100 m in 200
    // s on the fourth, and 150 m in 20 s on speed, 7.5 against 5.5. 150 m in 30 s is joined.
    return when {
        seconds <= 15.0 && meters >= 80.0 -> true
        seconds <= 45.0 && meters >= 160.0 -> true
        seconds <= 120.0 && meters >= 220.0 -> true
        seconds > 120.0 && meters >= 80.0 -> true
        meters >= 80.0 && speed > 5.5 -> true
        else -> false
    }
}

/**
 * Returns null when either time can't be parsed. The absolute value makes the order of the two
 * times irrelevant, so the result is never negative.
 */
private fun secondsBetween(first: String?, second: String?): Double? {
    val firstInstant = parseInstant(first) ?: return null
    val secondInstant = parseInstant(second) ?: return null
    // Milliseconds are divided by 1000.0 to keep fractional seconds.
    return abs(Duration.between(firstInstant, secondInstant).toMillis() / 1000.0)
}

/**
 * Parses a timestamp with or without an offset. A value with no offset is read in the device's
 * time zone.
 */
private fun parseInstant(value: String?): Instant? {
    if (value.isNullOrBlank()) return null
    // A space between date and time is turned into "T", so "yyyy-MM-dd HH:mm:ss" text parses as
    // ISO.
    val cleanValue = value.trim().replace(' ', 'T')
    // Tries an instant first, then a value with an offset, then a local date-time; the first that
    // parses wins.
    return runCatching { Instant.parse(cleanValue) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(cleanValue).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(cleanValue).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
}

// Haversine distance in meters
private fun distanceMeters(first: MapGpsPointDto, second: MapGpsPointDto): Double {
    // Mean Earth radius in metres. For example, 0.001° of latitude comes out at about 111 m.
    val earthRadius = 6_371_000.0
    val latitudeDistance = Math.toRadians(second.latitude - first.latitude)
    val longitudeDistance = Math.toRadians(second.longitude - first.longitude)
    val firstLatitude = Math.toRadians(first.latitude)
    val secondLatitude = Math.toRadians(second.latitude)
    val value = sin(latitudeDistance / 2.0) * sin(latitudeDistance / 2.0) +
        cos(firstLatitude) * cos(secondLatitude) *
        sin(longitudeDistance / 2.0) * sin(longitudeDistance / 2.0)
    // Central angle between the two points; times the radius it gives the distance along the
    // surface.
    val angularDistance = 2.0 * atan2(sqrt(value), sqrt(1.0 - value))
    return earthRadius * angularDistance
}

/**
 * Adds every position of a zone's geometry to the bounds list, whether the zone is stored as a
 * Feature or as a bare geometry.
 */
private fun collectZoneBounds(zone: ZoneDto, output: MutableList<LatLng>) {
    val geoJsonText = zone.geojson.toString()
    if (geoJsonText == "null") return
    val geoJson = runCatching { JSONObject(geoJsonText) }.getOrNull() ?: return
    // A Feature without a geometry gives null here and adds nothing.
    val geometry = if (geoJson.optString("type") == "Feature") {
        geoJson.optJSONObject("geometry")
    } else {
        geoJson
    }
    // The coordinates may be nested at any depth, so the walk is recursive.
    collectCoordinates(geometry?.opt("coordinates"), output)
}

/**
 * Walks nested arrays and adds each position it finds. Non-array values are ignored.
 */
private fun collectCoordinates(value: Any?, output: MutableList<LatLng>) {
    when (value) {
        is JSONArray -> {
            // An array whose first two entries are numbers is one [lng, lat] position. Any other
            // array is walked entry by entry.
            if (value.length() >= 2 && value.opt(0) is Number && value.opt(1) is Number) {
                // Swapped into LatLng's latitude-first order.
                output.add(LatLng(value.optDouble(1), value.optDouble(0)))
            } else {
                for (index in 0 until value.length()) {
                    collectCoordinates(value.opt(index), output)
                }
            }
        }
    }
}

/**
 * Zones of type "excluded" or "forbidden" never count as inside; any other zone that contains the
 * point does.
 */
private fun pointInsideAnyZone(point: MapGpsPointDto, zones: List<ZoneDto>): Boolean {
    return zones
        .filter { zone -> zone.type != "excluded" && zone.type != "forbidden" }
        .any { zone -> pointInsideZone(point, zone) }
}

/**
 * Parses the zone's GeoJSON on each call. Only Polygon and MultiPolygon geometries can contain a
 * point, and unreadable or missing data counts as outside.
 */
private fun pointInsideZone(point: MapGpsPointDto, zone: ZoneDto): Boolean {
    val geoJsonText = zone.geojson.toString()
    if (geoJsonText == "null") return false
    val geoJson = runCatching { JSONObject(geoJsonText) }.getOrNull() ?: return false
    val geometry = if (geoJson.optString("type") == "Feature") {
        geoJson.optJSONObject("geometry")
    } else {
        geoJson
    } ?: return false
    val type = geometry.optString("type")
    val coordinates = geometry.optJSONArray("coordinates") ?: return false
    // A MultiPolygon contains the point when any of its polygons does.
    return when (type) {
        "Polygon" -> polygonContains(point, coordinates)
        "MultiPolygon" -> (0 until coordinates.length()).any { index ->
            polygonContains(point, coordinates.optJSONArray(index) ?: JSONArray())
        }
        else -> false
    }
}

/**
 * True when any ring of the polygon contains the point.
 */
private fun polygonContains(point: MapGpsPointDto, polygon: JSONArray): Boolean {
    return (0 until polygon.length()).any { index ->
        ringContains(point, polygon.optJSONArray(index) ?: JSONArray())
    }
}

// Ray casting over a ring of [lng, lat] pairs
private fun ringContains(point: MapGpsPointDto, ring: JSONArray): Boolean {
    // Even-odd rule: each edge crossed by a ray going east from the point flips the result.
    var inside = false
    // Starting from the last index makes the first edge run from the last position to the first,
    // which closes the ring.
    var previousIndex = ring.length() - 1
    for (index in 0 until ring.length()) {
        val current = ring.optJSONArray(index) ?: continue
        val previous = ring.optJSONArray(previousIndex) ?: continue
        val currentLng = current.optDouble(0)
        val currentLat = current.optDouble(1)
        val previousLng = previous.optDouble(0)
        val previousLat = previous.optDouble(1)
        // An edge counts when it spans the point's latitude and crosses the ray east of the point.
        // For example, in the square from (0,0) to (1,1), the point (0.5,0.5) crosses only the
        // edge at longitude 1, so it is inside.
        val crosses = ((currentLat > point.latitude) != (previousLat > point.latitude)) &&
            (point.longitude < (previousLng - currentLng) * (point.latitude - currentLat) / ((previousLat - currentLat).takeIf { it != 0.0 } ?: 0.0000001) + currentLng)
        if (crosses) inside = !inside
        previousIndex = index
    }
    return inside
}

/**
 * Base style with a single raster source of 256 px tiles from zoom 0 to 20. Every dynamic layer is
 * added on top of it.
 */
private const val BASE_STYLE_JSON = """
{
  "version": 8,
  "name": "Buzoneo Pro",
  "sources": {
    "osm-standard": {
      "type": "raster",
      "tiles": [
        "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
      ],
      "tileSize": 256,
      "attribution": "OpenStreetMap contributors"
    }
  },
  "layers": [
    {
      "id": "osm-standard",
      "type": "raster",
      "source": "osm-standard",
      "minzoom": 0,
      "maxzoom": 20
    }
  ]
}
"""

/**
 * With DEFAULT_LONGITUDE, the camera centre used at zoom 8 when the map has nothing to show.
 */
private const val DEFAULT_LATITUDE = 42.8782

private const val DEFAULT_LONGITUDE = -8.5448

/**
 * Fallback palette of 24 colours, picked by index modulo its size, so the 25th track reuses the
 * first colour.
 */
private val WORKER_COLORS = listOf(
    "#0f63ff",
    "#f59f00",
    "#16a34a",
    "#9333ea",
    "#dc2626",
    "#0891b2",
    "#be123c",
    "#14b8a6",
    "#f97316",
    "#4f46e5",
    "#84cc16",
    "#db2777",
    "#0ea5e9",
    "#a855f7",
    "#22c55e",
    "#eab308",
    "#ef4444",
    "#06b6d4",
    "#8b5cf6",
    "#10b981",
    "#f43f5e",
    "#6366f1",
    "#65a30d",
    "#d946ef",
)
