/*
 * Renders a settings panel with a header and one radio row per discovery option, reading the
 * current choice from `visibilityMode` and sending taps to
 * `SettingsViewModel.updateVisibilityMode`. The panel never holds the selection itself: a tap only
 * calls the view model, and the marked radio changes only when the `State` value passed in
 * changes, which recomposes the panel.
 */
package com.android.airlink.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary

internal class VisibilityModeContent(
  private val viewModel: SettingsViewModel,
  private val visibilityMode: State<String>,
) {
  /**
   * Being a `BoxScope` extension member, this can only be invoked where both a `BoxScope` receiver
   * and this instance are in scope, for example as `content()` inside a `Box`.
   */
  @Composable operator fun BoxScope.invoke() {
        Column(Modifier.padding(20.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
              Icons.Default.Visibility,
              contentDescription = "Visibility",
              tint = AccentPurple,
            )
            Spacer(Modifier.width(12.dp))
            Text("Who can discover me", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
          }
          Spacer(Modifier.height(16.dp))
          // These raw strings are both what gets sent to `updateVisibilityMode` and what
          // `visibilityMode.value` is compared against, so they must match the view model's values
          // exactly; a value matching none of them leaves every radio unselected.
          val options = listOf("EVERYONE", "CONTACTS", "NONE")
          options.forEach { option ->
            Row(
              Modifier
                .fillMaxWidth()
                .clickable { viewModel.updateVisibilityMode(option) }
                .padding(vertical = 10.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.Start,
            ) {
              // The button repeats the row's callback so a tap on the radio itself, not just the
              // row, also updates the mode.
              RadioButton(
                selected = visibilityMode.value == option,
                onClick = { viewModel.updateVisibilityMode(option) },
                colors = RadioButtonDefaults.colors(selectedColor = AccentPurple, unselectedColor = TextSecondary),
              )
              Spacer(Modifier.width(8.dp))
              // The `else` branch is what labels "NONE".
              Text(
                when (option) { "EVERYONE" -> "Everyone nearby"; "CONTACTS" -> "Contacts only"; else -> "Receiving off" },
                color = TextPrimary, fontSize = 15.sp,
              )
            }
          }
        }
  }
}
