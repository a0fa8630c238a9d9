/*
 * Shows a non-draggable, fully expanded bottom-sheet dialog that reports an AuthResult to a
 * caller-supplied callback when it is dismissed. newInstance stores the AuthApi and the callback
 * in companion fields before the fragment starts. onStart dismisses at once if no AuthApi is set,
 * and onDestroyView clears that field again. The result passed to the callback is the current
 * value of AuthViewModel's state flow, read in onDismiss.
 */
package com.calrolor.web

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.viewModels
import com.calrolor.web.data.AuthResult
import com.google.android.material.R.id.design_bottom_sheet
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * 用户鉴权
 */
class AuthContainerFragment : BottomSheetDialogFragment() {

    /**
     * Held statically because a lambda cannot go in the arguments Bundle; a new instance overwrites
     * both.
     */
    companion object {
        internal var authApi: AuthApi? = null
        internal var authResultCallback: ((AuthResult) -> Unit)? = null

        @JvmStatic
        fun newInstance(authApi: AuthApi, resultCallback: (AuthResult) -> Unit) =
            AuthContainerFragment().apply {
                AuthContainerFragment.authApi = authApi
                AuthContainerFragment.authResultCallback = resultCallback
                arguments = Bundle()
            }
    }

    private val authViewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ContainerDialog)
    }

    override fun onStart() {
        super.onStart()
        // The !! throws if either the dialog or its design_bottom_sheet frame is absent.
        val dialogLayout: FrameLayout = dialog?.findViewById(design_bottom_sheet)!!
        BottomSheetBehavior.from(dialogLayout).apply {
            isDraggable = false
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        // Also reached when onDestroyView has already cleared the static AuthApi, so a recreated
        // fragment closes instead of running without one.
        if (authApi == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ImageView>(R.id.image_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        authApi = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Delivers the view model's current state, which stays the default AuthResult() unless
        // update was called first.
        authResultCallback?.invoke(authViewModel.authState.value)
        // Cleared after invoking, so a second onDismiss delivers nothing.
        authResultCallback = null
    }

}
