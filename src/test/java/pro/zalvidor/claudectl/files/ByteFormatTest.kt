package pro.zalvidor.claudectl.files

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class ByteFormatTest {

    @Test
    fun bytesStayExactAndLargerSizesTakeOneDecimalUnder100() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            assertEquals(
                listOf("1023 B", "1.5 KB", "412 KB", "1.0 MB", "2048 TB"),
                listOf(1023L, 1536L, 412L * 1024, 1L shl 20, 1L shl 51).map(ByteFormat::format),
            )
        } finally {
            Locale.setDefault(before)
        }
    }
}
