/*
 * Defines a source that emits lists of strings over time as a Flow.
 */
package com.solreza.homeagent.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    fun getData(): Flow<List<String>>
}
