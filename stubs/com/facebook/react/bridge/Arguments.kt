// Stand-in for React Native's bridge (stubs/): the maps and arrays that cross to JavaScript.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getString(name: String): String?
  fun getDouble(name: String): Double
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putArray(key: String, value: WritableArray?)
}

interface WritableArray {
  fun pushMap(map: WritableMap?)
}

class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  override fun hasKey(name: String) = values.containsKey(name)
  override fun getString(name: String) = values[name] as String?
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  /**
   * Copies only the top level, so a stored array stays a WritableNativeArray of WritableNativeMap
   * objects; React Native turns nested arrays and maps into ArrayList and HashMap.
   */
  override fun toHashMap() = HashMap(values)
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putArray(key: String, value: WritableArray?) { values[key] = value }
  override fun toString() = values.toString()
}

class WritableNativeArray : ArrayList<Any?>(), WritableArray {
  override fun pushMap(map: WritableMap?) { add(map) }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()
  @JvmStatic fun createArray(): WritableArray = WritableNativeArray()
}
