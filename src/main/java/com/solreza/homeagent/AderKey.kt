/*
 * Argument-free navigation key, a serializable singleton usable as a back stack entry.
 */
package com.solreza.homeagent

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object AderKey : NavKey
