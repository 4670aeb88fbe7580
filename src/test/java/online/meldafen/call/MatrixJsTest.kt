/*
 * Base class for the Matrix tests. Before each test it starts MainActivity, takes the
 * MatrixRustNative module from its React context, records every JS event, and creates an in-memory
 * homeserver with alice and bob registered. After each test it tears down the client. Its helpers
 * wrap promise calls so that tests read resolved maps directly, and waitUntil polls a condition
 * while pumping the main looper.
 */
package online.meldafen.call

import com.facebook.react.bridge.ReadableMap
import org.gallarel.rustcomponents.sdk.InMemoryHomeserver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The JS side of the Matrix tests: the app started through MainActivity, its MatrixRustNative module,
 * the events JS received, and an in-memory homeserver with the users alice and bob.
 */
abstract class MatrixJsTest {
    protected lateinit var main: MainActivity
    protected lateinit var mrn: MatrixRustNative
    protected lateinit var server: InMemoryHomeserver
    protected lateinit var alice: String
    protected lateinit var bob: String
    /**
     * Thread-safe, because the event listener may add to the list while a test thread reads it.
     */
    protected val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    @Before
    fun startApp() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val react = (main.application as MainApplication).reactNativeHost.currentReactContext!!
        react.addJSEventListener { name, data -> events.add(name to data) }
        mrn = react.getNativeModule("MatrixRustNative") as MatrixRustNative
        // nanoTime makes each test's homeserver URL distinct.
        server = InMemoryHomeserver.create("https://hs${System.nanoTime()}.example")
        alice = server.registerUser("alice", "secret", "Alice")
        bob = server.registerUser("bob", "pw", "Bob")
    }

    @After
    fun tearDownClient() {
        // Runs after every test, pass or fail; its result is not checked.
        call { mrn.tearDownClient(it) }
    }

    protected fun call(f: (JsPromise) -> Unit) = JsPromise().also(f).await()
    /**
     * Fails if the promise settled with anything other than a map, a rejection included.
     */
    protected fun map(f: (JsPromise) -> Unit) = call(f).value as? ReadableMap ?: error("not resolved to a map")
    /** The resolved map, whose `ok` (when present) must be true. */
    protected fun ok(f: (JsPromise) -> Unit) = map(f).also { assertTrue("$it", !it.hasKey("ok") || it.getBoolean("ok")) }
    protected fun login() = ok { mrn.login(server.url, alice, "secret", it) }
    /**
     * Returns the newest event of that name, so a poll always sees the latest state.
     */
    protected fun event(name: String) = events.lastOrNull { it.first == name }?.second as ReadableMap?

    protected fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Same loop as JsPromise.await: pump the looper, fail once past the deadline, sleep 5 ms,
        // test again.
        while (!cond()) {
            ShadowLooper.idleMainLooper()
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(5)
        }
    }
}
