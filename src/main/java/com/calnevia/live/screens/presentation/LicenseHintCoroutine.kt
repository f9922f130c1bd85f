/*
 * Shows the license-check-after-capture hint only when the presenter already holds a license
 * activation result; with no result, nothing changes.
 */
package com.calnevia.live.screens.presentation

import com.calnevia.live.R
import kotlinx.coroutines.CoroutineScope

internal class LicenseHintCoroutine(private val presenter: LivenessPresenter) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (presenter.licenseActivationResult != null) {
            presenter.livenessView.updateHint(R.string.license_check_after_capture)
        }
    }
}
