/*
 * Drives RfbClient through server bytes scripted with Wire and compares everything the client
 * wrote with a second Wire built the same way. The clock is fixed and sleeps are recorded instead
 * of taken, so throttling shows up as a list of delays.
 */
package pro.zalvidor.claudectl.screen

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** RfbClient against a scripted server: what the server sends is fixed, what the client sends is checked. */
class RfbClientTest {

    /**
     * Builds RFB bytes big-endian through DataOutputStream: b writes one byte per value, s two, i
     * four.
     */
    private class Wire {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        fun text(s: String) = apply { out.write(s.toByteArray(Charsets.US_ASCII)) }
        fun b(vararg v: Int) = apply { v.forEach(out::writeByte) }
        fun s(vararg v: Int) = apply { v.forEach(out::writeShort) }
        fun i(vararg v: Int) = apply { v.forEach(out::writeInt) }
        fun raw(a: ByteArray) = apply { out.write(a) }
        /**
         * ServerInit: size, a zero 16-byte pixel format, then the name's length and bytes.
         */
        fun serverInit(width: Int, height: Int, name: String) =
            s(width, height).raw(ByteArray(16)).i(name.length).text(name)
        fun rect(x: Int, y: Int, w: Int, h: Int, encoding: Int) = s(x, y, w, h).i(encoding)
        fun update(rects: Int) = b(0, 0).s(rects)
        fun request(incremental: Boolean, w: Int, h: Int) = b(3, if (incremental) 1 else 0).s(0, 0, w, h)
        fun pixelFormat(f: PixelFormat) = b(0, 0, 0, 0).raw(f.encode())
        fun array(): ByteArray = bytes.toByteArray()
    }

    /**
     * Version 3.8, one security type offered (1, None) and a SecurityResult of 0.
     */
    private fun handshakeNone38() = Wire().text("RFB 003.008\n").b(1, 1).i(0)
    /**
     * What the client sends after security: shared flag 1, its pixel format, SetEncodings with six
     * encodings (ZRLE, CopyRect, Raw, then the DesktopSize, Cursor and PointerPos
     * pseudo-encodings) and a full update request.
     */
    private fun clientInit(w: Int, h: Int, f: PixelFormat = PixelFormat.FULL) =
        Wire().b(1).pixelFormat(f).b(2, 0).s(6).i(16, 1, 0, -223, -239, -232).request(false, w, h)

    /**
     * The clock always reads 0 and sleep only records its argument, so no test waits.
     */
    private fun client(server: ByteArray, out: ByteArrayOutputStream, sleeps: MutableList<Long> = mutableListOf()) =
        RfbClient(ByteArrayInputStream(server), out, clock = { 0L }, sleep = { sleeps += it })

    /** Runs until the scripted server hangs up, which the client reports as CLOSED. */
    private fun RfbClient.runToEnd(
        onFrame: (Framebuffer, DirtyRect?) -> Unit = { _, _ -> },
        onCursor: (CursorShape?) -> Unit = {},
        onPointer: (Int, Int) -> Unit = { _, _ -> },
    ) {
        try {
            run(onFrame, onCursor, onPointer)
            fail("run returned")
        } catch (e: RfbException) {
            assertEquals(RfbException.Reason.CLOSED, e.reason)
        }
    }

    private fun handshakeError(server: Wire, password: CharArray? = null): RfbException = try {
        client(server.array(), ByteArrayOutputStream()).handshake({ password })
        throw AssertionError("handshake passed")
    } catch (e: RfbException) {
        e
    }

