/*
 * A plain stand-in for the app's backend, which can't be had here: a small in-memory HTTP server on
 * okhttp3's MockWebServer that serves the endpoints of ApiService (data/remote/ApiService.kt) under
 * /api/ and nothing else. Every answer is computed from what the app sent and the state kept in
 * memory; accounts, clients and campaigns start from seed.json on the class path.
 */
package stubs.backend

import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.*
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Starts and stops the stand-in; tests call [start] and then [reset] before each test. */
object BackendStub {
    private var server: MockWebServer? = null
    private val backend = InMemoryBackend()

    /** Does nothing when the server already runs. */
    @Synchronized
    fun start(port: Int = 18080) {
        if (server != null) return
        backend.baseUrl = "http://127.0.0.1:$port/api/"
        server = MockWebServer().apply {
            dispatcher = backend
            start(InetAddress.getByName("127.0.0.1"), port)
        }
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** Restores the seed state: sessions, tracks, photos, commands and archives are dropped. */
    fun reset() = backend.reset()
}

/** Starts the stand-in on the port of the app's base URL and blocks. */
fun main() {
    BackendStub.start()
    println("Backend stand-in listening on http://127.0.0.1:18080/api/")
    Thread.currentThread().join()
}

private const val FREE = "free"
private val MANAGER_ROLES = setOf("supervisor", "admin")
private val COMMANDS = setOf("start_campaign", "start_free", "finish_distribution")
private val json = Json { ignoreUnknownKeys = true }

@Serializable
private data class Named(val id: String, val name: String)

@Serializable
private data class Account(
    val email: String, val password: String, val name: String, val role: String,
    @SerialName("worker_id") val workerId: String? = null, val color: String? = null,
)

@Serializable
private data class Campaign(
    val id: String, val name: String, @SerialName("client_id") val clientId: String? = null,
    @SerialName("service_type") val serviceType: String = "buzoneo_interior", val status: String = "active",
    @SerialName("starts_at") val startsAt: String? = null, @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("worker_instructions") val workerInstructions: String? = null,
    @SerialName("worker_ids") val workerIds: List<String> = emptyList(), val zones: List<JsonObject> = emptyList(),
)

@Serializable
private class Seed(val tenant: Named, val accounts: List<Account>, val clients: List<Named>, val campaigns: List<Campaign>)

/** A worker's device: what it tracks now (campaign id or "free", session) and the newest position it sent. */
private class WorkerState(
    var campaign: String? = null, var session: String? = null, var tracking: Boolean = false,
    var device: String? = null, var last: JsonObject? = null,
)

/** A stored GPS point; [data] is the point as the app sent it. */
private class Point(val id: Int, val worker: String, val campaign: String, val session: String, val data: JsonObject) {
    val latitude get() = data.num("latitude")!!
    val longitude get() = data.num("longitude")!!
    val at get() = data.str("recorded_at")!!
}

private class Photo(val id: String, val worker: String, val campaign: String, val fields: Map<String, String>, val bytes: ByteArray, val sha256: String)
private class Incident(val id: String, val worker: String, val campaign: String, val data: JsonObject, val at: String)
private class Command(val id: String, val worker: String, val command: String, val campaignId: String?)
private class Archive(val id: String, val scope: String, val campaignId: String?, val date: String, val createdAt: Instant, var downloadedAt: String? = null)

private class Meeting(
    val id: String, val title: String, val message: String?, val latitude: Double, val longitude: Double, val workers: List<String>,
    val acknowledged: MutableSet<String> = mutableSetOf(), val arrived: MutableSet<String> = mutableSetOf(),
)

private class HttpError(val code: Int, message: String) : Exception(message)

private enum class Access { PUBLIC, USER, WORKER, MANAGER }

/** One request being answered: the ids in its path, its JSON body and the caller. */
private class Call(val request: RecordedRequest, val args: List<String>, val token: String?, val account: Account?) {
    val body: JsonObject by lazy {
        val text = request.body.readUtf8()
        if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
    }
    val id get() = args[0]
    val user get() = account!!
    val worker get() = account!!.workerId!!
}

private class Route(val method: String, pattern: String, val access: Access, val handle: Call.() -> MockResponse) {
    private val parts = pattern.split('/')

    /** The path segments standing for "{}", or null when the path doesn't fit. */
    fun match(segments: List<String>): List<String>? {
        val pairs = parts.zip(segments).takeIf { segments.size == parts.size && it.all { (part, segment) -> part == "{}" || part == segment } }
        return pairs?.filter { it.first == "{}" }?.map { it.second }
    }
}

private class InMemoryBackend : Dispatcher() {
    var baseUrl = "http://127.0.0.1:18080/api/"
    private lateinit var seed: Seed
    private val campaigns = mutableListOf<Campaign>()
    private val tokens = mutableMapOf<String, Account>()
    private val workers = mutableMapOf<String, WorkerState>()
    private val lastSessions = mutableMapOf<Pair<String, String>, String>()
    private val points = mutableListOf<Point>()
    private val photos = mutableListOf<Photo>()
    private val incidents = mutableListOf<Incident>()
    private val meetings = mutableListOf<Meeting>()
    private val commands = mutableListOf<Command>()
    private val archives = mutableListOf<Archive>()
    private val supportReports = mutableListOf<JsonObject>()
    private val privacy = mutableMapOf<String, String>()
    private var dayClosedAt: String? = null
    private var dayReopenedAt: String? = null
    private var changedAt = now()
    private var seq = 0

