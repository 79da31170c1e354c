/*
 * Reports whether two maps of view rectangles have the same ids in the same order and differ only
 * by one shared translation.
 */
package io.github.miretia.engine

import android.graphics.Rect

internal fun sameViewCaptureArrangement(
  previous: Map<String, Rect>,
  current: Map<String, Rect>,
): Boolean {
  // An empty map, or keys in a different order, counts as a changed arrangement.
  if (previous.isEmpty() || previous.keys.toList() != current.keys.toList()) return false
  val first = previous.keys.first()
  // Long arithmetic keeps the difference of two Int coordinates from overflowing.
  val deltaX = current.getValue(first).left.toLong() - previous.getValue(first).left
  val deltaY = current.getValue(first).top.toLong() - previous.getValue(first).top
  // Every rect must be shifted by the same offset as the first one.
  return previous.all { (id, before) ->
    val after = current.getValue(id)
    after.left.toLong() - before.left == deltaX &&
      after.right.toLong() - before.right == deltaX &&
      after.top.toLong() - before.top == deltaY &&
      after.bottom.toLong() - before.bottom == deltaY
  }
}
