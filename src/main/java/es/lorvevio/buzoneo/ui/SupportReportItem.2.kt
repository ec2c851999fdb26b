package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SupportReportItem(
    private val state: MainUiState,
    private val onReportPlatformIssue: (String) -> Unit,
    private val supportIssueTextState: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val supportIssueText = supportIssueTextState.value
        val supportReportMessage = state.supportReportMessage
        // The send handler reads the state at click time rather than the captured
        // supportIssueText, so the latest typed text is sent, with surrounding whitespace trimmed.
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
