/*
 * Renders the photo report card as a lazy list item and connects its actions to caller-owned
 * MutableState holders and a camera launcher. The note, incident flag and selected image live in
 * those holders, so edits outlast recomposition and are read back when sending. Before the camera
 * starts, a new Uri is stored in cameraUriState, because the launcher's result is only a Boolean
 * and the Uri must be found elsewhere.
 */
package es.lorvevio.buzoneo.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PhotoReportItem(
    private val state: MainUiState,
    private val onPhotoNeedsTracking: () -> Unit,
    private val context: Context,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val onSendPhotoReport: (Uri, String, Boolean) -> Unit,
    private val selectedImageState: MutableState<Uri?>,
    private val reportNoteState: MutableState<String>,
    private val reportIncidentState: MutableState<Boolean>,
    private val quickCaptureState: MutableState<Boolean>,
    private val cameraUriState: MutableState<Uri?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the holders' values during composition makes this item recompose when they
        // change.
        val trackingEnabled = state.trackingEnabled
        val selectedImage = selectedImageState.value
        val reportNote = reportNoteState.value
        val reportIncident = reportIncidentState.value
        val reportMessage = state.reportMessage
        PhotoReportCard(
            trackingEnabled = trackingEnabled,
            selectedImage = selectedImage,
            reportNote = reportNote,
            reportIncident = reportIncident,
            reportMessage = reportMessage,
            onTakePicture = {
                // Photos can only be taken while tracking is active
                if (!state.trackingEnabled) {
                    // Without tracking, no Uri is created and the camera is not launched.
                    onPhotoNeedsTracking()
                } else {
                    val imageUri = context.createPhotoUri()
                    // Both values are set before launch, so they already hold for this capture
                    // when the result arrives.
                    quickCaptureState.value = false
                    cameraUriState.value = imageUri
                    takePicture.launch(imageUri)
                }
            },
            onReportNoteChange = { reportNoteState.value = it },
            onReportIncidentChange = { reportIncidentState.value = it },
            onSend = {
                selectedImageState.value?.let {
                    // The holders are read at click time, and nothing is sent while no image is
                    // selected.
                    onSendPhotoReport(it, reportNoteState.value, reportIncidentState.value)
                }
            }
        )
    }
}
