/*
 * Holds the auth result as a StateFlow that starts at a default AuthResult, and update applies a
 * transform atomically to the current value.
 */
package com.calrolor.web

import androidx.lifecycle.ViewModel
import com.calrolor.web.data.AuthResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AuthViewModel : ViewModel() {

    private val _authState = MutableStateFlow(AuthResult())
    val authState: StateFlow<AuthResult> = _authState

    fun update(function: (authState: AuthResult) -> AuthResult) {
        _authState.update(function)
    }
}
