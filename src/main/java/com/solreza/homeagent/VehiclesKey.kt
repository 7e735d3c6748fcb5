/*
 * Serializable NavKey singleton for a vehicles destination, with no arguments, so the back stack
 * needs no per-entry state.
 */
package com.solreza.homeagent

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object VehiclesKey : NavKey
