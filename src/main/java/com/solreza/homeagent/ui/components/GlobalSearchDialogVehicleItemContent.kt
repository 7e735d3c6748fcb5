package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.Vehicle

// Contenuto di una riga veicolo nella lista dei risultati di ricerca
class GlobalSearchDialogVehicleItemContent(private val items: List<Vehicle>, private val onNavigateToVehicles: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val vehicle = items[index]
        SearchVehicleItem(vehicle, onNavigateToVehicles)
    }
}
