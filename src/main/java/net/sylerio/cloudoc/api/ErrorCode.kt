package net.sylerio.cloudoc.api

enum class ErrorCode(private val text: String) {
    LoginInUse("логин недоступен"),
    NickInUse("ник недоступен"),
    UnknownError("ошибка, пожалуйста, повторите попытку позже");

    /**
     * Enum constants are singletons, so this cause is shared by every use.
     */
    var cause: Throwable? = null

    override fun toString(): String {
        return text
    }

    fun getText(): String = text
}
