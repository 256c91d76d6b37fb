package pro.zalvidor.claudectl.screen

/**
 * Client-side screen mirror: an ARGB pixel array the size of the remote desktop. RFB rectangle
 * semantics (full update, CopyRect, resize) map directly onto the [fill]/[put]/[copy]/[resize]
 * primitives.
 */
class Framebuffer(width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set
    var pixels = IntArray(width * height)
        private set

    fun resize(newWidth: Int, newHeight: Int) {
        width = newWidth
        height = newHeight
        // Resizing discards the old contents: every pixel reads as 0 (transparent black) until the
        // next update repaints it.
        pixels = IntArray(newWidth * newHeight)
    }

    /**
     * No bounds check beyond the array itself, so an x past width reads from the next row instead
     * of throwing.
     */
    operator fun get(x: Int, y: Int): Int = pixels[y * width + x]

    /**
     * There is no clipping here; check the rectangle with contains first, or a row can spill into
     * the next one.
     */
    fun fill(x: Int, y: Int, w: Int, h: Int, argb: Int) {
        for (row in y until y + h) {
            val start = row * width + x
            pixels.fill(argb, start, start + w)
        }
    }

    /** Copies a w×h ARGB block from [src] (row-major, w per row, read from [srcOffset]) to (x,y). */
    fun put(x: Int, y: Int, w: Int, h: Int, src: IntArray, srcOffset: Int = 0) {
        for (row in 0 until h) {
            System.arraycopy(src, srcOffset + row * w, pixels, (y + row) * width + x, w)
        }
    }

    /**
     * Copies an area within the framebuffer. Source and destination may overlap, as with VNC
     * CopyRect, so rows are copied in the safe direction.
     */
    fun copy(srcX: Int, srcY: Int, x: Int, y: Int, w: Int, h: Int) {
        // For overlapping rows, copying top-down would overwrite source rows before they are read.
        if (srcY < y) { // destination below source: copy bottom-up
            for (row in h - 1 downTo 0) {
                System.arraycopy(pixels, (srcY + row) * width + srcX, pixels, (y + row) * width + x, w)
            }
        } else {
            // Overlap within a single row (srcY == y) is still correct, because System.arraycopy
            // handles overlapping ranges in the same array.
            for (row in 0 until h) {
                System.arraycopy(pixels, (srcY + row) * width + srcX, pixels, (y + row) * width + x, w)
            }
        }
    }

    /**
     * Zero-width or zero-height rectangles count as contained.
     */
    fun contains(x: Int, y: Int, w: Int, h: Int): Boolean =
        x >= 0 && y >= 0 && w >= 0 && h >= 0 && x + w <= width && y + h <= height
}