    init {
        reset()
    }

    @Synchronized
    fun reset() {
        val text = javaClass.getResourceAsStream("/seed.json")?.use { it.readBytes().decodeToString() }
            ?: error("seed.json is not on the class path")
        seed = json.decodeFromString(Seed.serializer(), text)
        listOf(campaigns, points, photos, incidents, meetings, commands, archives, supportReports).forEach { it.clear() }
        listOf(tokens, workers, lastSessions, privacy).forEach { it.clear() }
        campaigns += seed.campaigns
        dayClosedAt = null; dayReopenedAt = null; changedAt = now(); seq = 0
    }

    private val routes = listOf(
        Route("POST", "mobile/login", Access.PUBLIC) { login() },
        Route("GET", "mobile/me", Access.USER) { ok(userJson(user)) },
        Route("POST", "mobile/logout", Access.USER) { tokens.remove(token.orEmpty()); ok(obj("status" to "logged_out")) },
        Route("POST", "mobile/privacy/accept", Access.USER) { acceptPrivacy() },
        Route("POST", "mobile/support/report", Access.USER) { supportReport() },
        Route("GET", "mobile/campaigns", Access.USER) { ok(obj("data" to visibleCampaigns(user).map(::campaignJson))) },
        Route("GET", "mobile/campaigns/{}", Access.USER) { ok(campaignJson(campaign(id))) },
        Route("POST", "mobile/campaigns/{}/start", Access.WORKER) { begin(worker, campaign(id).id); ok(trackingJson()) },
        Route("POST", "mobile/campaigns/{}/resume", Access.WORKER) { resume() },
        Route("POST", "mobile/campaigns/{}/pause", Access.WORKER) { pause() },
        Route("POST", "mobile/campaigns/{}/finish", Access.WORKER) { end(worker, campaign(id).id); ok(trackingJson()) },
        Route("POST", "mobile/free/start", Access.WORKER) { begin(worker, FREE); ok(trackingJson()) },
        Route("POST", "mobile/free/finish", Access.WORKER) { end(worker, FREE); ok(trackingJson()) },
        Route("POST", "mobile/campaigns/{}/gps/batch", Access.WORKER) { gpsBatch(campaign(id).id) },
        Route("POST", "mobile/gps/batch", Access.WORKER) { gpsBatch(FREE) },
        Route("POST", "mobile/location/live", Access.WORKER) { liveLocation() },
        Route("POST", "mobile/photos", Access.WORKER) { uploadPhoto() },
        Route("POST", "mobile/incidents", Access.WORKER) { createIncident() },
        Route("GET", "mobile/meeting-point", Access.USER) { currentMeetingPoint() },
        Route("POST", "mobile/meeting-points", Access.MANAGER) { createMeetingPoint() },
        Route("POST", "mobile/meeting-points/{}/acknowledge", Access.WORKER) { markMeeting(arrived = false) },
        Route("POST", "mobile/meeting-points/{}/arrived", Access.WORKER) { markMeeting(arrived = true) },
        Route("GET", "mobile/commands", Access.USER) { pendingCommands() },
        Route("POST", "mobile/commands/{}/acknowledge", Access.WORKER) { acknowledgeCommand() },
        Route("GET", "mobile/campaigns/{}/map", Access.USER) { ok(mapJson(campaign(id).id, null)) },
        Route("GET", "mobile/free-map", Access.USER) { ok(mapJson(FREE, user.workerId.takeUnless { user.role in MANAGER_ROLES })) },
        Route("GET", "mobile/supervisor/free-map", Access.MANAGER) { ok(mapJson(FREE, null)) },
        Route("GET", "mobile/supervisor/live", Access.MANAGER) { ok(liveJson()) },
        Route("GET", "mobile/supervisor/clients", Access.MANAGER) { ok(obj("data" to seed.clients.map(::namedJson))) },
        Route("GET", "mobile/supervisor/day", Access.MANAGER) { ok(dayJson()) },
        Route("POST", "mobile/supervisor/day/close", Access.MANAGER) { setDayClosed(true) },
        Route("POST", "mobile/supervisor/day/reopen", Access.MANAGER) { setDayClosed(false) },
        Route("POST", "mobile/supervisor/commands", Access.MANAGER) { queueCommands() },
        Route("POST", "mobile/supervisor/campaigns", Access.MANAGER) { createCampaign() },
        Route("GET", "mobile/report-downloads", Access.MANAGER) { ok(obj("data" to archives.reversed().map(::archiveJson))) },
        Route("POST", "mobile/report-downloads", Access.MANAGER) { createArchive() },
        Route("GET", "mobile/report-downloads/{}/download", Access.MANAGER) { downloadArchive() },
    )

