/*
 * Declares the Retrofit endpoints the mobile app calls, all as suspend functions on paths under
 * mobile/ that resolve against the client's base URL. They cover the session (login, privacy
 * acceptance, profile, logout), campaign work (start, pause, resume, finish, maps, GPS batches), a
 * free mode that runs outside any campaign, meeting points, device commands, supervisor controls
 * and report archive downloads. Functions with a declared response type return the converted body,
 * and those without one return Unit. Path parameters are plain strings, so callers pass
 * identifiers already converted to text.
 */
package es.lorvevio.buzoneo.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

interface ApiService {

    @POST("mobile/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @Multipart
    @POST("mobile/photos")
    suspend fun uploadPhoto(
        @Part("campaign_id") campaignId: RequestBody,
        @Part("type") type: RequestBody,
        @Part("note") note: RequestBody,
        @Part("latitude") latitude: RequestBody,
        @Part("longitude") longitude: RequestBody,
        @Part("taken_at") takenAt: RequestBody,
        @Part photo: MultipartBody.Part
    ): PhotoUploadResponse

    /**
     * Campaign-scoped counterpart of gpsBatchFree; both send the same GpsBatchRequest and differ
     * only in the campaign id path.
     */
    @POST("mobile/campaigns/{id}/gps/batch")
    suspend fun gpsBatch(
        @Path("id") id: String,
        @Body request: GpsBatchRequest
    ): GpsBatchResponse

    /**
     * The pause and finish bodies are free-form string maps; the keys the server expects are not
     * defined here.
     */
    @POST("mobile/campaigns/{id}/pause")
    suspend fun pause(@Path("id") id: String, @Body body: Map<String, String>)

    @POST("mobile/privacy/accept")
    suspend fun acceptPrivacy(@Body request: PrivacyAcceptRequest)

    @POST("mobile/support/report")
    suspend fun reportSupport(@Body request: SupportReportRequest): SupportReportResponse

    @POST("mobile/logout")
    suspend fun logout()

    @GET("mobile/me")
    suspend fun me(): MobileUser

    /**
     * Defaults to an empty map so a request body is still serialized when the caller passes no
     * flags.
     */
    @POST("mobile/free/start")
    suspend fun startFree(@Body body: Map<String, Boolean> = emptyMap())

    @POST("mobile/free/finish")
    suspend fun finishFree()

    @GET("mobile/campaigns")
    suspend fun campaigns(): PageDto<CampaignDto>

    @GET("mobile/campaigns/{id}")
    suspend fun campaign(@Path("id") id: String): CampaignDto

    /**
     * Same default-body convention as startFree, here scoped to one campaign.
     */
    @POST("mobile/campaigns/{id}/start")
    suspend fun start(
        @Path("id") id: String,
        @Body body: Map<String, Boolean> = emptyMap()
    )

    @POST("mobile/campaigns/{id}/resume")
    suspend fun resume(@Path("id") id: String)

    @POST("mobile/campaigns/{id}/finish")
    suspend fun finish(@Path("id") id: String, @Body body: Map<String, String>)

    @GET("mobile/free-map")
    suspend fun freeMap(): CampaignMapDto

    @GET("mobile/campaigns/{id}/map")
    suspend fun campaignMap(@Path("id") id: String): CampaignMapDto

    @POST("mobile/gps/batch")
    suspend fun gpsBatchFree(@Body request: GpsBatchRequest): GpsBatchResponse

    @GET("mobile/meeting-point")
    suspend fun meetingPoint(): MeetingPointEnvelope

    @POST("mobile/meeting-points")
    suspend fun createMeetingPoint(@Body request: MeetingPointCreateRequest): MeetingPointEnvelope

    @POST("mobile/meeting-points/{id}/acknowledge")
    suspend fun acknowledgeMeetingPoint(@Path("id") id: String)

    @POST("mobile/meeting-points/{id}/arrived")
    suspend fun arriveMeetingPoint(@Path("id") id: String)

    /**
     * Reuses the GPS batch request and response types for live position reports.
     */
    @POST("mobile/location/live")
    suspend fun liveLocation(@Body request: GpsBatchRequest): GpsBatchResponse

    /**
     * Pending commands are fetched as a page, and each one is then confirmed by id through
     * acknowledgeCommand.
     */
    @GET("mobile/commands")
    suspend fun commands(): DeviceCommandPage

    @POST("mobile/commands/{id}/acknowledge")
    suspend fun acknowledgeCommand(@Path("id") id: String)

    @GET("mobile/supervisor/live")
    suspend fun supervisorLive(): SupervisorLiveDto

    @GET("mobile/supervisor/clients")
    suspend fun supervisorClients(): PageDto<SupervisorClientDto>

    @GET("mobile/supervisor/day")
    suspend fun supervisorDay(): OperationalDayStatusDto

    /**
     * Closing and reopening the operational day both reply with the support-report response type.
     */
    @POST("mobile/supervisor/day/close")
    suspend fun closeSupervisorDay(): SupportReportResponse

    @POST("mobile/supervisor/day/reopen")
    suspend fun reopenSupervisorDay(): SupportReportResponse

    @GET("mobile/supervisor/free-map")
    suspend fun supervisorFreeMap(): CampaignMapDto

    @POST("mobile/incidents")
    suspend fun createIncident(@Body request: IncidentCreateRequest)

    @POST("mobile/supervisor/commands")
    suspend fun supervisorCommand(
        @Body request: SupervisorCommandRequest
    ): SupervisorCommandResponse

    @POST("mobile/supervisor/campaigns")
    suspend fun createSupervisorCampaign(
        @Body request: SupervisorCampaignCreateRequest
    ): SupervisorCampaignEnvelope

    @GET("mobile/report-downloads")
    suspend fun reportArchives(): ReportArchivePage

    @POST("mobile/report-downloads")
    suspend fun createReportArchive(
        @Body request: ReportArchiveCreateRequest
    ): ReportArchiveEnvelope

    @GET("mobile/report-downloads/{id}/download")
    @Streaming
    suspend fun downloadReportArchive(@Path("id") id: String): ResponseBody
}
