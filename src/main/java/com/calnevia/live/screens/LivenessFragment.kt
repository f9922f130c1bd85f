/*
 * Runs a liveness check inside a fragment. The create factory checks the license and camera
 * permission, then stores the chosen actions as ordinals in the arguments. The lazy actions
 * property decodes them back into actions. In onCreate the fragment builds its presenter and
 * handles back presses. Once the view exists, it starts the presenter with the actions and
 * lifecycle scope, then binds the layout and sets up the preview and view. Pausing stops the run
 * and destroying releases the presenter. finish posts the result code, error message and media as
 * a fragment result and removes the fragment.
 */
package com.calnevia.live.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.calnevia.live.R
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.Icon
import com.calnevia.live.customization.UICustomization
import com.calnevia.live.databinding.ActivityActionBinding
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.screens.presentation.LivenessMVPContract
import com.calnevia.live.screens.presentation.LivenessPresenter
import com.calnevia.live.utils.applyLocale

class LivenessFragment private constructor() : Fragment(R.layout.activity_action), LivenessAndroidView {

	override val customization: UICustomization = PureLiveLivenessSDK.config.customization
	override val allowDebugVisualization: Boolean = PureLiveLivenessSDK.config.allowDebugVisualization

	override var presenter: LivenessMVPContract.Presenter? = null
	override var binding: ActivityActionBinding? = null
	override var currentIcon: Icon? = null
	override var scanAnimator: ViewPropertyAnimator? = null
	override var lowLightWasDetected: Boolean = false
	override val localeContext by lazy { context?.applyLocale(PureLiveLivenessSDK.config.locale) }
	override val actions by lazy {
		// Each stored ordinal is mapped back through values(), so an ordinal outside the enum's
		// range throws. A missing array gives an empty list.
		requireArguments().getIntArray(PureLiveLivenessSDK.Extra.EXTRA_ACTIONS)?.map { PureLiveAction.values()[it] } ?: emptyList()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		presenter = LivenessPresenter.create(this)

		// Registered with this fragment as lifecycle owner, so the callback is dropped when the
		// fragment is destroyed; back presses end the session through shutDown with USER_CLOSED_LIVENESS.
		activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				shutDown(PureLiveLivenessResultCode.USER_CLOSED_LIVENESS)
			}
		})
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// startLiveness runs before the binding is created and assigned, so this.binding is still
		// null during this call.
		presenter?.startLiveness(
			requireContext(),
			actions,
			lifecycleScope
		)

		val binding = ActivityActionBinding.bind(view)

		initPreview(binding)
		initView(binding)
		// The binding is stored only after preview and view setup. onDestroyView sets it back to
		// null so the fragment does not keep the view past its lifetime.
		this.binding = binding
	}

	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun onPause() {
		super.onPause()
		PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, "Liveness fragment onPause")
		// Every pause stops the running check through the presenter. The check is started only in
		// onViewCreated.
		presenter?.stopLiveness()
	}

	override fun onDestroy() {
		super.onDestroy()
		presenter?.onDestroy()
		presenter = null
	}

	override fun finish(resultCode: Int, errorMessage: String?, mediaList: Array<PureLiveAbstractMedia>?) {
		setFragmentResult(
			PureLiveLivenessSDK.Extra.REQUEST_CODE,
			bundleOf(
				PureLiveLivenessSDK.Extra.EXTRA_RESULT_CODE to resultCode,
				PureLiveLivenessSDK.Extra.EXTRA_ERROR_MESSAGE to errorMessage,
				PureLiveLivenessSDK.Extra.EXTRA_MEDIA_RESULT to mediaList
			)
		)
		// The result is set before the removal is committed, so a listener for REQUEST_CODE on the
		// parent manager receives it as the fragment leaves.
		parentFragmentManager.beginTransaction().remove(this).commit()
	}

	companion object {
		fun create(actions: List<PureLiveAction>): LivenessFragment {
			// The factory fails before any fragment exists if the license manager is not
			// initialised or camera permission is not granted. In that case it throws instead of
			// returning.
			PureLiveLivenessSDK.licenseManager.throwIfIsNotInitialized()
			if (ContextCompat.checkSelfPermission(CoreInternal.context, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
			) {
				throw IllegalStateException("Please ask camera permissions before launching LivenessFragment")
			}

			val livenessFragment = LivenessFragment()
			// Actions travel as ordinal ints, so a list holding the enum's first and third values
			// becomes [0, 2].
			livenessFragment.arguments = bundleOf(PureLiveLivenessSDK.Extra.EXTRA_ACTIONS to actions.map { it.ordinal }.toIntArray())

			return livenessFragment
		}
	}
}
