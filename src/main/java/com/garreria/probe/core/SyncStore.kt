/*
 * Keeps five JSON documents (prompts, notes, service config, personas and purposes) as files in a
 * "sync" folder under the app's files directory, and turns them into typed values for callers.
 * Each document is read from disk once into a cached JSONObject field, and that object is reused
 * until a setter replaces it. Every setter builds a new envelope holding fetchedAt, the payload
 * and, except for prompts, a version, then passes it to write, which swaps the cache only after
 * the file is in place. Reads, cache fills and swaps all share one lock. A missing or unreadable
 * file acts as an empty object, so getters fall back to empty collections and zero versions and
 * timestamps.
 */
package com.garreria.probe.core

import android.content.Context
import android.util.Log
import com.garreria.probe.core.kb.Note
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so the only way to get an instance is through get in the companion.
 */
class SyncStore private constructor(context: Context) {

    /**
     * Keeping the application context means this process-wide instance does not hold on to
     * whatever shorter-lived context its first caller passed in.
     */
    private val app = context.applicationContext
    /**
     * Guards the five cache fields and the file replacement in write, so a reader never sees a
     * cache that does not match what is on disk.
     */
    private val lock = Any()

    /**
     * These getters build a new File on each access, resolving filesDir when they are called.
     */
    private val root: File get() = File(app.filesDir, DIR)
    private val promptsFile: File get() = File(root, PROMPTS_FILE)
    private val notesFile: File get() = File(root, NOTES_FILE)
    private val configFile: File get() = File(root, CONFIG_FILE)
    private val personasFile: File get() = File(root, PERSONAS_FILE)
    private val purposesFile: File get() = File(root, PURPOSES_FILE)

    /**
     * Returns an empty string if the key is absent, if there is no prompts object, or if the file
     * could not be read.
     */
    fun prompt(key: String): String = synchronized(lock) {
        loadPrompts().optJSONObject("prompts")?.optString(key, "") ?: ""
    }

    /**
     * True only when the stored prompts object has at least one key; caching an empty map with
     * setPrompts counts as having none.
     */
    fun hasAnyPrompt(): Boolean = synchronized(lock) {
        (loadPrompts().optJSONObject("prompts")?.length() ?: 0) > 0
    }

    fun promptsFetchedAt(): Long = synchronized(lock) { loadPrompts().optLong("fetchedAt", 0L) }

    /**
     * Replaces the whole prompt set, so any key missing from map is gone after this call, and
     * fetchedAt is set to the current time.
     */
    fun setPrompts(map: Map<String, String>) {
        val obj = JSONObject()
            .put("fetchedAt", System.currentTimeMillis())
            .put("prompts", JSONObject().apply { map.forEach { (k, v) -> put(k, v) } })
        write(obj, promptsFile) { promptsObj = obj }
        Log.i(TAG, "sync: ${map.size} prompts cached")
    }

    /**
     * Stores prompts exactly as setPrompts does, but keeps the caller's fetchedAt, so the migrated
     * set keeps its original age.
     */
    fun migratePrompts(map: Map<String, String>, fetchedAt: Long) {
        val obj = JSONObject()
            .put("fetchedAt", fetchedAt)
            .put("prompts", JSONObject().apply { map.forEach { (k, v) -> put(k, v) } })
        write(obj, promptsFile) { promptsObj = obj }
        Log.i(TAG, "sync: migrated ${map.size} prompts from prefs (fetchedAt=$fetchedAt)")
    }