    /** Unknown paths give 404, a known path with another method 405, a missing or unknown token 401. */
    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        if (!path.startsWith("/api/")) return failure(404, "Ruta no encontrada.")
        val segments = path.removePrefix("/api/").trimEnd('/').split('/')
        val matches = routes.mapNotNull { route -> route.match(segments)?.let { route to it } }
        if (matches.isEmpty()) return failure(404, "Ruta no encontrada.")
        val (route, args) = matches.firstOrNull { it.first.method == request.method }
            ?: return failure(405, "Método no permitido.")
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val account = token?.let { tokens[it] }
        when {
            route.access == Access.PUBLIC -> Unit
            account == null -> return failure(401, "Sesión no válida.")
            route.access == Access.WORKER && account.workerId == null -> return failure(403, "Solo para repartidores.")
            route.access == Access.MANAGER && account.role !in MANAGER_ROLES -> return failure(403, "Solo para supervisores.")
        }
        return try {
            route.handle(Call(request, args, token, account)).also {
                if (request.method == "POST") changedAt = Instant.now().toString()
            }
        } catch (e: HttpError) {
            failure(e.code, e.message.orEmpty())
        } catch (e: IllegalArgumentException) {
            failure(422, e.message ?: "Datos no válidos.")
        }
    }

    // --- Session ---

