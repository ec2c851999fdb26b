/*
 * Groups the four supervisor loads, live data, clients, report archives and an operational day
 * that may be null, so refreshSupervisorLive applies them in one state update.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.OperationalDayStatusDto
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorClientDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

internal data class SupervisorRefresh(
    val live: SupervisorLiveDto,
    val clients: List<SupervisorClientDto>,
    val archives: List<ReportArchiveDto>,
    val day: OperationalDayStatusDto?,
)