    /** VNC's DES: the key is the password's bytes, each bit-reversed. */
    private fun vncResponse(password: String, challenge: ByteArray): ByteArray {
        // Integer.reverse flips all 32 bits, so ushr 24 leaves the low byte reversed, e.g. 's'
        // 0x73 becomes 0xCE; short passwords are padded with zeros and only the first eight
        // characters count.
        val key = ByteArray(8) { if (it < password.length) (Integer.reverse(password[it].code) ushr 24).toByte() else 0 }
        // ECB encrypts the 16-byte challenge as two independent 8-byte blocks.
        return Cipher.getInstance("DES/ECB/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES")) }.doFinal(challenge)
    }

    @Test
    fun vncAuthHandshakeThenRawZrleAndCopyRectUpdate() {
        val challenge = ByteArray(16) { (it * 17 + 3).toByte() }
        // Both ZRLE rectangles continue one zlib stream, as a server sends them.
        val deflater = Deflater()
        // SYNC_FLUSH ends each chunk on a byte boundary without closing the stream, so the first
        // rectangle can be inflated before the second arrives.
        fun zrle(tile: ByteArray): ByteArray {
            deflater.setInput(tile)
            val buf = ByteArray(256)
            return buf.copyOf(deflater.deflate(buf, 0, buf.size, Deflater.SYNC_FLUSH))
        }
        // 2-colour palette (CPIXELs are 3 bytes), one bit per pixel: rows 0,1 and 1,0.
        val palette = zrle(byteArrayOf(2, 0xFF.toByte(), 0, 0, 0, 0xFF.toByte(), 0, 0x40, 0x80.toByte()))
        // Plain RLE: one colour, run of 2 (stored as length - 1).
        val rle = zrle(byteArrayOf(128.toByte(), 0xEF.toByte(), 0xCD.toByte(), 0xAB.toByte(), 1))
        // Four rectangles in one update. Raw at 0,0 reads bytes 33 22 11 00 as 0xFF112233. Palette
        // ZRLE at 2,0 uses bits 0x40 and 0x80 to pick colours 0,1 in row 0 and 1,0 in row 1. RLE
        // at 0,1 paints two 0xFFABCDEF pixels. CopyRect at 4,0 copies from 0,0 the raw pixels
        // painted earlier in the same update. Pixels 4,1 and 5,1 are never painted and stay 0.
        val server = Wire().text("RFB 003.008\n").b(1, 2).raw(challenge).i(0).serverInit(6, 2, "desk")
            .update(4)
            .rect(0, 0, 2, 1, 0).raw(byteArrayOf(0x33, 0x22, 0x11, 0, 0x66, 0x55, 0x44, 0))
            .rect(2, 0, 2, 2, 16).i(palette.size).raw(palette)
            .rect(0, 1, 2, 1, 16).i(rle.size).raw(rle)
            .rect(4, 0, 2, 1, 1).s(0, 0)
        val out = ByteArrayOutputStream()
        val sleeps = mutableListOf<Long>()
        val rfb = client(server.array(), out, sleeps)
        val password = "secret".toCharArray()

        rfb.handshake({ password })
        assertEquals("desk", rfb.desktopName)
        assertTrue("the password is wiped", password.all { it == '\u0000' })
        val dirty = mutableListOf<DirtyRect?>()
        rfb.runToEnd(onFrame = { _, rect -> dirty += rect })

        // One onFrame call per update, carrying the bounds of all its rectangles: the whole 6×2
        // desktop.
        assertEquals(listOf(DirtyRect(0, 0, 6, 2)), dirty)
        assertArrayEquals(
            longArrayOf(
                0xFF112233, 0xFF445566, 0xFF0000FF, 0xFF00FF00, 0xFF112233, 0xFF445566,
                0xFFABCDEF, 0xFFABCDEF, 0xFF00FF00, 0xFF0000FF, 0, 0,
            ).map { it.toInt() }.toIntArray(),
            rfb.framebuffer.pixels,
        )
        // One update, one recorded wait of 100 ms.
        assertEquals(listOf(100L), sleeps)
        // The version echo, security type 2 chosen, the DES response, the client init and, after
        // the update, an incremental request.
        val expected = Wire().text("RFB 003.008\n").b(2).raw(vncResponse("secret", challenge))
            .raw(clientInit(6, 2).array()).request(true, 6, 2)
        assertArrayEquals(expected.array(), out.toByteArray())
    }

    @Test
    fun handshakeFailuresNameTheirReason() {
        val vnc = { Wire().text("RFB 003.008\n").b(1, 2).raw(ByteArray(16)) }
        handshakeError(vnc().i(1).i(6).text("denied"), "wrong".toCharArray()).let {
            assertEquals(RfbException.Reason.AUTH_FAILED, it.reason)
            assertEquals("denied", it.detail)
        }
        assertEquals(RfbException.Reason.PASSWORD_REQUIRED, handshakeError(vnc()).reason)
        // Only types 18 and 19, neither of which the client takes; the detail names them.
        handshakeError(Wire().text("RFB 003.008\n").b(2, 18, 19)).let {
            assertEquals(RfbException.Reason.UNSUPPORTED_SECURITY, it.reason)
            assertEquals("TLS, VeNCrypt", it.detail)
        }
        handshakeError(Wire().text("RFB 003.008\n").b(0).i(4).text("busy")).let {
            assertEquals(RfbException.Reason.REFUSED, it.reason)
            assertEquals("busy", it.detail)
        }
        assertEquals(RfbException.Reason.PROTOCOL, handshakeError(Wire().text("SSH-2.0-x\r\n\r\n")).reason)
    }

    @Test
    fun olderVersionsGetNoSecurityResultAfterNoneAndNewerAreAnsweredWith38() {
        // 3.3 sends the security type as a four-byte int, 3.7 as a list with no SecurityResult
        // after None, and a version above 3.8 is answered as 3.8 with the full 3.8 exchange.
        for ((offered, answer, security) in listOf(
            Triple("RFB 003.003\n", "RFB 003.003\n", Wire().i(1)),
            Triple("RFB 003.007\n", "RFB 003.007\n", Wire().b(1, 1)),
            Triple("RFB 004.001\n", "RFB 003.008\n", Wire().b(2, 2, 1).i(0)),
        )) {
            val out = ByteArrayOutputStream()
            val rfb = client(Wire().text(offered).raw(security.array()).serverInit(1, 1, "x").array(), out)
            rfb.handshake({ null })
            assertEquals(offered, "x", rfb.desktopName)
            assertEquals(offered, answer, String(out.toByteArray().copyOf(12), Charsets.US_ASCII))
        }
    }

    @Test
    fun qualityChangeSwitchesFormatAndThrottleAtTheNextRequest() {
        // An empty update, then one pixel at 1,0 given as two bytes in ECONOMY's format.
        val server = handshakeNone38().serverInit(2, 1, "").update(0)
            .update(1).rect(1, 0, 1, 1, 0).b(0x00, 0xF8)
        val out = ByteArrayOutputStream()
        val sleeps = mutableListOf<Long>()
        val rfb = client(server.array(), out, sleeps)
        rfb.handshake({ null })
        rfb.changeQuality(ScreenQuality.ECONOMY)
        rfb.runToEnd()

        assertEquals(0xFFFF0000.toInt(), rfb.framebuffer[1, 0])
        // One wait per update, the second at ECONOMY's rate.
        assertEquals(listOf(100L, 250L), sleeps)
        // The client sends ECONOMY's pixel format with a full request, then an incremental one
        // after the last update.
        val tail = Wire().pixelFormat(PixelFormat.ECONOMY).request(false, 2, 1).request(true, 2, 1).array()
        val sent = out.toByteArray()
        assertArrayEquals(tail, sent.copyOfRange(sent.size - tail.size, sent.size))
    }

    @Test
    fun pseudoEncodingsResizeSetAndHideTheCursorAndMoveThePointer() {
        // DesktopSize shrinks the desktop to 3×1. The Cursor rectangle's position is its hotspot
        // 5,0, clamped to 1,0 inside the 2×1 shape. PointerPos reports 7,1 without clamping. A
        // later empty Cursor rectangle hides the cursor.
        val server = handshakeNone38().serverInit(2, 2, "")
            .update(3)
            .rect(0, 0, 3, 1, -223)
            // 2×1 cursor, hotspot clamped into it; the mask shows only the first pixel.
            .rect(5, 0, 2, 1, -239).raw(byteArrayOf(1, 2, 3, 0, 4, 5, 6, 0)).b(0x80)
            .rect(7, 1, 0, 0, -232)
            .update(1).rect(0, 0, 0, 0, -239)
        val out = ByteArrayOutputStream()
        val rfb = client(server.array(), out)
        rfb.handshake({ null })
        val cursors = mutableListOf<CursorShape?>()
        val pointer = mutableListOf<Pair<Int, Int>>()
        rfb.runToEnd(onCursor = { cursors += it }, onPointer = { x, y -> pointer += x to y })

        assertEquals(3, rfb.framebuffer.width)
        assertEquals(1, rfb.framebuffer.height)
        val shape = cursors[0]!!
        assertEquals(1 to 0, shape.hotX to shape.hotY)
        // Pixel bytes 01 02 03 00 give 0xFF030201 as in raw rectangles; mask byte 0x80 leaves the
        // second pixel 0.
        assertArrayEquals(intArrayOf(0xFF030201.toInt(), 0), shape.argb)
        assertNull(cursors[1])
        assertEquals(listOf(7 to 1), pointer)
        // The request after a resize asks for the whole new desktop.
        val tail = Wire().request(false, 3, 1).request(true, 3, 1).array()
        val sent = out.toByteArray()
        assertArrayEquals(tail, sent.copyOfRange(sent.size - tail.size, sent.size))
    }

    @Test
    fun pointerAndKeyEventsAreClampedAndViewOnlySendsNothing() {
        val out = ByteArrayOutputStream()
        val rfb = client(handshakeNone38().serverInit(4, 2, "").array(), out)
        rfb.handshake({ null })
        out.reset()

        // The combined mask is 5; 10,-5 is clamped into the 4×2 desktop as 3,0.
        rfb.sendPointerEvent(10, -5, RfbClient.BUTTON_LEFT or RfbClient.BUTTON_RIGHT)
        rfb.sendKey(Keysyms.RETURN, true)
        // PointerEvent is type 5, mask, x, y; KeyEvent is type 4, down flag, two padding bytes and
        // the keysym.
        assertArrayEquals(Wire().b(5, 5).s(3, 0).b(4, 1).s(0).i(0xFF0D).array(), out.toByteArray())

        out.reset()
        rfb.viewOnly = true
        rfb.sendPointerEvent(1, 1, RfbClient.BUTTON_LEFT)
        rfb.sendKey(Keysyms.RETURN, false)
        assertEquals(0, out.size())
    }
}
