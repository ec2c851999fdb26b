package es.lorvevio.buzoneo.ui

import android.os.Build
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/**
 * Metric pills shown on the device account screen.
 *
 * @param state UI state providing the number of items pending sync.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun deviceAccountMetricsContent(
    state: MainUiState
): @Composable FlowRowScope.() -> Unit = {
    MetricPill("BP", "Servidor", Green)
    MetricPill(state.pendingSync.toString(), "por enviar", Ink)
    MetricPill(Build.VERSION.SDK_INT.toString(), "Android", Green)
    MetricPill("1.0.77", "versi\u00f3n", Blue)
}
