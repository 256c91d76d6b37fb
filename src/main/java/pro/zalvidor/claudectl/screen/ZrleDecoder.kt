package pro.zalvidor.claudectl.screen

import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Decoder for the ZRLE encoding.
 *
 * The rectangle arrives as one deflate stream split into 64×64 tiles; the zlib header is sent
 * once on the first rectangle of a session, so the inflater must outlive a single rectangle.
 * Decoded pixels go straight into [Framebuffer].
 */
class ZrleDecoder {
    private val inflater = Inflater()
    private var data = ByteArray(0)
    private var pos = 0
    private var limit = 0
    private var tile = IntArray(TILE * TILE)

    /**
     * @param compressed zlib-compressed tile data, exactly as it came off the wire.
     */
    fun decode(fb: Framebuffer, format: PixelFormat, x: Int, y: Int, w: Int, h: Int, compressed: ByteArray) {
        // The inflater keeps its deflate state across calls, so each rectangle's bytes continue
        // the same stream. Resetting pos and limit drops any output still buffered from the
        // previous rectangle.
        inflater.setInput(compressed)
        pos = 0
        limit = 0
        var ty = y
        while (ty < y + h) {
            val th = minOf(TILE, y + h - ty)
            var tx = x
            while (tx < x + w) {
                val tw = minOf(TILE, x + w - tx)
                decodeTile(fb, format, tx, ty, tw, th)
                // Tiles run left to right, then top to bottom. The last column and row may be
                // narrower: w = 150 gives widths 64, 64 and 22.
                tx += TILE
            }
            ty += TILE
        }
    }

    fun close() = inflater.end()

    private fun decodeTile(fb: Framebuffer, format: PixelFormat, x: Int, y: Int, w: Int, h: Int) {
        val n = w * h
        when (val sub = u8()) {
            0 -> {
                for (i in 0 until n) tile[i] = cpixel(format)
                fb.put(x, y, w, h, tile)
            }
            1 -> fb.fill(x, y, w, h, cpixel(format))
            in 2..16 -> {
                val palette = IntArray(sub) { cpixel(format) }
                // Index width is 1 bit for 2 colours, 2 bits for 3 or 4, and 4 bits for 5 to 16.
                val bits = when { sub == 2 -> 1; sub > 4 -> 4; else -> 2 }
                val mask = (1 shl bits) - 1
                var i = 0
                repeat(h) {
                    // Each row starts on a fresh byte, and unused bits at the end of a row are
                    // padding. With w = 5 and 2-bit indices, a row takes 10 bits, which is 2
                    // bytes.
                    var byte = 0
                    var shift = 0
                    repeat(w) {
                        if (shift == 0) { byte = u8(); shift = 8 }
                        shift -= bits
                        val index = (byte shr shift) and mask
                        // An index can exceed the palette when the colour count is not a power of
                        // two. For example, 3 colours use 2 bits, so index 3 is possible.
                        if (index !in palette.indices) throw corrupt()
                        tile[i++] = palette[index]
                    }
                }
                fb.put(x, y, w, h, tile)
            }
            128 -> {
                var i = 0
                while (i < n) {
                    val color = cpixel(format)
                    val run = runLength()
                    // This rejects a run that would spill past the w×h area of the tile.
                    if (i + run > n) throw corrupt()
                    tile.fill(color, i, i + run)
                    i += run
                }
                fb.put(x, y, w, h, tile)
            }
            in 130..255 -> {
                val palette = IntArray(sub - 128) { cpixel(format) }
                var i = 0
                while (i < n) {
                    val index = u8()
                    // The low 7 bits select the colour, and the high bit says a run length
                    // follows.
                    val paletteIndex = index and 0x7F
                    if (paletteIndex !in palette.indices) throw corrupt()
                    val color = palette[paletteIndex]
                    val run = if (index and 0x80 != 0) runLength() else 1
                    if (i + run > n) throw corrupt()
                    tile.fill(color, i, i + run)
                    i += run
                }
                fb.put(x, y, w, h, tile)
            }
            // Sub-encodings 17..127 and 129 are rejected.
            else -> throw IOException("ZRLE: unknown tile sub-encoding $sub")
        }
    }

    /** A run length is encoded as 1 plus a sum of bytes, each 255 meaning "and more". */
    private fun runLength(): Int {
        // Bytes 255, 255, 3 give 1 + 255 + 255 + 3 = 514.
        var length = 1
        var b: Int
        do {
            b = u8()
            length += b
        } while (b == 255)
        return length
    }

    /** A CPIXEL is bytesPerCPixel bytes in wire (little-endian) order. */
    private fun cpixel(format: PixelFormat): Int {
        var v = 0
        // With 3 bytes, 0x11, 0x22, 0x33 become 0x332211.
        repeat(format.bytesPerCPixel) { v = v or (u8() shl (8 * it)) }
        return format.toArgb(v)
    }

    private fun u8(): Int {
        if (pos == limit) fill()
        return data[pos++].toInt() and 0xFF
    }

    private fun fill() {
        // The buffer is allocated on the first read and then reused.
        if (data.isEmpty()) data = ByteArray(BUFFER)
        try {
            val n = inflater.inflate(data)
            // Running out of input means the compressed data is shorter than the tile
            // dimensions require — a corrupt stream.
            if (n == 0) throw corrupt()
            pos = 0
            limit = n
        } catch (e: DataFormatException) {
            throw IOException("ZRLE: ${e.message}", e)
        }
    }

    private fun corrupt() = IOException("ZRLE: corrupt rectangle")

    companion object {
        const val TILE = 64
        private const val BUFFER = 16 * 1024
    }
}
