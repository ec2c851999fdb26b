/*
 * Builds the report-downloads list item from two sources: the archives and the id of the report
 * being downloaded come from MainUiState, and the campaigns come from the live supervisor
 * snapshot. The generate and share callbacks pass through unchanged.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.ReportArchiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

internal class ReportDownloadsItem(
    private val state: MainUiState,
    private val live: SupervisorLiveDto,
    private val onGenerateTodayReport: (String, String) -> Unit,
    private val onShareReport: (ReportArchiveDto) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ReportDownloadsCard(
            state.reportArchives,
            state.downloadingReportId,
            live.campaigns,
            onGenerateTodayReport,
            onShareReport,
        )
    }
}
