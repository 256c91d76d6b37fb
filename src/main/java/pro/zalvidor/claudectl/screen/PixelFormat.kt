package pro.zalvidor.claudectl.screen

/**
 * RFC 6143 PixelFormat — 16 bytes on the wire: bits-per-pixel, depth, big-endian flag,
 * true-colour flag, the three colour maxima and shifts, and 3 bytes of padding.
 */
enum class PixelFormat(
    val bitsPerPixel: Int,
    val depth: Int,
    val redMax: Int,
    val greenMax: Int,
    val blueMax: Int,
    val redShift: Int,
    val greenShift: Int,
    val blueShift: Int,
) {
    /** 32bpp 0x00RRGGBB, the same layout as the ARGB buffer apart from alpha. */
    FULL(32, 24, 255, 255, 255, 16, 8, 0),

    /** 16bpp RGB565 — half the bandwidth. */
    ECONOMY(16, 16, 31, 63, 31, 11, 5, 0);

    /**
     * FULL gives 4 bytes and ECONOMY 2.
     */
    val bytesPerPixel: Int get() = bitsPerPixel / 8

    /** Size of one pixel on the wire, honouring CPIXEL's 3-byte packing for 32bpp/depth≤24. */
    val bytesPerCPixel: Int get() = if (bitsPerPixel == 32 && depth <= 24) 3 else bytesPerPixel

    /** The 16-byte wire encoding for SetPixelFormat. */
    fun encode(): ByteArray = byteArrayOf(
        bitsPerPixel.toByte(),
        depth.toByte(),
        0, // big-endian flag — we always send little-endian pixels
        1, // true colour
        (redMax shr 8).toByte(), redMax.toByte(),
        (greenMax shr 8).toByte(), greenMax.toByte(),
        (blueMax shr 8).toByte(), blueMax.toByte(),
        redShift.toByte(), greenShift.toByte(), blueShift.toByte(),
        0, 0, 0,
    )

    /** Expands one decoded pixel value in this format to the framebuffer's ARGB, opaque. */
    fun toArgb(value: Int): Int = when (this) {
        // Any alpha or high byte from the wire is discarded, and the pixel is forced opaque.
        FULL -> OPAQUE or (value and 0x00FFFFFF)
        // Masking to 16 bits keeps the table index within 0..65535.
        ECONOMY -> RGB565[value and 0xFFFF] // full 5/6-bit expansion, precomputed
    }

    companion object {
        /**
         * The literal is a Long, and toInt keeps its bit pattern.
         */
        private const val OPAQUE = 0xFF000000.toInt()

        // 5/6-bit channels scaled to 0..255 (0x1F -> 0xFF etc.), baked into a 64K table.
        private val RGB565 = IntArray(1 shl 16) { value ->
            val r = (value shr 11) and 0x1F
            val g = (value shr 5) and 0x3F
            val b = value and 0x1F
            // Integer scaling maps 31 → 255 and 63 → 255. A mid value truncates, e.g. r = 16 →
            // 4080/31 = 131.
            OPAQUE or ((r * 255 / 31) shl 16) or ((g * 255 / 63) shl 8) or (b * 255 / 31)
        }
    }
}
