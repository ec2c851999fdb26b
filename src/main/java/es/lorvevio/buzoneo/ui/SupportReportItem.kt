package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.text.trim

/**
 * List item for support reports; the typed text lives in shared MutableState, so each edit
 * replaces it and it outlives recomposition.
 */
internal class SupportReportItem(
    private val state: MainUiState,
    private val onReportPlatformIssue: (String) -> Unit,
    private val supportIssueText: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    public override fun invoke(p1: LazyItemScope) {
        SupportReportCard(
            supportIssueText.value,
            state.supportReportMessage,
            { supportIssueText.value = it },
            { sendSupportReport(onReportPlatformIssue, supportIssueText) },
        )
    }

    // Sends the trimmed text, or a default description when nothing was typed.
    private fun sendSupportReport(onReportPlatformIssue: (String) -> Unit, supportIssueText: MutableState<String>) {
        // Trimming first makes whitespace-only input count as blank, so it gets the default
        // description.
        val description = supportIssueText.value.trim()
        onReportPlatformIssue(description.ifBlank { "El administrador/encargado reporto un problema desde la app." })
    }
}
