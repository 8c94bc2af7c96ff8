/*
 * Fills a parsec3 ExceptionsRegistry for six exception types: handlers maps each simple class name
 * to a lambda that builds that exception from a nullable message, and classCodes maps each class
 * back to the same name.
 */
package net.sylerio.cloudoc.api

import net.sylerio.parsec3.ExceptionsRegistry

val cloudocsExceptions = ExceptionsRegistry().apply {
    var name = CloudocException::class.simpleName!!
    handlers[name] = { msg -> CloudocException(msg ?: "неспецифицированная ошибка") }
    classCodes[CloudocException::class] = name

    name = StorageLimitException::class.simpleName!!
    handlers[name] = { msg -> StorageLimitException(msg) }
    classCodes[StorageLimitException::class] = name

    name = NotFoundException::class.simpleName!!
    handlers[name] = { msg -> NotFoundException(msg) }
    classCodes[NotFoundException::class] = name

    name = NickNotAvailableException::class.simpleName!!
    handlers[name] = { msg -> NickNotAvailableException(msg) }
    classCodes[NickNotAvailableException::class] = name

    name = ErrorsException::class.simpleName!!
    // The message argument is ignored here, so an ErrorsException is always rebuilt without text.
    handlers[name] = { ErrorsException() }
    classCodes[ErrorsException::class] = name

    name = InternalError::class.simpleName!!
    handlers[name] = { msg -> InternalError(msg) }
    classCodes[InternalError::class] = name

}