    /**
     * Entries that are not objects are skipped, and missing fields fall back to defaults; for
     * example {"id":"a"} gives a note with an empty title and content, no tags, alwaysOn false,
     * enabled true and updatedAt 0.
     */
    fun notes(): List<Note> = synchronized(lock) {
        val arr = loadNotes().optJSONArray("notes") ?: return@synchronized emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Note(
                id = o.optString("id"),
                title = o.optString("title"),
                content = o.optString("content"),
                tags = strList(o.optJSONArray("tags")),
                alwaysOn = o.optBoolean("alwaysOn", false),
                enabled = o.optBoolean("enabled", true),
                updatedAt = o.optLong("updatedAt", 0L),
            )
        }
    }

    fun notesVersion(): Int = synchronized(lock) { loadNotes().optInt("version", 0) }
    fun notesFetchedAt(): Long = synchronized(lock) { loadNotes().optLong("fetchedAt", 0L) }

    /**
     * Writes every Note field. Blank tags are still written here, but strList drops them on the
     * next read, so a tag of "  " does not come back.
     */
    fun setNotes(notes: List<Note>, version: Int) {
        val arr = JSONArray()
        for (n in notes) arr.put(JSONObject()
            .put("id", n.id).put("title", n.title).put("content", n.content)
            .put("tags", JSONArray(n.tags))
            .put("alwaysOn", n.alwaysOn).put("enabled", n.enabled)
            .put("updatedAt", n.updatedAt))
        val obj = JSONObject()
            .put("fetchedAt", System.currentTimeMillis())
            .put("version", version)
            .put("notes", arr)
        write(obj, notesFile) { notesObj = obj }
        Log.i(TAG, "sync: ${notes.size} notes cached (v$version)")
    }

    /**
     * Returns an empty JSONObject when no config has been cached.
     */
    fun config(): JSONObject = synchronized(lock) { loadConfig().optJSONObject("config") ?: JSONObject() }
    fun configVersion(): Int = synchronized(lock) { loadConfig().optInt("version", 0) }
    fun configFetchedAt(): Long = synchronized(lock) { loadConfig().optLong("fetchedAt", 0L) }

    /**
     * Stores the caller's config object unchanged inside the envelope, alongside the given
     * version.
     */
    fun setConfig(config: JSONObject, version: Int) {
        val obj = JSONObject()
            .put("fetchedAt", System.currentTimeMillis())
            .put("version", version)
            .put("config", config)
        write(obj, configFile) { configObj = obj }
        Log.i(TAG, "sync: service config cached (v$version)")
    }

    /**
     * Skips entries that are not objects and leaves the field mapping to Persona.from, which must
     * read the same keys that setPersonas writes.
     */
    fun personas(): List<Persona> = synchronized(lock) {
        val arr = loadPersonas().optJSONArray("personas") ?: return@synchronized emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Persona.from(o)
        }
    }
    fun personasVersion(): Int = synchronized(lock) { loadPersonas().optInt("version", 0) }
    fun personasFetchedAt(): Long = synchronized(lock) { loadPersonas().optLong("fetchedAt", 0L) }

    /**
     * Each key maps to its value as read by optString.
     */
    fun personaPkgTypeMap(): Map<String, String> = synchronized(lock) {
        val o = loadPersonas().optJSONObject("pkg_type_map") ?: return@synchronized emptyMap()
        HashMap<String, String>().apply { o.keys().forEach { put(it, o.optString(it)) } }
    }

    /**
     * Keys whose value is not an array are left out, and each array element is read as a string.
     */
    fun personaGroupOrder(): Map<String, List<String>> = synchronized(lock) {
        val o = loadPersonas().optJSONObject("group_order") ?: return@synchronized emptyMap()
        HashMap<String, List<String>>().apply {
            o.keys().forEach { k ->
                val arr = o.optJSONArray(k) ?: return@forEach
                put(k, (0 until arr.length()).map { arr.optString(it) })
            }
        }
    }

    /**
     * The two maps default to empty, so calling this without them erases any stored pkg_type_map
     * and group_order.
     */
    fun setPersonas(personas: List<Persona>, version: Int,
                    pkgTypeMap: Map<String, String> = emptyMap(),
                    groupOrder: Map<String, List<String>> = emptyMap()) {
        val arr = JSONArray()
        for (p in personas) arr.put(JSONObject()
            .put("id", p.id).put("name", p.name).put("group", p.group)
            .put("content", p.content).put("sort", p.sort))
        val pkgMapObj = JSONObject().apply { pkgTypeMap.forEach { (k, v) -> put(k, v) } }
        val groupOrderObj = JSONObject().apply {
            groupOrder.forEach { (cat, grps) ->
                val ga = JSONArray(); grps.forEach { ga.put(it) }
                put(cat, ga)
            }
        }
        val obj = JSONObject()
            .put("fetchedAt", System.currentTimeMillis())
            .put("version", version)
            .put("personas", arr)
            .put("pkg_type_map", pkgMapObj)
            .put("group_order", groupOrderObj)
        write(obj, personasFile) { personasObj = obj }
        Log.i(TAG, "sync: ${personas.size} personas cached (v$version)")
    }

    /**
     * Skips entries that are not objects and leaves the field mapping to Purpose.from, which must
     * match the keys that setPurposes writes.
     */
    fun purposes(): List<Purpose> = synchronized(lock) {
        val arr = loadPurposes().optJSONArray("purposes") ?: return@synchronized emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Purpose.from(o)
        }
    }
    fun purposesVersion(): Int = synchronized(lock) { loadPurposes().optInt("version", 0) }
    fun purposesFetchedAt(): Long = synchronized(lock) { loadPurposes().optLong("fetchedAt", 0L) }

    fun setPurposes(purposes: List<Purpose>, version: Int) {
        val arr = JSONArray()
        for (p in purposes) arr.put(JSONObject()
            .put("id", p.id).put("name", p.name).put("content", p.content)
            .put("sort", p.sort))
        val obj = JSONObject()
            .put("fetchedAt", System.currentTimeMillis())
            .put("version", version)
            .put("purposes", arr)
        write(obj, purposesFile) { purposesObj = obj }
        Log.i(TAG, "sync: ${purposes.size} purposes cached (v$version)")
    }

    /**
     * Each field stays null until its first load or its first successful write, and is read and
     * changed only under lock.
     */
    private var promptsObj: JSONObject? = null
    private var notesObj: JSONObject? = null
    private var configObj: JSONObject? = null
    private var personasObj: JSONObject? = null
    private var purposesObj: JSONObject? = null

    /**
     * Only the first call reads the file. The empty object that comes from a missing file is
     * cached too, so a file that shows up later by some other route is not seen until a setter
     * replaces the cache.
     */
    private fun loadPrompts(): JSONObject = synchronized(lock) {
        promptsObj ?: readObj(promptsFile).also { promptsObj = it }
    }

    private fun loadNotes(): JSONObject = synchronized(lock) {
        notesObj ?: readObj(notesFile).also { notesObj = it }
    }

    private fun loadConfig(): JSONObject = synchronized(lock) {
        configObj ?: readObj(configFile).also { configObj = it }
    }

    private fun loadPersonas(): JSONObject = synchronized(lock) {
        personasObj ?: readObj(personasFile).also { personasObj = it }
    }

    private fun loadPurposes(): JSONObject = synchronized(lock) {
        purposesObj ?: readObj(purposesFile).also { purposesObj = it }
    }

    /**
     * Any exception, whether from I/O or from JSON parsing, gives an empty object, and only the
     * exception class name is logged.
     */
    private fun readObj(f: File): JSONObject = try {
        if (!f.exists()) JSONObject() else JSONObject(f.readText())
    } catch (e: Exception) {
        Log.w(TAG, "sync: read ${f.name} failed (${e.javaClass.simpleName}), treating as empty")
        JSONObject()
    }

    // Writes to a temp file first, then replaces the target; onOk runs only on success.
    private fun write(obj: JSONObject, target: File, onOk: () -> Unit) {
        synchronized(lock) {
            var tmp: File? = null
            val ok = try {
                // Creates the sync folder on the first write.
                target.parentFile?.mkdirs()
                // The temp file goes in the target's own folder, so the rename stays on a single
                // filesystem.
                tmp = File.createTempFile("sync", ".tmp", target.parentFile)
                tmp.writeText(obj.toString())
                // If the rename fails, the fallback copies over the target and deletes the temp
                // file; on this path the target is overwritten in place instead of being swapped.
                if (!tmp.renameTo(target)) {
                    tmp.copyTo(target, overwrite = true)
                    tmp.delete()
                }
                true
            } catch (e: Exception) {
                // tmp is still null if createTempFile threw. runCatching stops a cleanup failure
                // from hiding the original error, which is logged next.
                runCatching { tmp?.delete() }
                Log.w(TAG, "sync: write ${target.name} failed: ${e.message}")
                false
            }
            // The cache is swapped only after the file is in place, so a failed write leaves
            // readers on the last value that reached disk; swapping under the same lock keeps a
            // slower writer from putting its older object back after a later write.
            if (ok) onOk()
        }
    }

    /**
     * Returns an empty list for null and drops blank entries; for example ["a", "", " ", "b"]
     * gives ["a", "b"].
     */
    private fun strList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    }

    companion object {
        private const val TAG = "JEVASSIST"
        private const val DIR = "sync"
        private const val PROMPTS_FILE = "prompts.json"
        private const val NOTES_FILE = "notes.json"
        private const val CONFIG_FILE = "config.json"
        private const val PERSONAS_FILE = "personas.json"
        private const val PURPOSES_FILE = "purposes.json"

        /**
         * Volatile lets the unlocked first check in get see an instance that another thread has
         * published.
         */
        @Volatile private var inst: SyncStore? = null
        /**
         * Uses double-checked locking on the companion. Only the context from the first call is
         * used, and contexts passed in later are ignored.
         */
        fun get(context: Context): SyncStore =
            inst ?: synchronized(this) { inst ?: SyncStore(context).also { inst = it } }
    }
}
