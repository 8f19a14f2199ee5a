package online.solnevel.client

import online.solnevel.client.net.User

/** Что показывать на корне: загрузка, логин или главный с профилем. */
internal sealed interface Stage {
    data object Loading : Stage
    data object Login : Stage
    /**
     * Only Main carries data, the signed-in User. Loading and Login are singletons.
     */
    data class Main(val user: User) : Stage
}
