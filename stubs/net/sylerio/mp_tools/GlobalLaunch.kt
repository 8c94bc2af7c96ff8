// Stand-in for the maker's mp_tools: launches on a scope of its own.
package net.sylerio.mp_tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val globalScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

fun globalLaunch(block: suspend CoroutineScope.() -> Unit) = globalScope.launch(block = block)
