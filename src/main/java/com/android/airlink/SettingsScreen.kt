/*
 * Edits the device name and the visibility mode through SettingsViewModel. The name field holds a
 * local draft that reaches the view model only when saved. The visibility card is drawn by a
 * VisibilityModeContent built from the view model and its collected mode state.
 */
package com.android.airlink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.android.airlink.designsystem.components.GlassBackBar
import com.android.airlink.designsystem.components.GlassButton
import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.feature.settings.SettingsViewModel
import com.android.airlink.feature.settings.VisibilityModeContent

@Composable
fun settingsScreen(navController: NavController) {
    val viewModel = hiltViewModel<SettingsViewModel>()
    val visibilityMode = viewModel.visibilityMode.collectAsState()
    // Keyed on the view model, so the content object is rebuilt only when that instance changes;
    // it keeps reading the current mode through the State it was given.
    val visibilityContent = remember(viewModel) { VisibilityModeContent(viewModel, visibilityMode) }
    // Starts empty instead of holding the current name, and rememberSaveable keeps an unsaved
    // draft across configuration changes.
    var newName by rememberSaveable { mutableStateOf("") }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = { GlassBackBar("Settings", onBack = { navController.popBackStack() }) },
    ) { paddingValues ->
        Column(
            Modifier.padding(paddingValues).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp)) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text("Device name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Enabled only when the draft has a non-space character, so a name of only
                    // spaces can't be saved. On save the trimmed text goes to the view model, so "
                    // Den  " becomes "Den", and then the field is cleared.
                    GlassButton(
                        text = "Save name",
                        onClick = {
                            viewModel.updateDeviceName(newName.trim())
                            newName = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = newName.isNotBlank(),
                    )
                }
            }
            GlassCard(Modifier.fillMaxWidth()) {
                // with brings the content object into scope so its invoke member draws inside the
                // card.
                with(visibilityContent) { invoke() }
            }
        }
    }
}
