package es.lorvevio.buzoneo.ui

import android.content.Context
import es.lorvevio.buzoneo.data.remote.CampaignMapDto
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

// Hands the captured map state to the map setup once a context is available.
private class NativeCampaignMapViewFactory(
    private val view: MapView,
    private val state: NativeMapState,
    private val context: Context,
    private val dto: CampaignMapDto,
    private val meetingPoint: MeetingPointDto,
    private val pair: Pair<*, *>,
) : (Context) -> Unit {
    /**
     * The factory's stored context and the callback's context are passed separately, as context
     * and targetContext.
     */
    override fun invoke(targetContext: Context): Unit = onMapContextAvailable(
        mapView = view,
        state = state,
        context = context,
        dto = dto,
        meetingPoint = meetingPoint,
        styleState = pair,
        targetContext = targetContext,
    )
}

private data class NativeMapEventPoint(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
)

/**
 * Map state lives in plain mutable fields, so callers update it in place.
 */
private class NativeMapState {
    var lastDataStamp: String? = null
    var hasFittedBounds: Boolean = false
    var mapLibreMap: MapLibreMap? = null
    var onMapTap: ((Double, Double) -> Unit)? = null
    var styleReady: Boolean = false
    val workerTapPoints: MutableList<TapWorkerPoint> = mutableListOf()
    /**
     * linkedSetOf keeps ids in insertion order and stores a repeated id only once.
     */
    val dynamicSourceIds: MutableSet<String> = linkedSetOf()
    val dynamicLayerIds: MutableSet<String> = linkedSetOf()
}

private data class TapWorkerPoint(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)
