// Stand-in for the maker's mp_logger: tagged lines to standard error.
package net.sylerio.mp_logger

open class LogTag(val tag: String)

fun LogTag.log(level: String, message: () -> String) = System.err.println("$level $tag: ${message()}")
fun LogTag.debug(message: () -> String) = log("D", message)
fun LogTag.info(message: () -> String) = log("I", message)
fun LogTag.warning(message: () -> String) = log("W", message)
fun LogTag.error(message: () -> String) = log("E", message)
