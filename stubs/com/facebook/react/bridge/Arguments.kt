// Stand-in for React Native's bridge: the maps and arrays passed between JS and native code, as plain
// Kotlin collections.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun isNull(name: String): Boolean
    fun getType(name: String): ReadableType
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun getInt(name: String): Int
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putNull(key: String)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
    fun getDouble(index: Int): Double
    fun getMap(index: Int): ReadableMap?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushDouble(value: Double)
    fun pushMap(value: ReadableMap?)
}

/**
 * Any value that is not null, a Boolean, a Number, a String or a ReadableMap reads as Array in
 * this stub, unlike React Native's JavaOnlyMap, whose getType throws for a value of unknown type.
 */
private fun typeOf(v: Any?): ReadableType = when (v) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)
    override fun isNull(name: String) = values[name] == null
    override fun getType(name: String) = typeOf(values[name])
    override fun getString(name: String) = values[name] as String?
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun getArray(name: String) = values[name] as ReadableArray?
    override fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { (_, v) ->
        when (v) {
            is ReadableMap -> v.toHashMap()
            is ReadableArray -> v.toArrayList()
            else -> v
        }
    })

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value.toDouble() }
    override fun putNull(key: String) { values[key] = null }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
    override fun toString() = toHashMap().toString()
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun getString(index: Int) = values[index] as String?
    override fun getDouble(index: Int) = (values[index] as Number).toDouble()
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { v ->
        when (v) {
            is ReadableMap -> v.toHashMap()
            is ReadableArray -> v.toArrayList()
            else -> v
        }
    })

    override fun pushString(value: String?) { values.add(value) }
    override fun pushDouble(value: Double) { values.add(value) }
    override fun pushMap(value: ReadableMap?) { values.add(value) }
    override fun toString() = toArrayList().toString()

    companion object {
        /** What JS passes for an array argument. */
        @JvmStatic
        fun of(vararg items: Any?): JavaOnlyArray = JavaOnlyArray().also { it.values.addAll(items) }
    }
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
