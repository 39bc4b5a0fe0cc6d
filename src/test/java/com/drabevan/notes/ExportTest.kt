/*
 * Checks NoteExporter's plain text and docx output and the text option of the share dialog. The
 * notes are built from editor documents made of JSON nodes. The node, text and note helpers wrap
 * the given content in a schemaVersion 3 doc with an empty media array, so each test states only
 * its content. The plain test also checks that a note with html alone gives the same text.
 */
package com.drabevan.notes

import android.content.Intent
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.NoteExporter
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.feature.ShareNoteDialog
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * Builds a node with its type and content array; attrs is put only when passed, so other nodes
     * have no attrs key.
     */
    private fun node(type: String, vararg content: JSONObject, attrs: JSONObject? = null) =
        JSONObject().put("type", type).put("content", JSONArray(content.toList())).also { if (attrs != null) it.put("attrs", attrs) }
    /**
     * A text node whose marks become objects holding only a type; text("很好", "bold") gives marks
     * [{"type":"bold"}].
     */
    private fun text(value: String, vararg marks: String) = JSONObject().put("type", "text").put("text", value)
        .put("marks", JSONArray(marks.map { JSONObject().put("type", it) }))
    /**
     * Empty html and a title of 周计划 make every export depend on the blocks JSON built here.
     */
    private fun note(vararg content: JSONObject) = Note(title = "周计划", html = "",
        blocks = JSONObject().put("schemaVersion", 3).put("doc", node("doc", *content)).put("media", JSONArray()).toString())

    @Test fun plainGivesTheWordsInOrderWithoutTags() {
        // Title, blank line, then each block on its own line. The heading gives its text and each
        // list item gets "• ". Paragraph runs join with no space and lose their marks: 今天 and bold
        // 很好 give 今天很好.
        val expected = "周计划\n\n目标\n• 读书\n• 跑步\n今天很好"
        val doc = note(node("heading", text("目标"), attrs = JSONObject().put("level", 1)),
            node("bullet_list", node("list_item", node("paragraph", text("读书"))), node("list_item", node("paragraph", text("跑步")))),
            node("paragraph", text("今天"), text("很好", "bold")))
        assertEquals(expected, NoteExporter.plain(doc))
        // Notes without an editor document are read from their html.
        assertEquals(expected, NoteExporter.plain(Note(title = "周计划", html = "<h1>目标</h1><ul><li>读书</li><li>跑步</li></ul><p>今天<b>很好</b></p>")))
    }

    @Test fun docxIsAWordZipWithTheTextAndTheImage() {
        val app = RuntimeEnvironment.getApplication()
        val media = app.filesDir.resolve("media").apply { mkdirs() }
        // Image bytes written into the media folder that docx reads from; the archive must carry
        // exactly these bytes.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg==", 0)
        media.resolve("photo.png").writeBytes(png)
        val file = NoteExporter.docx(app, note(node("paragraph", text("你好 Word")),
            node("image", attrs = JSONObject().put("media", "photo.png"))), media)
        // The exported file is written to the cache's shares folder.
        assertEquals(app.cacheDir.resolve("shares"), file.parentFile)
        ZipFile(file).use { zip ->
            val document = zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText()
            // The paragraph text appears in document.xml, and the image is referenced through
            // relationship id rIdImage1 and stored as word/media/image1.png.
            assertTrue(document.contains("你好 Word") && document.contains("r:embed=\"rIdImage1\""))
            assertArrayEquals(png, zip.getInputStream(zip.getEntry("word/media/image1.png")).readBytes())
        }
    }

    @Test fun sharingAsTextStartsAChooserWithTheText() {
        TestUi.reset()
        val store = TestUi.store()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val shared = note(node("paragraph", text("买牛奶")))
        // The dialog runs in a plain ComponentActivity with an OfflineEditor given null as its
        // third argument; the trailing callback does nothing.
        activity.setContent { ShareNoteDialog(shared, OfflineEditor(activity, store, null), store) {} }
        TestUi.idle()
        TestUi.click("文本")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a send intent whose text is the same plain form: title, blank line,
        // body.
        assertEquals("周计划\n\n买牛奶", inner.getStringExtra(Intent.EXTRA_TEXT))
    }
}
