/*
 * Holds an axis-aligned rectangle as corner plus size, and merges two into their bounding box.
 */
package pro.zalvidor.claudectl.screen

data class DirtyRect(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
) {
    // Smallest rectangle covering both.
    fun union(other: DirtyRect): DirtyRect {
        val minX = minOf(x, other.x)
        val maxX = maxOf(x + w, other.x + other.w)
        val minY = minOf(y, other.y)
        val maxY = maxOf(y + h, other.y + other.h)
        // For example, (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
        return DirtyRect(minX, minY, maxX - minX, maxY - minY)
    }
}
