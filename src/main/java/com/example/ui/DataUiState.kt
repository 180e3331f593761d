/*
 * Loading and Error extend DataUiState<Nothing>, so the out-variance lets them stand in for any
 * DataUiState<T>.
 */
package com.example.ui

sealed interface DataUiState<out T> {
    data object Loading : DataUiState<Nothing>
    data class Error(val message: String) : DataUiState<Nothing>
    data class Success<out T>(val data: T) : DataUiState<T>
}
