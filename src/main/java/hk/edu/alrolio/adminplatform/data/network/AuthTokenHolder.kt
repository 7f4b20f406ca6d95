/*
 * Keeps the current token in an AtomicReference so a token set on one thread is seen by request
 * threads; tokens are trimmed, and the empty string means no token.
 */
package hk.edu.alrolio.adminplatform.data.network

import java.util.concurrent.atomic.AtomicReference

class AuthTokenHolder {
    private val tokenRef = AtomicReference<String>("")

    fun setToken(token: String) {
        tokenRef.set(token.trim())
    }

    fun clear() {
        tokenRef.set("")
    }

    fun token(): String = tokenRef.get()
}
