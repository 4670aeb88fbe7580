package online.meldafen.call

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Native-модуль приёма системного share sheet'а («Поделиться»). Нативный слой ТОЛЬКО складирует
 * payload, без сети; маршрутизацию в чат и отправку делает JS-сторона.
 *
 * Поток:
 *  1. В activity приходит ACTION_SEND/SEND_MULTIPLE или VIEW с content-URI.
 *  2. `onNewIntent` кладёт intent в очередь и шлёт JS событие `shareIntentReceived`.
 *  3. JS вызывает `consumeSharedIntent(ownerUserId)` — модуль КОПИРУЕТ поток из content-URI во
 *     временный кэш `share-inbox/` и возвращает массив item'ов.
 *  4. После успешной отправки JS вызывает `clearItem(id)`.
 *
 * Безопасность:
 *  - URI копируем в свой `cacheDir/share-inbox/`,
 *  - EXTRA_STREAM, указывающий на собственный ContentProvider приложения, отвергается,
 *  - content-URI принимается только при READ-гранте на конкретный URI (checkUriPermission),
 *  - лимиты: ≤ 20 items и ≤ 512 МБ суммарно за сессию, ≤ 512 МБ на item. Превышение → item
 *    отбрасывается целиком, недокопированный файл удаляется,
 *  - payload'ы в `share-inbox/` старше 24 ч, которых нет в store, вычищаются при consume.
 */
