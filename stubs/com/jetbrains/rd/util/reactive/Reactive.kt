// Stand-in for the reactive protocol library's signals, properties and viewable maps and lists.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

open class Signal<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  open fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }

  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

class Property<T>(initial: T) : Signal<T>() {
  var value = initial
    set(value) {
      if (value != field) { field = value; fire(value) }
    }

  fun set(value: T) { this.value = value }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    super.advise(lifetime, handler)
    handler(value)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

/**
 * This stub offers only get, set, remove, entries and view, whereas rd's ViewableMap is a full
 * MutableMap.
 */
class ViewableMap<K, V> {
  private val map = LinkedHashMap<K, V>()
  private val changes = Signal<K>()
  val entries get() = map.entries

  operator fun get(key: K) = map[key]
  operator fun set(key: K, value: V) { if (map.put(key, value) != value) changes.fire(key) }
  fun remove(key: K) { if (map.remove(key) != null) changes.fire(key) }

  // each entry's lifetime ends when it is removed or replaced
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val items = HashMap<K, Lifetime>()
    fun update(key: K) {
      items.remove(key)?.terminate()
      val value = map[key] ?: return
      handler(lifetime.nested().also { items[key] = it }, key, value)
    }
    changes.advise(lifetime, ::update)
    map.keys.toList().forEach(::update)
  }
}

/**
 * Likewise only add, remove and view exist here, while rd's ViewableList is a full MutableList.
 */
class ViewableList<T> {
  private val list = ArrayList<T>()
  private val added = Signal<Int>()
  private val removed = Signal<Int>()

  fun add(value: T) { list += value; added.fire(list.lastIndex) }
  fun remove(value: T) { val index = list.indexOf(value); if (index >= 0) { list.removeAt(index); removed.fire(index) } }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val items = ArrayList<Lifetime>()
    val add = { index: Int -> handler(lifetime.nested().also { items.add(index, it) }, index, list[index]) }
    added.advise(lifetime, add)
    removed.advise(lifetime) { items.removeAt(it).terminate() }
    list.indices.forEach(add)
  }
}
