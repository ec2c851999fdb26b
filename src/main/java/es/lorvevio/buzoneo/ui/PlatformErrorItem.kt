/*
 * Shows a platform error card whose comment field is held in caller-owned state. On report, it
 * sends the error text plus any trimmed comment to the caller's callback.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Erro da plataforma: o usuario pode escribir un comentario opcional
 * que se engade ao informe do erro.
 */
internal class PlatformErrorItem(private val error: String, private val state: MainUiState, private val onReportPlatformIssue: (String) -> Unit, private val onClearPlatformError: () -> Unit, private val supportIssueText: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PlatformErrorCard(error = error, supportText = supportIssueText.value, registered = state.supportReportMessage, onSupportTextChange = { supportIssueText.value = it }, onReport = {
            val body = buildString {
                appendLine(error)
                // A comment of only spaces adds nothing: error "timeout" with comment " late "
                // sends "timeout", a newline, then "late".
                val given = supportIssueText.value.trim()
                if (given.isNotBlank()) append(given)
            }
            onReportPlatformIssue(body)
        }, onDismiss = onClearPlatformError)
    }

}
