// Stand-in for the reactive protocol library's lifetimes: ending one runs what it holds, newest first.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  fun onTermination(action: () -> Unit) = if (alive) actions += action else action()

  fun nested() = Lifetime().also { onTermination(it::terminate) }

  fun terminate() {
    if (!alive) return
    alive = false
    actions.asReversed().forEach { it() }
    actions.clear()
  }
}
