/*
 * Adapts SnackbarData into a plain () -> Unit callback that dismisses that snackbar.
 */
package compose.components.snackbars

import androidx.compose.material.SnackbarData

internal class DismissSnackbar(private val snackbarData: SnackbarData) : () -> Unit {
    override fun invoke() {
        snackbarData.dismiss()
    }
}
