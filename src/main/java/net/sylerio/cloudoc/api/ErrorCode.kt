/*
 * Error kinds, each carrying a user-facing message that both toString and getText return.
 */
package net.sylerio.cloudoc.api

enum class ErrorCode(private val text: String) {
    LoginInUse("логин недоступен"),
    NickInUse("ник недоступен"),
    UnknownError("ошибка, пожалуйста, повторите попытку позже");

    override fun toString(): String {
        return text
    }

    fun getText(): String = text
}