    private fun Call.login(): MockResponse {
        val email = body.str("email")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        if (email.isBlank() || password.isBlank()) return failure(422, "El correo y la contraseña son obligatorios.")
        val account = seed.accounts.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == password }
            ?: return failure(401, "Credenciales incorrectas.")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return ok(obj("token" to token, "user" to userJson(account)))
    }

    private fun userJson(account: Account) = obj(
        "name" to account.name, "email" to account.email, "role" to account.role,
        "is_manager" to (account.role in MANAGER_ROLES), "tenant" to namedJson(seed.tenant),
        "worker" to account.workerId?.let { obj("id" to it, "name" to account.name, "role" to account.role) },
    )

    private fun Call.acceptPrivacy(): MockResponse {
        val version = body.str("policy_version")
        require(!version.isNullOrBlank()) { "Falta la versión de la política." }
        privacy[user.email] = version
        return ok(obj("policy_version" to version, "accepted_at" to now()))
    }

    private fun Call.supportReport(): MockResponse {
        val message = body.str("message")
        require(!message.isNullOrBlank()) { "El mensaje es obligatorio." }
        supportReports += obj("email" to user.email, "message" to message, "context" to body["context"])
        return ok(obj("status" to "received", "message" to "Reporte #${supportReports.size} recibido."))
    }

    // --- Campaigns and tracking state ---

    private fun visibleCampaigns(account: Account) =
        if (account.role in MANAGER_ROLES) campaigns else campaigns.filter { account.workerId in it.workerIds }

    private fun campaign(id: String) = campaigns.firstOrNull { it.id == id } ?: throw HttpError(404, "Campaña no encontrada.")

    private fun campaignJson(campaign: Campaign) = obj(
        "id" to campaign.id, "name" to campaign.name,
        "client" to seed.clients.firstOrNull { it.id == campaign.clientId }?.let(::namedJson),
        "service_type" to campaign.serviceType, "status" to campaign.status,
        "starts_at" to campaign.startsAt, "ends_at" to campaign.endsAt,
        "worker_instructions" to campaign.workerInstructions, "zones" to campaign.zones,
        "progress_percent" to coveredPercent(campaign.id),
    )

    /** The rings of the zones to deliver in ([key] a campaign id; none for "free"). */
    private fun deliveryPolygons(key: String?) = campaigns.firstOrNull { it.id == key }?.zones.orEmpty()
        .filter { it.str("type") != "excluded" && it.str("type") != "forbidden" }.flatMap(::polygons)

    /**
     * The share of [key]'s zones that its stored points cover: each zone is sampled on a 30 m grid (every
     * place lies within 25 m of a sample), and a sample is covered when a stored point lies within 25 m of it.
     */
    private fun coveredPercent(key: String): Double {
        val walked = points.filter { it.campaign == key }
        val samples = deliveryPolygons(key).flatMap { ring ->
            val latStep = 30.0 / 111_320
            val lngStep = latStep / cos(Math.toRadians(ring.first().first))
            val maxLat = ring.maxOf { it.first }
            val maxLng = ring.maxOf { it.second }
            val lats = generateSequence(ring.minOf { it.first } + latStep / 2) { it + latStep }.takeWhile { it < maxLat }
            val lngs = generateSequence(ring.minOf { it.second } + lngStep / 2) { it + lngStep }.takeWhile { it < maxLng }
            lats.flatMap { lat -> lngs.map { lat to it } }.filter { (lat, lng) -> inside(lat, lng, ring) }.toList()
        }
        if (samples.isEmpty()) return 0.0
        return 100.0 * samples.count { (lat, lng) -> walked.any { meters(lat, lng, it.latitude, it.longitude) <= 25.0 } } / samples.size
    }

    private fun state(workerId: String) = workers.getOrPut(workerId) { WorkerState() }

    /** Starts a new delivery session of the worker on [key] (a campaign id or "free"). */
    private fun begin(workerId: String, key: String) {
        val session = "s${++seq}"
        state(workerId).apply { campaign = key; this.session = session; tracking = true }
        lastSessions[workerId to key] = session
    }

    private fun end(workerId: String, key: String) {
        state(workerId).takeIf { it.campaign == key }?.apply { campaign = null; session = null; tracking = false }
    }

    /** Resuming the campaign in hand keeps its session; any other campaign starts a new one. */
    private fun Call.resume(): MockResponse {
        val state = state(worker)
        val key = campaign(id).id
        if (state.campaign == key && state.session != null) state.tracking = true else begin(worker, key)
        return ok(trackingJson())
    }

    private fun Call.pause(): MockResponse {
        state(worker).takeIf { it.campaign == campaign(id).id }?.tracking = false
        return ok(trackingJson())
    }

    private fun Call.trackingJson() = state(worker).let {
        obj("status" to trackingStatus(it), "campaign_id" to it.campaign, "delivery_session_id" to it.session)
    }

    private fun trackingStatus(state: WorkerState) = when {
        state.tracking -> "tracking"
        state.campaign != null -> "paused"
        else -> "stopped"
    }

    // --- GPS ---

    /** Points go to the worker's running session on [key], or to its last session there (late uploads). */
    private fun sessionFor(workerId: String, key: String): String {
        val state = state(workerId)
        if (state.campaign == key && state.session != null) return state.session!!
        return lastSessions.getOrPut(workerId to key) { "s${++seq}" }
    }

    private fun validPoint(point: JsonObject): Boolean {
        val latitude = point.num("latitude") ?: return false
        val longitude = point.num("longitude") ?: return false
        return latitude.isFinite() && longitude.isFinite() && latitude in -90.0..90.0 && longitude in -180.0..180.0 &&
            !point.str("recorded_at").isNullOrBlank()
    }

    private fun Call.batchPoints(): List<JsonObject> {
        val list = body["points"] as? JsonArray ?: throw IllegalArgumentException("Faltan los puntos.")
        body.str("device_identifier")?.let { state(worker).device = it }
        return list.mapNotNull { it as? JsonObject }.filter(::validPoint)
    }

    /** Keeps the newest position the worker reported, by recorded_at. */
    private fun notePosition(workerId: String, point: JsonObject) {
        val state = state(workerId)
        if (state.last == null || point.str("recorded_at")!! >= state.last!!.str("recorded_at")!!) state.last = point
    }

    /** Stores the valid points once each (a resent point is counted but not stored again). */
    private fun Call.gpsBatch(key: String): MockResponse {
        val valid = batchPoints()
        val session = sessionFor(worker, key)
        valid.forEach { point ->
            val at = point.str("recorded_at")
            if (points.none { it.worker == worker && it.campaign == key && it.at == at }) points += Point(++seq, worker, key, session, point)
            notePosition(worker, point)
        }
        return ok(batchAnswer(valid.size))
    }

    private fun Call.liveLocation(): MockResponse {
        val valid = batchPoints()
        valid.forEach { notePosition(worker, it) }
        return ok(batchAnswer(valid.size))
    }

    private fun batchAnswer(accepted: Int) =
        obj("accepted" to accepted, "ignored" to (accepted == 0), "reason" to "no_valid_points".takeIf { accepted == 0 })

    // --- Photos and incidents ---

    /** A photo this worker already sent (same sha256) is answered as a duplicate with its first id. */
    private fun Call.uploadPhoto(): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw IllegalArgumentException("Se esperaba multipart/form-data.")
        val fields = mutableMapOf<String, String>()
        var bytes: ByteArray? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                if ("filename=" in disposition) bytes = part.body.readByteArray() else if (name != null) fields[name] = part.body.readUtf8()
            }
        }
        val photo = bytes?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Falta la foto.")
        require(fields["latitude"]?.toDoubleOrNull() != null && fields["longitude"]?.toDoubleOrNull() != null) {
            "Faltan las coordenadas de la foto."
        }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(photo).joinToString("") { "%02x".format(it) }
        val existing = photos.firstOrNull { it.worker == worker && it.sha256 == sha256 }
        val campaign = fields["campaign_id"]?.takeIf { it.isNotBlank() } ?: FREE
        val stored = existing ?: Photo("p${++seq}", worker, campaign, fields, photo, sha256).also { photos += it }
        return ok(obj(
            "id" to stored.id, "duplicate" to (existing != null), "status" to "stored",
            "server_received_at" to now(), "sha256" to sha256,
        ))
    }

    private fun Call.createIncident(): MockResponse {
        require(!body.str("text").isNullOrBlank()) { "Describe la incidencia." }
        val incident = Incident("i${++seq}", worker, body.str("campaign_id")?.takeIf { it.isNotBlank() } ?: FREE, body, now())
        incidents += incident
        return ok(obj("data" to incidentJson(incident)), 201)
    }

    private fun incidentJson(incident: Incident) = obj(
        "id" to incident.id, "type" to incident.data.str("type"), "severity" to incident.data.str("severity"),
        "status" to "open", "text" to incident.data.str("text"),
        "latitude" to incident.data.num("latitude"), "longitude" to incident.data.num("longitude"),
        "occurred_at" to incident.at, "worker_id" to incident.worker,
    )

    private fun photoJson(photo: Photo) = obj(
        "id" to photo.id,
        "latitude" to photo.fields["latitude"]?.toDoubleOrNull(), "longitude" to photo.fields["longitude"]?.toDoubleOrNull(),
        "note" to photo.fields["note"]?.takeIf { it.isNotBlank() }, "taken_at" to photo.fields["taken_at"],
        "type" to photo.fields["type"], "worker_id" to photo.worker, "worker_name" to workerName(photo.worker), "url" to null,
    )

    // --- Meeting points ---

    private fun meetingJson(meeting: Meeting, workerId: String?) = obj(
        "id" to meeting.id, "title" to meeting.title, "message" to meeting.message,
        "latitude" to meeting.latitude, "longitude" to meeting.longitude,
        "acknowledged" to (workerId in meeting.acknowledged), "arrived" to (workerId in meeting.arrived),
        "arrival_radius_meters" to 35.0, "worker_ids" to meeting.workers,
    )

    /** The newest meeting point sent to this worker that it hasn't reached yet. */
    private fun Call.currentMeetingPoint(): MockResponse {
        val workerId = user.workerId
        val meeting = meetings.lastOrNull { workerId in it.workers && workerId !in it.arrived }
        return ok(obj("data" to meeting?.let { meetingJson(it, workerId) }))
    }

    /** An empty worker list sends the point to every worker. */
    private fun Call.createMeetingPoint(): MockResponse {
        val latitude = body.num("latitude")
        val longitude = body.num("longitude")
        require(latitude != null && longitude != null && latitude.isFinite() && longitude.isFinite()) { "Faltan las coordenadas." }
        val known = seed.accounts.mapNotNull { it.workerId }
        val targets = body.strings("worker_ids").ifEmpty { known }
        require(targets.all { it in known }) { "Repartidor desconocido." }
        val meeting = Meeting(
            "m${++seq}", body.str("title")?.takeIf { it.isNotBlank() } ?: "Punto de encuentro",
            body.str("message")?.takeIf { it.isNotBlank() }, latitude, longitude, targets.distinct(),
        )
        meetings += meeting
        return ok(obj("data" to meetingJson(meeting, null)), 201)
    }

    private fun Call.markMeeting(arrived: Boolean): MockResponse {
        val meeting = meetings.firstOrNull { it.id == id && worker in it.workers } ?: throw HttpError(404, "Punto de encuentro no encontrado.")
        meeting.acknowledged += worker
        if (arrived) meeting.arrived += worker
        return ok(obj("data" to meetingJson(meeting, worker)))
    }

    // --- Remote commands ---

    /** Oldest first; a user without a worker has none. */
    private fun Call.pendingCommands() = ok(obj("data" to commands.filter { it.worker == user.workerId }.map {
        obj("id" to it.id, "command" to it.command, "campaign_id" to it.campaignId)
    }))

    private fun Call.acknowledgeCommand(): MockResponse {
        val command = commands.firstOrNull { it.id == id && it.worker == worker } ?: throw HttpError(404, "Orden no encontrada.")
        commands -= command
        return ok(obj("id" to command.id, "status" to "acknowledged"))
    }

    /** Queues the command once for each known worker named; unknown ids are skipped. */
    private fun Call.queueCommands(): MockResponse {
        val command = body.str("command").orEmpty()
        require(command in COMMANDS) { "Orden desconocida." }
        val campaignId = body.str("campaign_id")?.takeIf { command == "start_campaign" }
        if (command == "start_campaign") require(campaigns.any { it.id == campaignId }) { "Falta una campaña válida." }
        val targets = body.strings("worker_ids").distinct().filter { id -> seed.accounts.any { it.workerId == id } }
        require(targets.isNotEmpty()) { "Ningún repartidor válido." }
        targets.forEach { commands += Command("c${++seq}", it, command, campaignId) }
        return ok(obj("issued" to targets.size, "command" to command))
    }

    // --- Maps ---

    private fun workerName(workerId: String) = seed.accounts.firstOrNull { it.workerId == workerId }?.name ?: workerId
    private fun workerColor(workerId: String) = seed.accounts.firstOrNull { it.workerId == workerId }?.color

    /** The map of [key] (a campaign id or "free"); [onlyWorker] limits it to one worker's own data. */
    private fun mapJson(key: String, onlyWorker: String?): JsonObject {
        val campaign = campaigns.firstOrNull { it.id == key }
        fun mine(workerId: String) = onlyWorker == null || workerId == onlyWorker
        val mapPoints = points.filter { it.campaign == key && mine(it.worker) }.sortedBy { it.at }
        val segments = mapPoints.groupBy { it.worker to it.session }
        val workerIds = (campaign?.workerIds.orEmpty() + mapPoints.map { it.worker } + workers.filterValues { it.campaign == key }.keys)
            .distinct().filter(::mine)
        val mapPhotos = photos.filter { it.campaign == key && mine(it.worker) }
        val distance = segments.values.sumOf { list -> list.zipWithNext { a, b -> meters(a.latitude, a.longitude, b.latitude, b.longitude) }.sum() }
        return obj(
            "campaign" to obj("id" to (campaign?.id ?: FREE), "name" to (campaign?.name ?: "Mapa libre")),
            "range" to mapPoints.takeIf { it.isNotEmpty() }?.let { obj("from_at" to it.first().at, "to_at" to it.last().at) },
            "summary" to obj(
                "online_workers" to workerIds.count { workers[it]?.let { state -> state.tracking && state.campaign == key } == true },
                "worker_count" to workerIds.size, "photo_count" to mapPhotos.size, "route_count" to segments.size,
                "distance_meters" to distance, "distance_km" to distance / 1000.0, "mode" to if (campaign == null) "free" else "campaign",
                "covered_percent" to coveredPercent(key),
            ),
            "zones" to campaign?.zones.orEmpty(),
            "segments" to segments.map { (owner, list) -> segmentJson(owner.first, owner.second, list) },
            "workers" to workerIds.map(::mapWorkerJson),
            "photos" to mapPhotos.map(::photoJson),
            "incidents" to incidents.filter { it.campaign == key && mine(it.worker) }.map(::incidentJson),
            "updated_at" to changedAt,
        )
    }

    /** One worker's session; a session still running has no ended_at. */
    private fun segmentJson(workerId: String, session: String, list: List<Point>): JsonObject {
        val running = workers[workerId]?.let { it.session == session && it.tracking } == true
        val owner = arrayOf<Pair<String, Any?>>(
            "worker_id" to workerId, "worker_name" to workerName(workerId), "worker_color" to workerColor(workerId),
            "delivery_session_id" to session,
        )
        return obj(
            "id" to "seg-$session-$workerId", *owner,
            "coordinates" to list.map { listOf(it.longitude, it.latitude) },
            "started_at" to list.first().at, "ended_at" to list.last().at.takeUnless { running }, "last_point_at" to list.last().at,
            "start_latitude" to list.first().latitude, "start_longitude" to list.first().longitude,
            "end_latitude" to list.last().latitude, "end_longitude" to list.last().longitude,
            "points" to list.map { point ->
                obj(
                    "id" to "g${point.id}", *owner, "session_id" to session,
                    "latitude" to point.latitude, "longitude" to point.longitude, "accuracy" to point.data.num("accuracy"),
                    "heading" to point.data.num("heading"), "speed_m_s" to point.data.num("speed"), "recorded_at" to point.at,
                )
            },
        )
    }

    private fun mapWorkerJson(workerId: String): JsonObject {
        val last = workers[workerId]?.last
        return obj(
            "id" to workerId, "name" to workerName(workerId), "color" to workerColor(workerId),
            "last_recorded_at" to last?.str("recorded_at"), "battery_level" to last?.num("battery_level")?.toInt(),
            "connection_status" to last?.str("connection_status"),
            "latitude" to last?.num("latitude"), "longitude" to last?.num("longitude"), "heading" to last?.num("heading"),
        )
    }

    // --- Supervisor ---

    /** Alerts are computed: a tracking worker whose last position lies outside its campaign's zones, and low battery. */
    private fun liveJson(): JsonObject {
        val accounts = seed.accounts.filter { it.workerId != null }
        val devices = accounts.associateWith { account ->
            workers[account.workerId]?.takeIf { it.last != null || it.device != null }?.let { state ->
                obj(
                    "id" to (state.device ?: "device-${account.workerId}"), "battery_level" to state.last?.num("battery_level")?.toInt(),
                    "tracking_status" to trackingStatus(state), "last_seen_at" to state.last?.str("recorded_at"),
                    "latitude" to state.last?.num("latitude"), "longitude" to state.last?.num("longitude"),
                )
            }
        }
        val alerts = accounts.flatMap { account ->
            val state = workers[account.workerId] ?: return@flatMap emptyList()
            val last = state.last ?: return@flatMap emptyList()
            val polygons = deliveryPolygons(state.campaign)
            val battery = last.num("battery_level")?.toInt()
            listOfNotNull(
                alertJson("outside-zone-${account.workerId}", "outside_zone", "Fuera de zona: ${account.name}",
                    "Su última posición está fuera de la zona de la campaña.")
                    .takeIf { state.tracking && polygons.isNotEmpty() && polygons.none { inside(last.num("latitude")!!, last.num("longitude")!!, it) } },
                alertJson("low-battery-${account.workerId}", "low_battery", "Batería baja: ${account.name}", "Batería al $battery %.")
                    .takeIf { battery != null && battery <= 15 },
            )
        }
        return obj(
            "campaigns" to campaigns.map { obj("id" to it.id, "name" to it.name) },
            "workers" to accounts.map {
                obj("id" to it.workerId, "name" to it.name, "role" to it.role, "devices" to listOfNotNull(devices[it]))
            },
            "alerts" to alerts,
        )
    }

    private fun alertJson(id: String, type: String, title: String, message: String) =
        obj("id" to id, "type" to type, "severity" to "warning", "title" to title, "message" to message)

    private fun dayJson() = obj(
        "date" to today().toString(), "status" to if (dayClosedAt != null) "closed" else "open",
        "closed_at" to dayClosedAt, "reopened_at" to dayReopenedAt, "daily_close_time" to "21:00",
        "message" to if (dayClosedAt != null) "Jornada cerrada." else "Jornada abierta.",
    )

    /** Closing a closed day or reopening an open one answers 409. */
    private fun setDayClosed(close: Boolean): MockResponse {
        if ((dayClosedAt != null) == close) throw HttpError(409, if (close) "La jornada ya está cerrada." else "La jornada ya está abierta.")
        if (close) dayClosedAt = now() else dayReopenedAt = now().also { dayClosedAt = null }
        return ok(obj("status" to if (close) "closed" else "open", "message" to if (close) "Jornada cerrada." else "Jornada reabierta."))
    }

    private fun Call.createCampaign(): MockResponse {
        val name = body.str("name")?.trim()
        require(!name.isNullOrBlank()) { "El nombre es obligatorio." }
        val clientId = body.str("client_id")?.takeIf { it.isNotBlank() }
        require(clientId == null || seed.clients.any { it.id == clientId }) { "Cliente desconocido." }
        val workerIds = body.strings("worker_ids").distinct()
        require(workerIds.all { id -> seed.accounts.any { it.workerId == id } }) { "Repartidor desconocido." }
        val id = generateSequence(campaigns.size + 1) { it + 1 }.map { "cmp$it" }.first { id -> campaigns.none { it.id == id } }
        campaigns += Campaign(
            id, name, clientId, body.str("service_type") ?: "buzoneo_interior", "active", body.str("starts_at"),
            body.str("ends_at"), body.str("worker_instructions")?.takeIf { it.isNotBlank() }, workerIds,
        )
        return ok(obj("data" to obj("id" to id, "name" to name)), 201)
    }

    // --- Report archives ---

    private fun Call.createArchive(): MockResponse {
        val scope = body.str("scope")
        require(!scope.isNullOrBlank()) { "Falta el alcance." }
        val date = body.str("report_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: throw IllegalArgumentException("Fecha de informe no válida.")
        val campaignId = body.str("campaign_id")?.takeIf { it.isNotBlank() }?.let { campaign(it).id }
        require(scope != "campaign" || campaignId != null) { "Falta la campaña." }
        val archive = Archive("r${++seq}", scope, campaignId, date.toString(), Instant.now())
        archives += archive
        return ok(obj("data" to archiveJson(archive)), 201)
    }

    /** Archives are kept seven days from their creation. */
    private fun expiresAt(archive: Archive) = archive.createdAt.plus(7, ChronoUnit.DAYS)
    private fun daysLeft(archive: Archive) =
        ChronoUnit.DAYS.between(today(), expiresAt(archive).atZone(ZoneId.systemDefault()).toLocalDate()).toInt()

    private fun archiveJson(archive: Archive): JsonObject {
        val campaign = campaigns.firstOrNull { it.id == archive.campaignId }
        val daysLeft = daysLeft(archive)
        val rows = reportRows(archive)
        return obj(
            "id" to archive.id, "title" to "Informe ${campaign?.name ?: "de la jornada"} ${archive.date}", "scope" to archive.scope,
            "status" to if (daysLeft < 0) "expired" else "generated", "report_date" to archive.date,
            "expires_at" to expiresAt(archive).truncatedTo(ChronoUnit.SECONDS).toString(),
            "expires_today" to (daysLeft == 0), "days_left" to daysLeft, "downloaded_at" to archive.downloadedAt,
            "download_url" to "${baseUrl}mobile/report-downloads/${archive.id}/download", "filename" to fileName(archive),
            "campaign" to campaign?.let { obj("id" to it.id, "name" to it.name, "status" to it.status) },
            "summary" to obj(
                "gps_points" to rows.count { it[0] == "gps" }, "photos" to rows.count { it[0] == "foto" },
                "incidents" to rows.count { it[0] == "incidencia" }, "workers" to rows.map { it[1] }.distinct().size,
            ),
        )
    }

    private fun fileName(archive: Archive) = "informe-${archive.date}${archive.campaignId?.let { "-$it" }.orEmpty()}.csv"

    /** That day's stored GPS points, photos and incidents, of the archive's campaign when it has one. */
    private fun reportRows(archive: Archive): List<List<String>> {
        fun fits(campaign: String, at: String?) = at?.take(10) == archive.date && (archive.campaignId == null || campaign == archive.campaignId)
        return points.filter { fits(it.campaign, it.at) }.map {
            listOf("gps", workerName(it.worker), it.campaign, it.session, "${it.latitude}", "${it.longitude}", it.at,
                it.data.str("battery_level")?.let { battery -> "batería $battery %" }.orEmpty())
        } + photos.filter { fits(it.campaign, it.fields["taken_at"]) }.map {
            listOf("foto", workerName(it.worker), it.campaign, it.id, it.fields["latitude"].orEmpty(), it.fields["longitude"].orEmpty(),
                it.fields["taken_at"].orEmpty(), it.fields["note"].orEmpty())
        } + incidents.filter { fits(it.campaign, it.at) }.map {
            listOf("incidencia", workerName(it.worker), it.campaign, it.id, it.data.str("latitude").orEmpty(),
                it.data.str("longitude").orEmpty(), it.at, it.data.str("text").orEmpty())
        }
    }

    /** A CSV file of the archive's rows; marks the archive downloaded. */
    private fun Call.downloadArchive(): MockResponse {
        val archive = archives.firstOrNull { it.id == id } ?: throw HttpError(404, "Informe no encontrado.")
        if (daysLeft(archive) < 0) throw HttpError(410, "El informe ha caducado.")
        archive.downloadedAt = now()
        val header = listOf("tipo", "repartidor", "campana", "referencia", "latitud", "longitud", "fecha", "detalle")
        val csv = (listOf(header) + reportRows(archive)).joinToString("\n", postfix = "\n") { row ->
            row.joinToString(",") { cell -> if (cell.any { it in ",\"\n" }) "\"${cell.replace("\"", "\"\"")}\"" else cell }
        }
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "text/csv; charset=utf-8")
            .setHeader("Content-Disposition", "attachment; filename=\"${fileName(archive)}\"")
            .setBody(csv)
    }
}

