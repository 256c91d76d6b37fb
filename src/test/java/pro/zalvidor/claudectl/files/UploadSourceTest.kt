package pro.zalvidor.claudectl.files

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadSourceTest {

    /** A document provider that knows one file with a size and one without. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                when (uri.lastPathSegment) {
                    "1" -> addRow(arrayOf<Any?>("report.pdf", 2048L))
                    "2" -> addRow(arrayOf<Any?>("notes.md", null))
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    @Test
    fun describeReadsNameAndSizeFromTheProviderElseFromTheUri() {
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        val source = UploadSource(RuntimeEnvironment.getApplication())
        assertEquals(UploadSource.Description("report.pdf", 2048), source.describe(Uri.parse("content://docs/1")))
        assertEquals(UploadSource.Description("notes.md", -1), source.describe(Uri.parse("content://docs/2")))
        assertEquals(
            UploadSource.Description("plan.txt", -1),
            source.describe(Uri.parse("content://docs/document/primary%3ADownload%2Fplan.txt")),
        )
    }
}
