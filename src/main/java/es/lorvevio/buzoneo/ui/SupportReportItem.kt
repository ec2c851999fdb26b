/*
 * Provides two support-report list items that share SupportReportCard and differ only in their
 * fallback description. Each item edits a caller-owned MutableState. On send, that text is trimmed
 * and a blank result is replaced by a fixed non-blank default, so onReportPlatformIssue never
 * receives an empty string.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.text.trim

internal class SupportReportItem(
    private val state: MainUiState,
    private val onReportPlatformIssue: (String) -> Unit,
    private val supportIssueText: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SupportReportCard(
            supportIssueText.value,
            state.supportReportMessage,
            { supportIssueText.value = it },
            { sendSupportReport(onReportPlatformIssue, supportIssueText) },
        )
    }

    // Sends the trimmed text, or a default description when nothing was typed.
    private fun sendSupportReport(onReportPlatformIssue: (String) -> Unit, supportIssueText: MutableState<String>) {
        // Reads the state when the send lambda runs, not during composition, so the latest typed
        // text is the one sent.
        val description = supportIssueText.value.trim()
        // For example, "  leak " is sent as "leak", and "   " becomes the default message.
        onReportPlatformIssue(description.ifBlank { "El administrador/encargado reporto un problema desde la app." })
    }
}

/**
 * Worker variant of [SupportReportItem], sent from the notices page with its own default text.
 */
internal class WorkerSupportReportItem(
    private val state: MainUiState,
    private val onReportPlatformIssue: (String) -> Unit,
    private val supportIssueTextState: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // This snapshot only feeds the displayed text; onSend reads the state again, so it sends
        // whatever is current at click time.
        val supportIssueText = supportIssueTextState.value
        val supportReportMessage = state.supportReportMessage
        SupportReportCard(
            supportIssueText = supportIssueText,
            supportReportMessage = supportReportMessage,
            onSupportIssueChange = { supportIssueTextState.value = it },
            onSend = {
                // A blank description is replaced by a default message
                val issue = supportIssueTextState.value.trim().ifBlank {
                    "El usuario reporto un problema desde la pantalla de avisos."
                }
                onReportPlatformIssue(issue)
            }
        )
    }
}
