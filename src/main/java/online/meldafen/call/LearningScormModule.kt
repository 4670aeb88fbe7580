package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Нативная распаковка SCORM-пакетов и поиск точки входа на фоновой нити.
 */
class LearningScormModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    // Одна фоновая нить на два метода.
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "scorm-unzip").apply { isDaemon = true }
    }

    override fun getName() = "LearningScormNative"

    override fun invalidate() {
        // shutdownNow interrupts the running task; queued calls never start.
        io.shutdownNow()
        super.invalidate()
    }

    @ReactMethod
    fun extractZip(zipPath: String, destDir: String, promise: Promise) {
        // Created before queueing so the worker body and the fallback check below share one guard.
        val once = Once(promise)
        io.execute {
            try {
                doExtract(zipPath, destDir, once)
            } catch (e: Throwable) {
                // Промис обязан завершиться при любой ошибке.
                Log.e(TAG, "распаковка сорвалась: ${e.javaClass.simpleName}", e)
                // Throwable also covers Errors such as OutOfMemoryError, so even these settle the
                // promise.
                once.reject("LSC_EXTRACT_FAILED", "unzip failed: ${e.message ?: e.javaClass.simpleName}")
            }
            // Подстраховка: промис не должен остаться незавершённым.
            if (!once.settled()) {
                once.reject("LSC_EXTRACT_FAILED", "распаковка завершилась без результата")
            }
        }
    }

    // Защитные пределы против заведомо плохих архивов.
    private companion object {
        const val TAG = "LearningScorm"
        const val MAX_ENTRIES = 20_000                 // число записей в архиве
        /**
         * 536870912 bytes, counted from bytes actually read.
         */
        const val MAX_TOTAL_BYTES = 512L * 1024 * 1024 // совокупный разжатый объём, 512 МБ
        // Манифест крупнее этого не читается, поиск идёт по фолбэкам.
        const val MAX_MANIFEST_BYTES = 8L * 1024 * 1024 // 8 МБ
        /**
         * 600000 ms.
         */
        const val LEFTOVER_GRACE_MS = 10L * 60 * 1000   // 10 минут

        // Точку входа ищем по первому href ресурса в imsmanifest.xml; регулярки для этого хватает.
        val RESOURCE_HREF = Regex("<resource[^>]*href=[\"']([^\"']+)[\"']")
        val SUBDIR_FALLBACKS = listOf("story.html", "index_lms.html", "scormcontent/index.html")
    }

    /** Промис с защитой от повторного resolve/reject: срабатывает только первый вызов. */
    private class Once(private val promise: Promise) {
        private val done = AtomicBoolean(false)

        fun resolve(value: Any?) {
            // compareAndSet makes exactly one caller win across threads; later calls are ignored
            // silently.
            if (done.compareAndSet(false, true)) promise.resolve(value)
        }

        fun reject(code: String, message: String, cause: Throwable? = null) {
            if (!done.compareAndSet(false, true)) return
            if (cause != null) promise.reject(code, message, cause) else promise.reject(code, message)
        }

        /**
         * True after either resolve or reject.
         */
        fun settled(): Boolean = done.get()
    }

    private fun doExtract(zipPath: String, destDir: String, once: Once) {
        val zipFile = File(zipPath)
        if (!zipFile.isFile) {
            once.reject("LSC_BAD_ZIP", "zip file not found at $zipPath")
            return
        }
        val dest = File(destDir)
        // When destDir has no parent segment, dest itself serves as the parent for leftovers and
        // tmp.
        val parent = dest.parentFile ?: dest

        // Подметаем осиротевшие .old и .tmp-extract от прерванных прошлых распаковок.
        // Возраст ограничен, чтобы не задеть распаковку, идущую параллельно.
        val stale = System.currentTimeMillis() - LEFTOVER_GRACE_MS
        parent.listFiles()?.forEach { f ->
            val n = f.name
            val isLeftover = n.startsWith(dest.name + ".") &&
                (n.endsWith(".tmp-extract") || n.endsWith(".old"))
            // Age is taken from the leftover's own mtime; younger ones may belong to an extraction
            // still running.
            if (isLeftover && f.lastModified() < stale && f.deleteRecursively()) {
                Log.i(TAG, "подметён остаток: $n")
            }
        }

        // Свой UUID на каждый вызов: параллельные вызовы не делят одну рабочую папку.
        val tmp = File(parent, dest.name + "." + UUID.randomUUID() + ".tmp-extract")
        if (!tmp.mkdirs()) {
            once.reject("LSC_DIR_FAILED", "create tmp dir failed: ${tmp.path}")
            return
        }

        // Канонический путь tmp, от которого проверяется каждая запись. Разрешаем его один раз.
        val tmpCanon = try {
            // Resolving symlinks here means entry paths are compared against the real location of
            // tmp.
            tmp.canonicalFile
        } catch (e: Exception) {
            doExtractFail(tmp, once, "LSC_DIR_FAILED", "resolve tmp dir failed: ${e.message}", e)
            return
        }
        val tmpPrefix = tmpCanon.path + File.separator

        // Сначала читаем центральный каталог через ZipFile: повреждённый или обрезанный
        // архив отбрасывается до распаковки.
        try {
            // Only opening and closing matters here; the size is read solely to force the central
            // directory to be parsed.
            ZipFile(zipFile).use { it.size() }
        } catch (e: Exception) {
            doExtractFail(tmp, once, "LSC_BAD_ZIP", "архив повреждён или обрезан: ${e.message}", e)
            return
        }

        val t0 = System.currentTimeMillis()
        // Лимит совокупного объёма считается по фактически прочитанным байтам, а не по
        // размерам, заявленным в записях.
        var total = 0L
        var count = 0

        try {
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zip ->
                // Распаковываем потоково, запись за записью.
                while (true) {
                    val entry = zip.nextEntry ?: break
                    count++
                    if (count > MAX_ENTRIES) {
                        doExtractFail(tmp, once, "LSC_EXTRACT_FAILED", "архив отвергнут: больше 20000 записей")
                        return
                    }

                    // Обратные слэши приводим к '/', затем канонический путь записи должен
                    // лежать внутри tmp (защита от zip-slip).
                    val originalName = entry.name
                    // On Android '\' is an ordinary file-name character, so without this an entry
                    // like "..\\x" would slip past as one odd name instead of being checked as a
                    // parent step.
                    val normalizedName = originalName.replace('\\', '/')
                    val entryFile = try {
                        File(tmp, normalizedName).canonicalFile // разрешает "..", "." и символьные ссылки
                    } catch (e: Exception) {
                        doExtractFail(tmp, once, "LSC_UNSAFE_ENTRY", "не разобрать путь записи: ${e.message}", e)
                        return
                    }
                    // An entry that resolves to tmp itself, such as "./", lacks the trailing
                    // separator and rejects the whole archive, not just that entry.
                    if (!entryFile.path.startsWith(tmpPrefix)) {
                        Log.w(TAG, "zip-slip: запись выходит за каталог назначения")
                        doExtractFail(tmp, once, "LSC_UNSAFE_ENTRY", "архив отвергнут: запись пишет за пределы каталога")
                        return
                    }

                    if (entry.isDirectory) {
                        entryFile.mkdirs()
                        zip.closeEntry()
                        continue
                    }

                    entryFile.parentFile?.mkdirs()
                    FileOutputStream(entryFile).use { out ->
                        val chunk = ByteArray(64 * 1024)
                        var n: Int
                        while (zip.read(chunk).also { n = it } > 0) {
                            total += n
                            // The limit is checked before writing, so at most 536870912 bytes ever
                            // land on disk; the 64 KiB chunk that crosses it is dropped.
                            if (total > MAX_TOTAL_BYTES) {
                                doExtractFail(tmp, once, "LSC_EXTRACT_FAILED", "архив отвергнут: разжатый объём превысил 512 МБ")
                                return
                            }
                            out.write(chunk, 0, n)
                        }
                    }
                    zip.closeEntry()
                }
            }
        } catch (e: Exception) {
            doExtractFail(tmp, once, "LSC_EXTRACT_FAILED", "unzip failed: ${e.message}", e)
            return
        }

        // Свап: прежний каталог уходит в .old, tmp встаёт на место dest;
        // при неудаче прежний каталог возвращается.
        val old = File(parent, dest.name + "." + UUID.randomUUID() + ".old")
        // renameTo reports failure by returning false rather than throwing, so hadOld is true only
        // when old now holds the previous contents.
        val hadOld = dest.exists() && dest.renameTo(old)
        // Прежний каталог переименовать не удалось — удаляем его.
        if (dest.exists() && !hadOld) {
            dest.deleteRecursively()
        }

        if (!tmp.renameTo(dest)) {
            tmp.deleteRecursively()
            // This runs only when dest was moved to old, so the previous extraction is restored.
            if (hadOld) old.renameTo(dest) // вернуть прежнюю распаковку на место
            once.reject("LSC_EXTRACT_FAILED", "не удалось перенести распакованный пакет")
            return
        }
        if (hadOld) {
            old.deleteRecursively()
        }
        // Integer division: sizes under 1024 bytes show as 0 KB.
        Log.i(TAG, "распаковано записей=$count объём=${total / 1024}КБ за ${System.currentTimeMillis() - t0}мс")
        once.resolve(null)
    }

    /** Сбойный путь: удалить рабочую папку и отклонить промис. */
    private fun doExtractFail(tmp: File, once: Once, code: String, message: String, cause: Throwable? = null) {
        tmp.deleteRecursively()
        once.reject(code, message, cause)
    }

    @ReactMethod
    fun findEntryPoint(scormDir: String, promise: Promise) {
        val once = Once(promise)
        io.execute {
            try {
                doFindEntry(scormDir, once)
            } catch (e: Throwable) {
                Log.e(TAG, "поиск точки входа сорвался: ${e.javaClass.simpleName}", e)
                once.reject("LSC_NO_ENTRY", "поиск точки входа сорвался: ${e.message ?: ""}")
            }
            // Подстраховка: промис не должен остаться незавершённым.
            if (!once.settled()) {
                once.reject("LSC_NO_ENTRY", "поиск точки входа завершился без результата")
            }
        }
    }

    private fun doFindEntry(scormDir: String, once: Once) {
        val dir = File(scormDir)
        // Канонический корень считается один раз для всех проверок safeRelative().
        val dirCanonical = try {
            dir.canonicalFile
        } catch (e: Exception) {
            once.reject("LSC_NO_ENTRY", "не разобрать путь пакета: ${e.message}", e)
            return
        }

        // 1. imsmanifest.xml: первый href ресурса.
        val manifest = File(dir, "imsmanifest.xml")
        val href = if (manifest.isFile) {
            try {
                // Слишком большой манифест не читаем целиком — идём по фолбэкам.
                if (manifest.length() > MAX_MANIFEST_BYTES) {
                    Log.w(TAG, "манифест великоват (${manifest.length()} Б) — иду по фолбэкам")
                    null
                } else {
                    // [^>]* keeps the match inside one tag, so a resource tag without href is
                    // skipped and the search moves on to the next one.
                    RESOURCE_HREF.find(manifest.readText())?.groupValues?.get(1)
                }
            } catch (e: Exception) {
                Log.w(TAG, "манифест не прочитан: ${e.message}")
                null
            }
        } else {
            null
        }
        if (!href.isNullOrBlank()) {
            // Отрезаем query и fragment.
            val cleaned = href.substringBefore('?').substringBefore('#')
            // An unsafe manifest href ends the search with a rejection; only a missing file falls
            // through to the fallbacks.
            when (val check = safeRelative(dir, dirCanonical, cleaned)) {
                is EntryCheck.Ok -> if (check.onDisk.isFile) {
                    once.resolve(result(check.relative, scormDir, "manifest"))
                    return
                } else {
                    Log.w(TAG, "точка входа из манифеста не существует — иду по фолбэкам")
                }
                is EntryCheck.Unsafe -> {
                    Log.w(TAG, "точка входа из манифеста отвергнута: ${check.why}")
                    once.reject("LSC_UNSAFE_ENTRY", "точка входа из манифеста ведёт за пределы пакета")
                    return
                }
            }
        }

        // 2. корневой index.html
        if (File(dir, "index.html").isFile) {
            once.resolve(result("index.html", scormDir, "root-index"))
            return
        }

        // 3. подкаталоги верхнего уровня в порядке имён: index.html, затем фолбэки.
        val subdirs = dir.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?: emptyList()

        for (sub in subdirs) {
            // Per subdirectory the order is index.html, story.html, index_lms.html,
            // scormcontent/index.html; the first existing file wins.
            for (rel in listOf("index.html") + SUBDIR_FALLBACKS) {
                if (File(sub, rel).isFile) {
                    // A subdirectory that is a symlink can resolve outside the package;
                    // safeRelative catches that because it resolves the canonical path.
                    val relative = "${sub.name}/$rel"
                    // Проверяем, что путь не уводит за пределы пакета.
                    when (val check = safeRelative(dir, dirCanonical, relative)) {
                        is EntryCheck.Ok -> {
                            val source = if (rel == "index.html") "subdir-index" else "subdir-fallback"
                            once.resolve(result(check.relative, scormDir, source))
                            return
                        }
                        is EntryCheck.Unsafe -> {
                            Log.w(TAG, "подкаталог отвергнут: ${check.why}")
                            // Moves on to the next candidate in the same subdirectory, not to the
                            // next subdirectory.
                            continue
                        }
                    }
                }
            }
        }

        once.reject("LSC_NO_ENTRY", "no entry point found (no imsmanifest.xml, no index.html)")
    }

    /** Результат проверки относительного пути внутри пакета. */
    private sealed class EntryCheck {
        class Ok(val relative: String, val onDisk: File) : EntryCheck()
        class Unsafe(val why: String) : EntryCheck()
    }

    private fun safeRelative(dir: File, dirCanonical: File, relative: String): EntryCheck {
        // Канонический корень, сшитый с последним разделителем. startsWith(dirCanonical)
        // это голый префикс строки: пакет «pkg» проходил бы «pkg-evil/file». Последний
        // разделитель это граница каталога.
        val prefix = dirCanonical.path + File.separator
        val canonical = try {
            File(dir, relative).canonicalFile
        } catch (e: Exception) {
            return EntryCheck.Unsafe("путь не разбирается: ${e.message}")
        }
        val path = canonical.path
        // Проверка канонического пути без декодирования.
        if (!path.startsWith(prefix)) {
            return EntryCheck.Unsafe("файловый путь вне пакета")
        }

        // Если в пути есть %XX, проверяем и декодированный вариант; '+' сохраняем буквально.
        val onDisk: File
        if (relative.contains('%')) {
            val decoded = try {
                // Escaping '+' first keeps it literal, since URLDecoder would turn it into a
                // space. Example: "a+b%20c.html" decodes to "a+b c.html".
                URLDecoder.decode(relative.replace("+", "%2B"), "UTF-8")
            } catch (e: Exception) {
                Log.w(TAG, "путь не декодируется, считаю литеральным: ${e.message}")
                null
            }
            if (decoded != null) {
                onDisk = try {
                    File(dir, decoded).canonicalFile
                } catch (e: Exception) {
                    return EntryCheck.Unsafe("декодированный путь не разбирается: ${e.message}")
                }
                if (!onDisk.path.startsWith(prefix)) {
                    return EntryCheck.Unsafe("после декодирования путь уходит за пределы пакета")
                }
            } else {
                onDisk = canonical
            }
        } else {
            onDisk = canonical
        }

        // The returned relative path comes from the undecoded canonical path, while onDisk may be
        // the decoded file. Example: "a%20b.html" gives relative "a%20b.html" and onDisk ".../a
        // b.html".
        return EntryCheck.Ok(path.removePrefix(prefix), onDisk)
    }

    private fun result(entry: String, baseDir: String, source: String): WritableMap =
        Arguments.createMap().apply {
            // entry is relative to the package root with '/' between segments; baseDir is returned
            // as passed, not canonicalised.
            putString("entry", entry)
            putString("baseDir", baseDir)
            putString("source", source)
        }
}
