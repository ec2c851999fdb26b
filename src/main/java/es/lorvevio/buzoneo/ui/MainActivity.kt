/*
 * Hosts the app's whole Compose interface: it applies a fixed light colour scheme, collects the
 * view model's state and, from that one state object, shows a spinner, the supervisor screen, the
 * worker screen or the login screen. Every screen callback forwards to a MainViewModel method, so
 * user actions change the state and the new state recomposes this tree. A separate effect keyed on
 * the tracking flag starts or stops the tracking foreground service whenever that flag changes.
 */
package es.lorvevio.buzoneo.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import es.lorvevio.buzoneo.tracking.TrackingForegroundService

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so its state and running
     * work survive configuration changes such as rotation while the activity is recreated.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Only a light scheme is built, so the app looks the same whatever the system
            // dark-mode setting is.
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Blue,
                    onPrimary = Color.White,
                    secondary = Green,
                    onSecondary = Color.White,
                    background = Page,
                    onBackground = Ink,
                    surface = Color.White,
                    onSurface = Ink,
                    error = Red,
                ),
            ) {
                // Each new value from the state flow recomposes everything below, including the
                // screen choice in the when block.
                val state by viewModel.state.collectAsState()
                // Keyed on the boolean alone, the effect reruns only when trackingEnabled flips,
                // not on every other state change; it also runs once on each first composition,
                // including after recreation, so a false value then sends a stop even when no
                // service is running.
                LaunchedEffect(state.trackingEnabled) {
                    if (state.trackingEnabled) {
                        startTrackingServiceSafely(this@MainActivity)
                    } else {
                        stopService(Intent(this@MainActivity, TrackingForegroundService::class.java))
                    }
                }
                // The Surface paints the full window in the same Page colour that the theme uses
                // as its background.
                Surface(modifier = Modifier.fillMaxSize(), color = Page) {
                    // Branches are checked in order and the first match wins. For example, logged
                    // in with loading true and no role gives the spinner; once a management role
                    // arrives the supervisor screen wins even if loading is still true; logged in
                    // with any other role gives WorkScreen; logged out always gives LoginScreen,
                    // whatever loading is.
                    when {
                        // The spinner needs all three conditions, so it covers only the gap after
                        // login while the role has not arrived.
                        state.loggedIn && state.loading && state.workerRole == null -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = Blue)
                        }
                        // Report download is the only callback here that wraps its call: it passes
                        // a completion lambda that takes the downloaded file and shares it through
                        // this activity under the report's title.
                        state.loggedIn && isManagementRole(state.workerRole) -> SupervisorScreen(
                            state = state,
                            onRefresh = viewModel::refreshSupervisorLive,
                            onSendMeetingPoint = viewModel::sendMeetingPoint,
                            onSendWorkerCommand = viewModel::sendSupervisorCommand,
                            onCreateSupervisorCampaign = viewModel::createSupervisorCampaign,
                            onLoadCampaignMap = viewModel::loadCampaignMap,
                            onShowFreeMap = viewModel::loadSupervisorFreeMap,
                            onCloseMap = viewModel::closeMap,
                            onGenerateReport = viewModel::generateTodayReport,
                            onDownloadReport = { report ->
                                viewModel.downloadReportArchive(report) { file ->
                                    shareReportFile(this@MainActivity, file, report.title)
                                }
                            },
                            onReportPlatformIssue = viewModel::reportPlatformIssue,
                            onClearPlatformError = viewModel::clearPlatformError,
                            onCloseOperationalDay = viewModel::closeOperationalDay,
                            onReopenOperationalDay = viewModel::reopenOperationalDay,
                            onLogout = viewModel::logout,
                        )
                        // Starting a campaign shows the toast before calling startCampaign, so it
                        // appears straight away whether or not the start later succeeds.
                        state.loggedIn -> WorkScreen(
                            state = state,
                            onStartCampaign = { campaignId ->
                                Toast.makeText(this@MainActivity, "Campaña iniciada", Toast.LENGTH_SHORT).show()
                                viewModel.startCampaign(campaignId)
                            },
                            onStartFreeTracking = { viewModel.startFreeTracking() },
                            onFinishCampaign = { campaignId -> viewModel.finishCampaign(campaignId) },
                            onStopTracking = { viewModel.stopTracking() },
                            onRefresh = viewModel::loadCampaigns,
                            onSelectCampaign = viewModel::selectCampaign,
                            onShowCampaignMap = viewModel::loadCampaignMap,
                            onShowFreeMap = viewModel::loadFreeMap,
                            onCloseMap = viewModel::closeMap,
                            onLogout = viewModel::logout,
                            onTakePhoto = viewModel::sendPhotoReport,
                            onPhotoRequiresTracking = viewModel::showPhotoRequiresTracking,
                            onAcknowledgeMeetingPoint = viewModel::acknowledgeMeetingPoint,
                            onOutsideZoneSoundChange = viewModel::setOutsideZoneSoundEnabled,
                            onMeetingPointSoundChange = viewModel::setMeetingPointSoundEnabled,
                            onAlertIntervalChange = viewModel::setOutsideZoneAlertIntervalSeconds,
                            onReportPlatformIssue = viewModel::reportPlatformIssue,
                            onClearPlatformError = viewModel::clearPlatformError,
                        )
                        else -> LoginScreen(
                            state = state,
                            onLogin = viewModel::login,
                        )
                    }
                }
            }
        }
    }
}
