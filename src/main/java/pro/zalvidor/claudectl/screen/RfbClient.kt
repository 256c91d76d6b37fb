package pro.zalvidor.claudectl.screen

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * The client side of RFB 3.x as used by VNC: handshake, then one loop that reads server messages
 * while input events are sent from other threads.
 *
 * Implemented:
 * - security types 1 (None), 2 (VNC), and 1 under 3.7 (which sends no security result);
 * - encodings: ZRLE, Raw, CopyRect, and the DesktopSize / Cursor / PointerPos pseudo-encodings;
 * - the adaptive [ScreenQuality].
 */
internal class RfbClient(
    input: InputStream,
    output: OutputStream,

    /** Time source and sleeper for the frame throttle. */
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    private val input = DataInputStream(input)
    private val output = DataOutputStream(output)
    private val zrle = ZrleDecoder()
    private val pendingQuality = AtomicReference<ScreenQuality?>(null)

    /** Serialises every message written to the server. */
    private val writeLock = Any()

    /** Resized when the server resizes the desktop. */
    lateinit var framebuffer: Framebuffer
        private set

    /** While true, no input events are sent. */
    @Volatile
    var viewOnly = false

    var desktopName: String = ""
        private set

    var quality: ScreenQuality = ScreenQuality.NORMAL
        private set

    /**
     * Blocks until the server accepts us and the first frame has been requested.
     *
     * [password] is asked for only when the server demands one; returning null fails with
     * [RfbException.Reason.PASSWORD_REQUIRED].
     *
     * @throws RfbException whichever [RfbException.Reason] applies, except [RfbException.Reason.CLOSED]
     *   and the transport errors, which propagate as [IOException] because there is nothing to name.
     */
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun handshake(password: () -> CharArray?, initialQuality: ScreenQuality = ScreenQuality.NORMAL) {
        val version = readVersion()
        // We answer with the version we will speak, not the one offered. A server announcing
        // 004.001 gets 003.008 back.
        output.write(version.banner.toByteArray(Charsets.US_ASCII))
        output.flush()

        val security = if (version == Version.V3_3) {
            // The server decides.
            val type = input.readInt()
            // Under 3.3, type 0 means the connection failed, and a reason string follows.
            if (type == SEC_INVALID) throw failure(readReason())
            type
        } else {
            chooseSecurity()
        }

        when (security) {
            // Only 3.8 sends a SecurityResult after None; under 3.3 and 3.7 the server goes
            // straight to ClientInit, so reading a result there would swallow the first bytes of
            // ServerInit.
            SEC_NONE -> if (version == Version.V3_8) readSecurityResult(version)
            SEC_VNC -> {
                val challenge = ByteArray(VncAuth.CHALLENGE_SIZE).also(input::readFully)
                // The password is asked for only after the challenge arrives. A null answer throws
                // before anything is written back.
                val chars = password() ?: throw RfbException(RfbException.Reason.PASSWORD_REQUIRED)
                val response = try {
                    VncAuth.response(chars, challenge)
                } finally {
                    // The secret lives in memory we own, and only as long as the answer does.
                    chars.fill('\u0000')
                }
                output.write(response)
                output.flush()
                readSecurityResult(version)
            }
            else -> throw RfbException(RfbException.Reason.UNSUPPORTED_SECURITY, securityName(security))
        }

        // Shared: other clients already connected to the server stay connected.
        output.writeByte(1) // ClientInit: shared session
        output.flush()

        val width = input.readUnsignedShort()
        val height = input.readUnsignedShort()
        // The server's pixel format is 16 bytes.
        input.readFully(ByteArray(16)) // the server's preferred pixel format, which we decline
        val nameLength = input.readInt()
        // The signed length is checked before the allocation. Negative lengths and lengths over
        // MAX_TEXT (1,048,576 bytes) are rejected.
        if (nameLength !in 0..MAX_TEXT) throw protocol("desktop name of $nameLength bytes")
        desktopName = String(ByteArray(nameLength).also(input::readFully), Charsets.UTF_8)

        framebuffer = Framebuffer(width, height)
        quality = initialQuality
        sendPixelFormat(initialQuality.format)
        sendEncodings()
        requestUpdate(incremental = false) // a full first frame; everything after is incremental
    }

    /** Safe from the UI thread: the read loop picks it up before its next request. */
    fun changeQuality(quality: ScreenQuality) {
        pendingQuality.set(quality)
    }

    /**
     * Reads until the stream ends.
     *
     * [onCursor] receives null to hide the cursor. [onPointerMoved] updates where to draw the
     * cursor that is already in the frame, without a round trip.
     */
    @Throws(IOException::class)
    fun run(
        onFrame: (Framebuffer, DirtyRect?) -> Unit,
        onCursor: (CursorShape?) -> Unit = {},
        onPointerMoved: (x: Int, y: Int) -> Unit = { _, _ -> },
    ) {
        var lastRequest = clock()
        try {
            // Interruption is noticed only between messages, not while a read is blocked.
            while (!Thread.currentThread().isInterrupted) {
                when (val type = input.readUnsignedByte()) {
                    MSG_FRAMEBUFFER_UPDATE -> {
                        val resized = readUpdate(onFrame, onCursor, onPointerMoved)

                        // The write that follows is a request for the next frame, so "how fast
                        // may I ask" and "what shall I ask for" are the same call: changing the
                        // format here asks for a frame in it immediately.
                        val remainingWait = quality.minFrameIntervalMs - (clock() - lastRequest)
                        // With minFrameIntervalMs 100 and 30 ms since the last request, this
                        // sleeps 70 ms; if 120 ms have passed it does not sleep.
                        if (remainingWait > 0) sleep(remainingWait)

                        // Taking and clearing in one step applies each change once; a change made
                        // after this picks up on the next frame.
                        val changed = pendingQuality.getAndSet(null)
                        // pointer and key write from other threads, so the format change and the
                        // request must not interleave with their bytes on the wire.
                        synchronized(writeLock) {
                            // An incremental request after a format change would only repaint
                            // regions that changed, leaving the rest in the old format, so a new
                            // format always asks for a full frame.
                            if (changed != null && changed != quality) {
                                quality = changed
                                sendPixelFormat(changed.format)
                                requestUpdate(incremental = false)
                            } else {
                                // After a DesktopSize the whole new desktop is needed, not just
                                // changes against the old one.
                                requestUpdate(incremental = !resized)
                            }
                        }
                        lastRequest = clock()
                    }

                    MSG_BELL -> Unit

                    MSG_SERVER_CUT_TEXT -> {
                        // Cut text is read and discarded to keep the stream aligned on the next
                        // message.
                        skipFully(3) // padding
                        val length = input.readInt()
                        if (length !in 0..MAX_TEXT) throw protocol("clipboard of $length bytes")
                        skipFully(length)
                    }

                    // SetColourMap would redefine a palette we never use: we request only
                    // true-colour pixel formats. Reaching it means the server ignored us.
                    MSG_SET_COLOUR_MAP -> {
                        skipFully(1)
                        input.readUnsignedShort() // first colour
                        // Each colour map entry is three 16-bit values, 6 bytes. At most 65,535 ×
                        // 6 = 393,210 bytes, which fits an Int.
                        skipFully(input.readUnsignedShort() * 6)
                    }

                    else -> throw protocol("server message type $type")
                }
            }
        } catch (error: EOFException) {
            // Only end of stream becomes CLOSED; any other IOException propagates unchanged.
            throw RfbException(RfbException.Reason.CLOSED, cause = error)
        } finally {
            // The decoder is closed on every exit: interruption, end of stream, or a protocol
            // error.
            zrle.close()
        }
    }

    /** Returns whether the desktop was resized, so the next request can ask for all of it. */
    @Throws(IOException::class)
    private fun readUpdate(
        onFrame: (Framebuffer, DirtyRect?) -> Unit,
        onCursor: (CursorShape?) -> Unit,
        onPointerMoved: (Int, Int) -> Unit,
    ): Boolean {
        skipFully(1) // padding
        val rects = input.readUnsignedShort()
        // A sparse patch on a large screen is the common case: redraw only what arrived.
        var dirty: DirtyRect? = null
        var resized = false
        // One format for the whole message: SetPixelFormat cannot land mid-update.
        val format = quality.format
        repeat(rects) {
            val x = input.readUnsignedShort()
            val y = input.readUnsignedShort()
            val width = input.readUnsignedShort()
            val height = input.readUnsignedShort()
            val encoding = input.readInt()

            when (encoding) {
                ENC_DESKTOP_SIZE -> {
                    // DesktopSize carries the new size in width and height. Its x and y carry
                    // nothing.
                    framebuffer.resize(width, height)
                    resized = true
                    // The whole desktop is marked dirty. Rectangles later in the same message only
                    // union into it.
                    dirty = DirtyRect(0, 0, width, height)
                }

                // This callback receives null when the server sends an empty cursor.
                ENC_CURSOR -> onCursor(readCursor(format, x, y, width, height))
                ENC_POINTER_POS -> onPointerMoved(x, y)
                else -> {
                    // Pixel-carrying encodings are checked against the desktop before any decoder
                    // writes into the framebuffer.
                    if (!framebuffer.contains(x, y, width, height)) {
                        throw protocol("rectangle ${width}×$height at $x,$y outside the desktop")
                    }
                    when (encoding) {
                        ENC_RAW -> readRaw(format, x, y, width, height)
                        ENC_COPY_RECT -> {
                            val sx = input.readUnsignedShort()
                            val sy = input.readUnsignedShort()
                            if (!framebuffer.contains(sx, sy, width, height)) {
                                throw protocol("CopyRect source outside the desktop")
                            }
                            framebuffer.copy(sx, sy, x, y, width, height)
                        }
                        ENC_ZRLE -> {
                            val length = input.readInt()
                            // readInt is signed, so negative lengths fail here too. The cap is 64
                            // × 2^20 = 67,108,864 bytes.
                            if (length !in 0..MAX_ZRLE) throw protocol("ZRLE rectangle of $length bytes")
                            zrle.decode(framebuffer, format, x, y, width, height, ByteArray(length).also(input::readFully))
                        }
                        else -> throw protocol("encoding $encoding that was not asked for")
                    }
                    val rect = DirtyRect(x, y, width, height)
                    // The union is the bounding box of every pixel rectangle in the message.
                    dirty = dirty?.union(rect) ?: rect
                }
            }
        }
        // dirty stays null when no pixel rectangle arrived, for example a message with only cursor
        // updates or with zero rectangles.
        onFrame(framebuffer, dirty)
        return resized
    }

    @Throws(IOException::class)
    private fun readRaw(format: PixelFormat, x: Int, y: Int, width: Int, height: Int) {
        val bpp = format.bytesPerPixel
        val row = ByteArray(width * bpp)
        val pixels = IntArray(width)
        repeat(height) { line ->
            input.readFully(row)
            for (index in 0 until width) {
                var raw = 0
                // Bytes are assembled least significant first. With 4 bytes 0x11 0x22 0x33 0x44,
                // raw is 0x44332211.
                for (byte in 0 until bpp) raw = raw or ((row[index * bpp + byte].toInt() and 0xff) shl (byte * 8))
                pixels[index] = format.toArgb(raw)
            }
            // One row at a time bounds memory at one row's bytes and ints, whatever the height.
            framebuffer.put(x, y + line, width, 1, pixels)
        }
    }

    /**
     * A cursor shape as the server wants the client to draw one: the RGB data, a bitmask of which
     * of its pixels are visible, and the hotspot the pointer's position refers to.
     */
    @Throws(IOException::class)
    private fun readCursor(format: PixelFormat, hotX: Int, hotY: Int, width: Int, height: Int): CursorShape? {
        // This is checked before allocating. At the cap with 4 bytes per pixel, the data is 256 ×
        // 256 × 4 = 262,144 bytes.
        if (width > MAX_CURSOR || height > MAX_CURSOR) throw protocol("cursor ${width}×$height")
        val bpp = format.bytesPerPixel
        val data = ByteArray(width * height * bpp).also(input::readFully)
        // Each mask row is padded to whole bytes, so a width of 10 takes 2 bytes per row.
        val bitmaskStride = (width + 7) / 8
        val bitmask = ByteArray(bitmaskStride * height).also(input::readFully)
        // With either side zero, both arrays are empty, so nothing is left unread before hiding
        // the cursor.
        if (width == 0 || height == 0) return null

        val pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            // The bitmask is most significant bit first. For x = 10 that is byte 1 of the row,
            // shifted right by 7 - 2 = 5.
            val visible = (bitmask[y * bitmaskStride + x / 8].toInt() shr (7 - x % 8)) and 1 == 1
            if (!visible) {
                0x00000000
            } else {
                var raw = 0
                for (byte in 0 until bpp) raw = raw or ((data[i * bpp + byte].toInt() and 0xff) shl (byte * 8))
                format.toArgb(raw)
            }
        }
        // For the Cursor pseudo-encoding the rectangle's x and y are the hotspot. They are clamped
        // into the shape, and width and height are at least 1 here.
        return CursorShape(width, height, hotX.coerceAtMost(width - 1), hotY.coerceAtMost(height - 1), pixels)
    }

    /** Safe from any thread. */
    @Throws(IOException::class)
    fun sendPointerEvent(x: Int, y: Int, buttons: Int) {
        // viewOnly is read before taking the lock. An event already inside the lock is still sent.
        if (viewOnly) return
        synchronized(writeLock) {
            output.writeByte(MSG_POINTER_EVENT)
            output.writeByte(buttons)
            // framebuffer is lateinit, so handshake must have completed before any pointer event.
            // writeShort sends the low 16 bits, and the clamp keeps them inside the desktop.
            output.writeShort(x.coerceIn(0, framebuffer.width - 1))
            output.writeShort(y.coerceIn(0, framebuffer.height - 1))
            output.flush()
        }
    }

    @Throws(IOException::class)
    fun sendKey(keysym: Int, down: Boolean) {
        if (viewOnly) return
        synchronized(writeLock) {
            output.writeByte(MSG_KEY_EVENT)
            output.writeByte(if (down) 1 else 0)
            // Two bytes of padding.
            output.writeShort(0)
            output.writeInt(keysym)
            output.flush()
        }
    }

    // --- handshake ---------------------------------------------------------

    private enum class Version(val banner: String) {
        V3_3("RFB 003.003\n"),
        V3_7("RFB 003.007\n"),
        V3_8("RFB 003.008\n"),
    }

    @Throws(IOException::class)
    private fun readVersion(): Version {
        // A version banner is exactly 12 bytes, newline included.
        val banner = String(ByteArray(12).also(input::readFully), Charsets.US_ASCII)
        val match = VERSION.matchEntire(banner) ?: throw protocol("not a VNC server")
        val major = match.groupValues[1].toInt()
        val minor = match.groupValues[2].toInt()
        return when {
            major > 3 || major == 3 && minor >= 8 -> Version.V3_8
            major == 3 && minor == 7 -> Version.V3_7

            // Everything older follows 3.3's rules, whatever minor it names.
            major == 3 -> Version.V3_3

            else -> throw protocol("RFB $major.$minor")
        }
    }

    @Throws(IOException::class)
    private fun chooseSecurity(): Int {
        val count = input.readUnsignedByte()
        // A count of zero means the server refused us, and a reason string follows instead of a
        // list.
        if (count == 0) throw failure(readReason())
        val offered = List(count) { input.readUnsignedByte() }

        // None before VNC.
        val chosen = PREFERRED_SECURITY.firstOrNull(offered::contains)
            ?: throw RfbException(
                RfbException.Reason.UNSUPPORTED_SECURITY,
                offered.joinToString(transform = Companion::securityName),
            )
        output.writeByte(chosen)
        output.flush()
        return chosen
    }

    @Throws(IOException::class)
    private fun readSecurityResult(version: Version) {
        if (input.readInt() == 0) return
        // Only 3.8 follows a failed result with a reason string; a reason that cannot be read is
        // dropped so that AUTH_FAILED is still what gets thrown.
        val reason = if (version == Version.V3_8) runCatching { readReason() }.getOrNull() else null
        throw RfbException(RfbException.Reason.AUTH_FAILED, reason)
    }

    @Throws(IOException::class)
    private fun readReason(): String {
        val length = input.readInt()

        // A failed handshake still has to produce an error: inventing one is worse than empty.
        if (length !in 0..MAX_TEXT) return ""
        return String(ByteArray(length).also(input::readFully), Charsets.UTF_8)
    }

    // --- outgoing ----------------------------------------------------------

    @Throws(IOException::class)
    private fun sendPixelFormat(format: PixelFormat) {
        output.writeByte(MSG_SET_PIXEL_FORMAT)
        // Three bytes of padding.
        output.write(ByteArray(3))
        output.write(format.encode())
        output.flush()
    }

    @Throws(IOException::class)
    private fun sendEncodings() {
        output.writeByte(MSG_SET_ENCODINGS)
        output.writeByte(0)
        output.writeShort(ENCODINGS.size)
        ENCODINGS.forEach(output::writeInt)
        output.flush()
    }

    @Throws(IOException::class)
    private fun requestUpdate(incremental: Boolean) {
        output.writeByte(MSG_FRAMEBUFFER_UPDATE_REQUEST)
        output.writeByte(if (incremental) 1 else 0)
        // The request always covers the whole desktop from 0,0.
        output.writeShort(0)
        output.writeShort(0)
        output.writeShort(framebuffer.width)
        output.writeShort(framebuffer.height)
        output.flush()
    }

    @Throws(IOException::class)
    private fun skipFully(bytes: Int) {
        var left = bytes
        while (left > 0) {
            val skipped = input.skipBytes(left)

            // DataInputStream.skipBytes may return short or zero; reading a byte makes progress
            // or fails at the end of the stream.
            if (skipped <= 0) {
                input.readByte()
                left--
            } else {
                left -= skipped
            }
        }
    }

    /**
     * A blank reason becomes null rather than an empty message.
     */
    private fun failure(reason: String) = RfbException(RfbException.Reason.REFUSED, reason.ifBlank { null })

    private fun protocol(what: String) = RfbException(RfbException.Reason.PROTOCOL, what)

    companion object {
        const val SEC_INVALID = 0
        const val SEC_NONE = 1
        const val SEC_VNC = 2

        private val PREFERRED_SECURITY = listOf(SEC_NONE, SEC_VNC)

        const val MSG_FRAMEBUFFER_UPDATE = 0
        const val MSG_SET_COLOUR_MAP = 1
        const val MSG_BELL = 2
        const val MSG_SERVER_CUT_TEXT = 3

        const val MSG_SET_PIXEL_FORMAT = 0
        const val MSG_SET_ENCODINGS = 2
        const val MSG_FRAMEBUFFER_UPDATE_REQUEST = 3
        const val MSG_KEY_EVENT = 4
        const val MSG_POINTER_EVENT = 5

        const val ENC_RAW = 0
        const val ENC_COPY_RECT = 1
        const val ENC_ZRLE = 16
        const val ENC_CURSOR = -239
        const val ENC_POINTER_POS = -232
        const val ENC_DESKTOP_SIZE = -223

        /* PointerEvent button bits; 8 and 16 are the wheel. */
        const val BUTTON_LEFT = 1
        const val BUTTON_MIDDLE = 2
        const val BUTTON_RIGHT = 4
        const val WHEEL_UP = 8
        const val WHEEL_DOWN = 16

        // The encodings we ask for, in order of preference.
        val ENCODINGS = listOf(ENC_ZRLE, ENC_COPY_RECT, ENC_RAW, ENC_DESKTOP_SIZE, ENC_CURSOR, ENC_POINTER_POS)

        /**
         * Caps the largest cursor we will allocate for: the protocol imposes no bound itself.
         */
        private const val MAX_CURSOR = 256
        private const val MAX_ZRLE = 64 shl 20
        private const val MAX_TEXT = 1 shl 20

        private val VERSION = Regex("""RFB (\d{3})\.(\d{3})\n""")

        fun securityName(type: Int): String = when (type) {
            SEC_NONE -> "None"
            SEC_VNC -> "VNC"
            5 -> "RA2"
            6 -> "RA2ne"
            16 -> "Tight"
            18 -> "TLS"
            19 -> "VeNCrypt"
            30 -> "Apple DH"
            113, 129 -> "UltraVNC"
            else -> "#$type"
        }
    }
}
