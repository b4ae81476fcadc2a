/*
 * Checks three helpers under Robolectric: that g_2 reads a parcel laid out as parcel() writes it
 * and writes that layout back, that com.facebook.internal.i0.a.a joins each package signature's
 * SHA-1 in Base64, and how c_2.b and c_2.c name resource ids.
 */
package liveliness.plugin

import android.content.pm.Signature
import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import com.facebook.share.model.b_2
import com.facebook.share.model.g_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val uri = Uri.parse("content://pictures/1")

    /**
     * Writes the fields in the order g_2's creator reads them: uri, id list, three strings, then
     * the nullable last field. Rewinding to 0 lets createFromParcel start at the uri.
     */
    private fun parcel(ids: List<String>, last: b_2?) = Parcel.obtain().apply {
        writeParcelable(uri, 0)
        writeStringList(ids)
        listOf("title", "page", "ref").forEach { writeString(it) }
        writeParcelable(last, 0)
        setDataPosition(0)
    }

    /** Reads back what writeToParcel wrote: the ids and the presence of the last field. */
    private fun written(content: g_2) = Parcel.obtain().run {
        content.writeToParcel(this, 0)
        setDataPosition(0)
        assertEquals(uri, readParcelable<Uri>(Uri::class.java.classLoader))
        val ids = createStringArrayList()
        // The three strings are read in place so that the final readParcelable lines up with the
        // field after them.
        assertEquals(listOf("title", "page", "ref"), List(3) { readString() })
        ids to readParcelable<b_2>(b_2::class.java.classLoader)
    }

    @Test
    fun shareContentReadsAndWritesItsParcel() {
        val content = g_2.CREATOR.createFromParcel(parcel(listOf("1", "2"), b_2()))
        assertEquals(uri, content.a())
        assertNotNull(content.b())
        val (ids, last) = written(content)
        assertEquals(listOf("1", "2"), ids)
        assertNotNull(last)
        val again = g_2.CREATOR.createFromParcel(Parcel.obtain().apply { content.writeToParcel(this, 0); setDataPosition(0) })
        assertEquals(uri, again.a())
        assertNotNull(again.b())

        val empty = g_2.CREATOR.createFromParcel(parcel(emptyList(), null))
        assertNull(empty.b())
        // An empty id list is written back as a null list, and the null last field stays null, so
        // the pair is null to null.
        assertEquals(null to null, written(empty))
    }

    @Test
    fun keyHashIsEachSignaturesSha1InBase64() {
        val app = RuntimeEnvironment.getApplication()
        val signatures = listOf("0102", "0a0b")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            signatures.map { Signature(it) }.toTypedArray()
        // Each signature's bytes get SHA-1, then Base64 and a newline, and the pieces are joined
        // by colons: two signatures give two newline-ended parts with one colon between them.
        val expected = signatures.joinToString(":") {
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(Signature(it).toByteArray())) + "\n"
        }
        assertEquals(expected, com.facebook.internal.i0.a.a(app))
    }

    @Test
    fun resourceNames() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("@string/liveness_complete", c_2.b(resources, R.string.liveness_complete))
        assertEquals("@android:string/ok", c_2.b(resources, android.R.string.ok))
        // With null resources no name is looked up, and the id comes back as # plus its hex
        // digits.
        assertEquals("#7f0a0001", c_2.b(null, 0x7f0a0001))
        assertThrows(Resources.NotFoundException::class.java) { c_2.b(resources, 0x7f7f0001) }
        // For the id that makes b throw, c falls back to the hex form.
        assertEquals("#7f7f0001", c_2.c(resources, 0x7f7f0001))
    }
}
