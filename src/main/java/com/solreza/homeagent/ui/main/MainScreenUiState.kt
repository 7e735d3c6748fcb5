/*
 * Screen states: loading, a failure with its throwable, or loaded strings.
 */
package com.solreza.homeagent.ui.main

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
}