class ShareIntentNative(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        private const val TAG = "ShareIntentNative"

        private const val CACHE_DIR = "share-inbox"

        /** Срок жизни payload'а в кэше, которого нет в store — 24 ч. */
        private const val CACHE_TTL_MS = 24L * 60 * 60 * 1000

        /** Метка уже обработанного intent'а: повторный consume его пропускает. */
        private const val EXTRA_CONSUMED = "online.meldafen.call.share.consumed"

        /** Лимиты на одну share-сессию. */
        private const val MAX_TOTAL_ITEMS = 20
        private const val MAX_TOTAL_BYTES = 512L * 1024 * 1024
        /**
         * Equal to the session cap, so one item may use the whole session budget.
         */
        private const val MAX_ITEM_BYTES = 512L * 1024 * 1024

        /** Размер буфера копирования: 64 KiB. */
        private const val COPY_BUF = 65536

        /** Лимиты на содержимое `store`; сверх них вытесняются самые старые item'ы. */
        private const val STORE_MAX_ITEMS = 50
        /**
         * Equal to the session byte cap, so a full session fits, but it can push out older items.
         */
        private const val STORE_MAX_BYTES = 512L * 1024 * 1024

        /** Максимальная длина очереди отложенных intent'ов. */
        private const val MAX_QUEUED_INTENTS = 20
    }

    /**
     * Нативно-хранимый item share-сессии. В JS уходит с полями `id`, `kind`, `name`, `mime`,
     * `ts` и, если есть, `path`, `size`, `text`.
     */
    private data class PendingItem(
        val id: String,
        val kind: String,        // "image" | "video" | "audio" | "file" | "text" | "url"
        val name: String,
        val mime: String,        // реальный MIME входящего вложения (для text/url — "text/plain")
        val ts: Long,
        val path: String?,       // только для файловых (image/video/audio/file)
        val size: Long?,
        val text: String?,       // text/url сырой строкой; для file-item'а null
        val owner: String?,      // userId владельца; null — ещё не привязан
    )

    /**
     * Guards store, pendingIntents and sessionEpoch.
     */
    private val lock = Any()
    /**
     * Insertion order doubles as age order for evictOverflowLocked.
     */
    private val store = LinkedHashMap<String, PendingItem>()

    /** Счётчик «share-сессий». Увеличивается в `clearAll` — незавершённый `consumeSharedIntent`
     *  сверяет эпоху перед записью в `store` и не воскрешает стёртый payload. */
    private var sessionEpoch: Long = 0L

    /** Intent'ы, пришедшие через `onNewIntent` и ещё не забранные `consumeSharedIntent()`.
     *  Длина ограничена [MAX_QUEUED_INTENTS]. */
    private val pendingIntents = ArrayDeque<Intent>()

    /**
     * With SupervisorJob, one failed launch does not cancel the other jobs in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "ShareIntentNative"

    override fun invalidate() {
        reactApplicationContext.removeActivityEventListener(this)
        super.invalidate()
    }

    /**
     * Зовётся, когда activity получает НОВЫЙ intent. Кладём его в очередь и уведомляем JS — тот
     * заберёт через `consumeSharedIntent`. Intent первичного запуска берётся из
     * `currentActivity.intent`.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent == null || !isShareIntent(intent)) return
        synchronized(lock) {
            // При переполнении отбрасываем самые старые intent'ы.
            while (pendingIntents.size >= MAX_QUEUED_INTENTS) pendingIntents.removeFirst()
            pendingIntents.addLast(intent)
        }
        Log.i(TAG, "onNewIntent: share intent action=${intent.action} type=${intent.type}")
        // The event carries no payload. JS fetches the data through consumeSharedIntent.
        emit("shareIntentReceived", Arguments.createMap())
    }

    /** Событие в JS через DeviceEventManagerModule.RCTDeviceEventEmitter. */
    private fun emit(name: String, body: WritableMap?) {
        try {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(name, body)
        } catch (t: Throwable) {
            // A failed emit is only logged. The intent stays queued for the next
            // consumeSharedIntent.
            Log.w(TAG, "emit($name) skipped: ${t.message}")
        }
    }

    /**
     * Забрать все отложенные share-intent'ы (очередь + intent текущей activity), скопировать payload
     * в кэш и вернуть массив item'ов. Уже обработанный intent пропускается (EXTRA_CONSUMED).
     */
    @ReactMethod
    fun consumeSharedIntent(ownerUserId: String?, promise: Promise) {
        scope.launch {
            try {
                // Эпоха до работы: результат, полученный после `clearAll`, не попадёт в `store`.
                val epochAtStart = synchronized(lock) { sessionEpoch }
                pruneStaleCache()

                val intents = takeShareIntents()
                if (intents.isEmpty()) {
                    promise.resolve(Arguments.createArray())
                    return@launch
                }
                // One Budget is shared by every intent in this call, so the limits apply per
                // consume, not per intent. Two intents with 15 streams each give at most 20 items.
                val budget = Budget()
                val collected = mutableListOf<PendingItem>()
                // Parsing and copying run outside the lock. Only the publish step below takes it.
                for (intent in intents) parseShareIntent(intent, ownerUserId, budget).forEach { collected.add(it) }

                // Публикация в store — только при неизменной эпохе.
                val appended = synchronized(lock) {
                    // Compared under the same lock that clearAll uses to bump the epoch. A consume
                    // therefore either publishes before the clear, and is wiped by it, or sees the
                    // bumped epoch here and publishes nothing.
                    if (sessionEpoch != epochAtStart) {
                        Log.w(TAG, "consumeSharedIntent: stale epoch ($epochAtStart != $sessionEpoch) — ${collected.size} item(s) discarded")
                        return@synchronized null
                    }
                    for (item in collected) store[item.id] = item
                    // New items go in at the end of the LinkedHashMap, so eviction hits older
                    // entries first. A large batch can push out its own earlier items. Example: 40
                    // stored + 20 new = 60 > 50, so the 10 oldest go.
                    evictOverflowLocked()
                    // Возвращаем JS только то, что осталось в store после вытеснения.
                    collected.filter { store.containsKey(it.id) }
                }
                if (appended == null) {
                    // These files were copied before the epoch check and nothing in store points
                    // to them, so they are deleted here rather than left for the 24 h prune.
                    for (item in collected) item.path?.let { deleteQuietly(File(it)) }
                    promise.resolve(Arguments.createArray())
                    return@launch
                }
                Log.i(TAG, "consumeSharedIntent: +${appended.size} item(s) из ${intents.size} intent(s) [${appended.joinToString(",") { "${it.kind}/${it.mime}:${it.size ?: 0}b" }}]")
                promise.resolve(appended.toArray())
            } catch (t: Throwable) {
                // Любой сбой — пустой список вместо reject.
                Log.w(TAG, "consumeSharedIntent failed: ${t.message}")
                // Any failure resolves with an empty array, so the JS side never sees a reject.
                promise.resolve(Arguments.createArray())
            }
        }
    }

    /** Суммарный размер всего живого в `store` — для вытеснения старейших (см. evictOverflowLocked). */
    private fun totalBytes(): Long = store.values.sumOf { it.size ?: 0L }

    /** Удаляет самые старые item'ы, пока store не уложится в [STORE_MAX_ITEMS] / [STORE_MAX_BYTES].
     *  Вызывать под `lock`. */
    private fun evictOverflowLocked() {
        var dropped = 0
        // totalBytes is recomputed on every pass. Text items have no size and count as 0 bytes.
        while (store.size > STORE_MAX_ITEMS || totalBytes() > STORE_MAX_BYTES) {
            // The first key in insertion order is the oldest. Replacing the value of an existing
            // key, as getPendingItems does, keeps its position.
            val oldestKey = store.keys.firstOrNull() ?: break
            val evicted = store.remove(oldestKey) ?: break
            evicted.path?.let { deleteQuietly(File(it)) }
            dropped++
        }
        if (dropped > 0) Log.w(TAG, "evictOverflow: $dropped oldest item(s) dropped (store cap)")
    }

    /** Список ещё не отправленных item'ов. Отдаются только item'ы без владельца или с владельцем
     *  `ownerUserId`; item'ы без владельца при этом привязываются к `ownerUserId`. */
    @ReactMethod
    fun getPendingItems(ownerUserId: String?, promise: Promise) {
        // This runs on the calling thread without scope.launch. The lock is held only while
        // filtering and rebinding.
        val visible = synchronized(lock) {
            // Item'ы другого владельца не отдаём, но и не удаляем.
            val mine = store.values.filter { it.owner == null || it.owner == ownerUserId }
            // With a null ownerUserId, only unowned items match, and none get bound.
            if (ownerUserId != null) {
                for (item in mine) {
                    if (item.owner == null) {
                        store[item.id] = item.copy(owner = ownerUserId)
                    }
                }
            }
            // toArray does not send owner. This mapping only keeps the returned copies in step
            // with store.
            mine.map { if (it.owner == null && ownerUserId != null) it.copy(owner = ownerUserId) else it }
        }
        promise.resolve(visible.toArray())
    }

    /** Удалить item и его payload из store/кэша. promise.resolve({ok:true}). */
    @ReactMethod
    fun clearItem(id: String, promise: Promise) {
        scope.launch {
            val removed = synchronized(lock) { store.remove(id) }
            removed?.path?.let { deleteQuietly(File(it)) }
            // An unknown id also resolves with ok:true.
            promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        }
    }

    /**
     * Полная очистка: store, очередь intent'ов и кэш. Увеличивает sessionEpoch — незавершённый
     * consumeSharedIntent после clearAll не воскресит payload.
     */
    @ReactMethod
    fun clearAll(promise: Promise) {
        scope.launch {
            synchronized(lock) {
                // The epoch bump, store clear and queue clear happen in one locked block, so a
                // consume never sees only part of the reset.
                sessionEpoch++
                store.clear()
                // A queued intent is also the activity's current one (MainActivity.setIntent).
                pendingIntents.forEach { it.putExtra(EXTRA_CONSUMED, true) }
                pendingIntents.clear()
            }
            // This can delete a file that an in-flight consume is still writing. That consume then
            // fails the epoch check and discards the item.
            File(reactApplicationContext.cacheDir, CACHE_DIR).listFiles()?.forEach(::deleteQuietly)
            promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        }
    }

    /**
     * React Native's NativeEventEmitter calls these two methods. They are deliberately empty.
     */
    @Suppress("UNUSED_PARAMETER") @ReactMethod fun addListener(eventName: String) {}
    @Suppress("UNUSED_PARAMETER") @ReactMethod fun removeListeners(count: Double) {}
    @Suppress("UNUSED_PARAMETER") override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {}

    // ── Intent → PendingItem[] ──────────────────────────────────────────────

    private fun isShareIntent(intent: Intent): Boolean = when (intent.action) {
        Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> true
        // VIEW принимается только для content-URI с выданным READ-грантом.
        Intent.ACTION_VIEW ->
            intent.data?.scheme == "content" && (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
        else -> false
    }

    /** Забирает intent'ы из очереди и intent текущей activity, помечая каждый как обработанный. */
    private fun takeShareIntents(): List<Intent> {
        val result = mutableListOf<Intent>()
        synchronized(lock) {
            while (pendingIntents.isNotEmpty()) {
                val queued = pendingIntents.removeFirst()
                // Entries are checked again here, and already-consumed intents are dropped from
                // the queue without being returned.
                if (isShareIntent(queued) && !queued.getBooleanExtra(EXTRA_CONSUMED, false)) {
                    // putExtra changes the Intent object itself. If the activity's current intent
                    // is that same instance, the check below then skips it.
                    queued.putExtra(EXTRA_CONSUMED, true)
                    result.add(queued)
                }
            }
        }
        // The launch intent is never queued by onNewIntent, so it is read here. The consumed
        // marker stops repeated consumes from importing it again.
        val current = currentActivity?.intent
        if (current != null && isShareIntent(current) && !current.getBooleanExtra(EXTRA_CONSUMED, false)) {
            current.putExtra(EXTRA_CONSUMED, true)
            result.add(current)
        }
        return result
    }

    /**
     * Извлекаем бинарные item'ы (EXTRA_STREAM для ACTION_SEND / ACTION_SEND_MULTIPLE, data и
     * ClipData для ACTION_VIEW) и текстовые item'ы из EXTRA_TEXT. Лимиты сессии учитываются
     * через [budget].
     */
    private fun parseShareIntent(intent: Intent, ownerUserId: String?, budget: Budget): List<PendingItem> {
        val result = mutableListOf<PendingItem>()
        val intentMime = intent.type

        // 1) Бинарные item'ы. Для ACTION_VIEW берём data и URI из ClipData без повторов.
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // SEND_MULTIPLE reads only the EXTRA_STREAM list, with no de-duplication.
            for (stream in streamList(intent)) ingestUri(stream, intentMime, ownerUserId, budget)?.let(result::add)
        } else if (intent.action == Intent.ACTION_VIEW) {
            // The data URI often appears again in ClipData. The set makes each URI count once
            // against the budget.
            val seenViewUris = mutableSetOf<Uri>()

            intent.data?.let { uri ->
                if (seenViewUris.add(uri)) {
                    ingestUri(uri, intentMime, ownerUserId, budget)?.let(result::add)
                }
            }

            intent.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    val uri = clip.getItemAt(i)?.uri ?: continue
                    if (!seenViewUris.add(uri)) continue
                    ingestUri(uri, intentMime, ownerUserId, budget)?.let(result::add)
                }
            }
        } else {
            streamUri(intent)?.let { uri ->
                ingestUri(uri, intentMime, ownerUserId, budget)?.let(result::add)
            }
        }

        // 2) EXTRA_TEXT: kind=url для http(s)-ссылок, иначе kind=text, строка в поле `text`.
        for (raw in textList(intent)) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) continue
            // Text items count toward the item cap only and add nothing to budget.bytes.
            if (budget.items >= MAX_TOTAL_ITEMS) { // item-cap — и текст тоже ограничен
                Log.w(TAG, "parseShareIntent: item limit reached — text skipped")
                break
            }
            budget.items++
            result.add(
                PendingItem(
                    id = UUID.randomUUID().toString(),
                    kind = if (looksLikeUrl(trimmed)) "url" else "text",
                    name = trimmed,
                    mime = "text/plain",
                    ts = System.currentTimeMillis(),
                    path = null,
                    size = null,
                    text = trimmed,
                    owner = ownerUserId,
                ),
            )
        }
        return result
    }

    private fun streamUri(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else
            @Suppress("DEPRECATION") (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)

    private fun streamList(intent: Intent): List<Uri> {
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        // Null entries in the list are dropped.
        return list?.filterNotNull() ?: emptyList()
    }

    private fun textList(intent: Intent): List<String> {
        // EXTRA_TEXT приходит как CharSequence либо ArrayList; оба нормализуем в список.
        val raw = intent.extras?.get(Intent.EXTRA_TEXT) ?: return emptyList()
        return when (raw) {
            is CharSequence -> listOf(raw.toString())
            is java.util.ArrayList<*> -> raw.filterIsInstance<CharSequence>().map { it.toString() }
            else -> emptyList()
        }
    }

    private fun looksLikeUrl(value: String): Boolean =
        !value.contains(' ') && (value.startsWith("http://") || value.startsWith("https://"))

    /**
     * Проверка источника: принимаются только content-URI с authority, не принадлежащие
     * собственному ContentProvider'у приложения и с явным READ-грантом на конкретный URI
     * (checkUriPermission).
     */
    private fun isAcceptableStreamUri(uri: Uri): Boolean {
        if (uri.scheme != "content") {
            Log.w(TAG, "rejected non-content EXTRA_STREAM (scheme=${uri.scheme})")
            return false
        }
        val authority = uri.authority
        if (authority.isNullOrBlank()) {
            Log.w(TAG, "rejected content EXTRA_STREAM without authority")
            return false
        }
        // An authority that does not resolve gives null. It is not treated as this app's own and
        // still goes through the grant check.
        val providerOwner = try {
            @Suppress("DEPRECATION")
            reactApplicationContext.packageManager.resolveContentProvider(authority, 0)
        } catch (t: Throwable) {
            Log.w(TAG, "resolveContentProvider($authority) failed: ${t.message}")
            null
        }
        // This app's own provider is rejected even when a grant exists.
        if (providerOwner != null && providerOwner.packageName == reactApplicationContext.packageName) {
            Log.w(TAG, "rejected EXTRA_STREAM from own provider (authority=$authority)")
            return false
        }
        // Требуем read-грант именно на этот URI.
        val permitted = try {
            // Checks read access for this process's pid and uid. Any exception counts as denied.
            reactApplicationContext.checkUriPermission(
                uri,
                android.os.Process.myPid(),
                android.os.Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) {
            Log.w(TAG, "checkUriPermission failed: ${t.message}")
            false
        }
        if (!permitted) {
            Log.w(TAG, "rejected URI without explicit read grant (authority=$authority)")
            return false
        }
        return true
    }

    /**
     * Копируем один stream URI во временный файл кэша с учётом лимитов сессии. `null` — item
     * пропущен. MIME определяется один раз и задаёт и `kind` (`kindOf`), и `item.mime`.
     */
    private fun ingestUri(uri: Uri, intentMime: String?, ownerUserId: String?, budget: Budget): PendingItem? {
        // The source is checked before the budget, so a rejected URI uses none of it.
        if (!isAcceptableStreamUri(uri)) return null

        if (budget.items >= MAX_TOTAL_ITEMS) {
            Log.w(TAG, "ingestUri: item limit ($MAX_TOTAL_ITEMS) reached — skipped")
            return null
        }
        // Example: after 500 MiB in this session, 12 MiB remain, so itemCap = min(512 MiB, 12 MiB)
        // = 12 MiB.
        val remainingBytes = MAX_TOTAL_BYTES - budget.bytes
        if (remainingBytes <= 0) {
            Log.w(TAG, "ingestUri: total byte budget exhausted — skipped")
            return null
        }
        val itemCap = minOf(MAX_ITEM_BYTES, remainingBytes)

        val resolver = reactApplicationContext.contentResolver
        val mime = resolveMime(resolver, uri, intentMime)
        val name = resolveDisplayName(resolver, uri, mime)
        val id = UUID.randomUUID().toString()

        val dir = File(reactApplicationContext.cacheDir, CACHE_DIR)
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "ingestUri: cannot create cache dir")
            return null
        }
        // The UUID prefix keeps names unique when two shares have the same display name.
        val dest = File(dir, "$id-${safeFileName(name)}")

        var copied = 0L
        var rejectedOverCap = false
        try {
            // A null stream returns before FileOutputStream runs, so no dest file is created.
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { output ->
                    val buf = ByteArray(COPY_BUF)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        copied += n
                        // The byte count is checked before writing, so the file never holds more
                        // than itemCap bytes. One byte over rejects the whole item: with a 12 MiB
                        // cap, a 12 MiB + 1 byte source is dropped.
                        if (copied > itemCap) {
                            // Лимит на item / остаток сессии превышен.
                            rejectedOverCap = true
                            break
                        }
                        output.write(buf, 0, n)
                    }
                }
            } ?: return null
        } catch (t: Throwable) {
            Log.w(TAG, "ingestUri: read failed (${t.javaClass.simpleName}): ${t.message}")
            deleteQuietly(dest)
            return null
        }
        if (rejectedOverCap) {
            Log.w(TAG, "ingestUri: item over cap ($itemCap bytes) — skipped")
            deleteQuietly(dest)
            return null
        }
        // An empty source yields no item.
        if (copied <= 0) {
            deleteQuietly(dest)
            return null
        }
        // Only accepted items are charged. Rejected, empty or failed copies leave the budget
        // untouched.
        budget.bytes += copied
        budget.items++
        return PendingItem(
            id = id,
            kind = kindOf(mime),
            name = name,
            mime = mime,
            ts = System.currentTimeMillis(),
            path = dest.absolutePath,
            size = copied,
            text = null,
            owner = ownerUserId,
        )
    }

    /** Изменяемое состояние квоты share-сессии (байты и число item'ов). */
    private class Budget(var bytes: Long = 0L, var items: Int = 0)

    private fun resolveMime(resolver: ContentResolver, uri: Uri, intentMime: String?): String {
        // 1) ContentResolver. 2) MIME по расширению из URI. 3) intent.type, если он конкретен
        //    (без `*`). 4) Дефолт.
        resolver.getType(uri)?.takeIf { it.isNotBlank() }?.let { return it }
        /**
         * Content URIs often end without an extension, which gives null here and falls through.
         */
        MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            ?.takeIf { it.isNotBlank() }
            ?.lowercase()
            ?.let { ext -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) }
            ?.let { return it }
        intentMime?.takeIf { it.isNotBlank() && !it.contains('*') }?.let { return it }
        return "application/octet-stream"
    }

    /** Имя файла: `_display_name` из provider'а, затем последний path-segment, затем
     *  `share-<ts>.<ext по mime>`. */
    private fun resolveDisplayName(resolver: ContentResolver, uri: Uri, mime: String): String {
        if (uri.scheme == "content") {
            try {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && cursor.moveToFirst()) {
                        // Only the first row is read, and a blank name falls through to the path
                        // fallback.
                        cursor.getString(idx)?.takeIf { it.isNotBlank() }?.let { return it }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "resolveDisplayName: query failed: ${t.message}")
            }
        }
        // lastPathSegment is already decoded, so "a%2Fb.jpg" becomes "a/b.jpg", and the part after
        // the last '/' is "b.jpg".
        uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }?.let { return it }
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "dat"
        return "share-${System.currentTimeMillis()}.$ext"
    }

    /** Убираем path-сепараторы/control-символы чтобы имя было безопасно для cache-path
     *  (display name из provider'а может содержать произвольное). Whitelist цифр/букв/`._- `
     *  (+ кириллица) сохраняет читаемость и не даёт traversal (`../`). */
    private fun safeFileName(name: String): String {
        val cleaned = name
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._\\-А-Яа-я\\u0401\\u0451 ]"), "_")
            .trim()
            .trimStart('.')
        // takeLast keeps the tail, so the extension survives when a name longer than 80 characters
        // is cut.
        return cleaned.ifBlank { "file" }.takeLast(80) // длина имени ограничена 80 символами
    }

    private fun kindOf(mime: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    // ── PendingItem → WritableArray ────────────────────────────────────────────

    private fun List<PendingItem>.toArray(): WritableArray {
        val arr = Arguments.createArray()
        for (item in this) {
            arr.pushMap(
                Arguments.createMap().apply {
                    putString("id", item.id)
                    putString("kind", item.kind)
                    putString("name", item.name)
                    putString("mime", item.mime)
                    // Long values go over the bridge as Double. Millisecond timestamps and sizes
                    // up to 512 MiB stay exact, being far below 2^53.
                    putDouble("ts", item.ts.toDouble())
                    // Absent optional fields are left out of the map rather than sent as null.
                    item.path?.let { putString("path", it) }
                    item.size?.let { putDouble("size", it.toDouble()) }
                    item.text?.let { putString("text", it) }
                },
            )
        }
        return arr
    }

    private fun deleteQuietly(f: File) {
        try {
            if (f.exists()) f.delete()
        } catch (t: Throwable) {
            Log.w(TAG, "delete failed: ${t.message}")
        }
    }

    /** Удалить из `share-inbox/` файлы старше [CACHE_TTL_MS], которых нет в store. */
    private fun pruneStaleCache() {
        val files = File(reactApplicationContext.cacheDir, CACHE_DIR).listFiles() ?: return
        // The set of live paths is copied under the lock, and files are deleted outside it.
        val live = synchronized(lock) { store.values.mapNotNull { it.path }.toSet() }
        val threshold = System.currentTimeMillis() - CACHE_TTL_MS
        var pruned = 0
        files.forEach { f ->
            if (live.contains(f.absolutePath)) return@forEach
            // Paths still in store are never pruned, whatever their age. Example: a 25 h old file
            // with no store entry is removed.
            if (f.lastModified() <= threshold && f.delete()) pruned++
        }
        if (pruned > 0) Log.i(TAG, "pruneStaleCache: removed $pruned stale payload(s)")
    }

}