// --- Helpers ---

private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun today() = LocalDate.now()

/** A JSON object from pairs whose values are strings, numbers, booleans, null, JSON elements or lists of those. */
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (key, value) -> key to element(value) })

private fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray(value.map(::element))
    else -> error("No JSON form for $value")
}

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.num(key: String) = str(key)?.toDoubleOrNull()
private fun JsonObject.strings(key: String) =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }.orEmpty()

private fun namedJson(named: Named) = obj("id" to named.id, "name" to named.name)

private fun ok(body: JsonElement, code: Int = 200) = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json").setBody(body.toString())

private fun failure(code: Int, message: String) = ok(obj("message" to message), code)

/** The outer rings of a zone's Polygon or MultiPolygon as (lat, lng); geojson may be an object or JSON text. */
private fun polygons(zone: JsonObject): List<List<Pair<Double, Double>>> {
    val raw = zone["geojson"]
    val root = raw as? JsonObject ?: (raw as? JsonPrimitive)?.takeIf { it.isString }
        ?.let { runCatching { Json.parseToJsonElement(it.content).jsonObject }.getOrNull() } ?: return emptyList()
    val geometry = root["geometry"] as? JsonObject ?: root
    val coordinates = geometry["coordinates"] as? JsonArray ?: return emptyList()
    fun ring(polygon: JsonElement?) = ((polygon as? JsonArray)?.firstOrNull() as? JsonArray)?.mapNotNull { position ->
        val pair = position as? JsonArray ?: return@mapNotNull null
        val lng = (pair.getOrNull(0) as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
        val lat = (pair.getOrNull(1) as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
        lat to lng
    }
    return when (geometry.str("type")) {
        "Polygon" -> listOfNotNull(ring(coordinates))
        "MultiPolygon" -> coordinates.mapNotNull(::ring)
        else -> emptyList()
    }
}

/** Ray casting on plain lat/lng. */
private fun inside(latitude: Double, longitude: Double, ring: List<Pair<Double, Double>>): Boolean {
    var result = false
    var j = ring.lastIndex
    for (i in ring.indices) {
        val (yi, xi) = ring[i]
        val (yj, xj) = ring[j]
        if ((yi > latitude) != (yj > latitude) && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi) result = !result
        j = i
    }
    return result
}

private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}
