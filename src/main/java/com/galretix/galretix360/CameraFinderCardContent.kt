/*
 * Renders the phone pairing card: a title, then either a confirmation once pairing has succeeded
 * or a form for entering a six-character code. All state lives in MutableState holders passed to
 * the constructor, so the caller owns it and the card both reads and writes it. Typing keeps only
 * letters and digits, and the button checks the length before calling ArcApiClient.registerPhone
 * with the device model and the fcmToken value. Its callback clears the loading flag and either
 * marks the code as validated or records an error, and that choice decides which branch the next
 * recomposition shows.
 */
package com.galretix.galretix360

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: each field is a MutableState owned by the caller, so writes here
 * recompose any other UI reading the same holders.
 */
internal class CameraFinderCardContent(
    private val activity: MainActivity,
    private val inputCode: MutableState<String>,
    private val isCodeValidated: MutableState<Boolean>,
    private val successMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val fcmToken: MutableState<String?>,
    private val errorMessage: MutableState<String?>
) {
  /**
   * Declared on ColumnScope, so it can be called only from within a Column's content lambda.
   */
  @Composable
  fun ColumnScope.Content() {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(20.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        text = activity.tr(TextKey.PHONE_PAIRING_TITLE),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
      )

      Spacer(modifier = Modifier.height(8.dp))

      if (isCodeValidated.value) {
        Text(
          text = successMessage.value ?: activity.tr(TextKey.PHONE_PAIRING_SUCCESS),
          color = MaterialTheme.colorScheme.primary,
          style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
          text = activity.tr(TextKey.PHONE_PAIRING_READY),
          style = MaterialTheme.typography.bodyMedium
        )
      } else {
        Text(
          text = activity.tr(TextKey.PHONE_PAIRING_INSTRUCTIONS),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          textAlign = TextAlign.Start,
          style = MaterialTheme.typography.bodyMedium
        )

        Spacer(modifier = Modifier.height(12.dp))

      OutlinedTextField(
        value = inputCode.value,
        onValueChange = { newCode ->
        if (newCode.length <= 6) {
          // The length check runs on the raw text before symbols are stripped, so an edit longer
          // than six characters is dropped and the field keeps its old value; within the limit,
          // "AB-12" becomes "AB12".
          val cleanCode = newCode.replace(Regex("[^A-Za-z0-9]"), "")
          inputCode.value = cleanCode
        }
        },
        modifier = Modifier.fillMaxWidth(),
        label = {
        Text(activity.tr(TextKey.TEMP_CODE_LABEL))
        },
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
      )

        Spacer(modifier = Modifier.height(14.dp))

        Button(
          onClick = {
            val code = inputCode.value.trim()
            if (code.isEmpty()) {
              // Both checks set errorMessage and return before any request starts, so isLoading
              // stays false and the button stays enabled.
              errorMessage.value = activity.tr(TextKey.ENTER_CODE_TOAST)
              return@Button
            }
            if (code.length != 6) {
              errorMessage.value = activity.tr(TextKey.CODE_MUST_BE_6)
              return@Button
            }

            errorMessage.value = null
            isLoading.value = true

            val deviceName = android.os.Build.MODEL.ifBlank { "Android Device" }
            ArcApiClient.registerPhone(
              context = context,
              code = code,
              deviceName = deviceName,
              token = fcmToken.value
            ) { success, message ->
              isLoading.value = false
              // This callback is the only place isLoading is reset, so the button stays disabled
              // until registerPhone reports back.
              if (success) {
                isCodeValidated.value = true
                successMessage.value = message ?: activity.getString(R.string.register_device_success)
              } else {
                // The server message is formatted into register_device_failed, and successMessage
                // is cleared so an old confirmation is not shown later.
                isCodeValidated.value = false
                successMessage.value = null
                errorMessage.value = activity.getString(R.string.register_device_failed, message)
              }
            }
          },
          modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
          enabled = !isLoading.value,
          shape = RoundedCornerShape(16.dp)
        ) {
          // While a request is pending, a small spinner sits before the label inside the disabled
          // button.
          if (isLoading.value) {
            CircularProgressIndicator(
              modifier = Modifier
                .size(18.dp)
                .padding(end = 8.dp),
              strokeWidth = 2.dp
            )
          }
          Text(activity.tr(TextKey.PAIR_WITH_GALRETIX))
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The error line exists only in the unpaired branch, so any error still set is hidden once
        // isCodeValidated becomes true.
        if (errorMessage.value != null) {
          Text(
            text = errorMessage.value ?: "",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
          )
        }
      }
    }
  }
}
