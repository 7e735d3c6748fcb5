/*
 * Renders the main screen: the stateful overload collects a view model's UI state and shows
 * nothing, an error message, or a column of greetings. The list overload is stateless, and the
 * previews feed it fixed sample data inside the app theme.
 */
package com.solreza.homeagent.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import com.solreza.homeagent.data.DefaultDataRepository
import com.solreza.homeagent.theme.HomeAgentTheme

@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MainScreenViewModel = viewModel {
        MainScreenViewModel(
            repository = DefaultDataRepository()
        )
    }
) {
    // Collection pauses while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    when (val state = uiState) {
        // Loading draws no content at all.
        MainScreenUiState.Loading -> {}
        is MainScreenUiState.Error -> Text(text = "Error loading data: ${state.throwable.message}")
        is MainScreenUiState.Success -> MainScreen(data = state.data, modifier = modifier)
    }
}

@Composable
fun MainScreen(
    data: List<String>,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        // Greetings follow list order; an empty list gives an empty Column.
        for (name in data) {
            Greeting(name = name)
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    val modifier = Modifier
    val data = listOf("A", "B", "C")
    HomeAgentTheme {
        MainScreen(data, modifier)
    }
}

@Preview(showBackground = true, heightDp = 200)
@Composable
fun MainScreenPortraitPreview() {
    val modifier = Modifier
    val data = listOf("A", "B", "C")
    HomeAgentTheme {
        MainScreen(data, modifier)
    }
}
