/*
 * Keeps OkHttp cookies in a memory list mirrored to SharedPreferences under one key. Saving
 * replaces same name-and-domain entries and rewrites the stored set; loading reloads storage only
 * when the list is empty. Synchronized methods share the list.
 */
package online.solnevel.client.net

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Simple persistent CookieJar backed by SharedPreferences. */
class PersistentCookieJar(private val prefs: SharedPreferences) : CookieJar {

    private var cache: MutableList<Cookie> = mutableListOf()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // replace existing with same name+domain
        for (c in cookies) {
            cache.removeAll { it.name == c.name && it.domain == c.domain }
            cache.add(c)
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Stored strings are re-parsed against this request's URL; ones that fail to parse are
        // dropped.
        if (cache.isEmpty()) restore(url)
        val now = System.currentTimeMillis()
        // Expired cookies remain cached and stored; they are only filtered out here.
        return cache.filter { it.expiresAt > now && it.matches(url) }
    }

    private fun persist() {
        val set = cache.map { it.toString() }.toSet()
        prefs.edit().putStringSet("cookies", set).apply()
    }

    private fun restore(url: HttpUrl) {
        val set = prefs.getStringSet("cookies", emptySet()) ?: emptySet()
        cache = set.mapNotNull { Cookie.parse(url, it) }.toMutableList()
    }

    fun cookieHeaderFor(url: HttpUrl): String {
        // Joins name=value pairs with "; ", e.g. a=1; b=2.
        return loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }
    }

    @Synchronized
    fun clear() {
        cache.clear()
        prefs.edit().remove("cookies").apply()
    }
}
