package com.solreza.homeagent.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The plainest DataRepository: one fixed list. */
class DefaultDataRepository : DataRepository {
    override fun getData(): Flow<List<String>> = flowOf(listOf("Android"))
}
