/*
 * Writes four values under field ids 1, 2, 4 and 5 into one Parcel, rewinds it, and reads them
 * back by id through a second instance. Ids 3 and 6 are never written, and the test checks that
 * asking for them returns false.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: fields written with ids and sizes into a Parcel are read back by id. */
@RunWith(RobolectricTestRunner.class)
public class VersionedParcelTest {

    @Test
    public void fieldsAreReadBackByIdAndMissingOnesReportedAbsent() {
        final Parcel parcel = Parcel.obtain();
        final b out = new b(parcel);
        out.setOutputField(1);
        out.writeInt(7);
        out.setOutputField(2);
        out.writeString("AirPods");
        out.setOutputField(4);
        out.writeByteArray(null);
        out.setOutputField(5);
        out.writeByteArray(new byte[] {1, 2, 3});
        out.closeField();

        // The reader must start where the writer began. Without rewinding to 0, it would start
        // past everything just written.
        parcel.setDataPosition(0);
        final b in = new b(parcel);
        assertTrue(in.readField(1));
        assertEquals(7, in.readInt());
        assertTrue(in.readField(2));
        assertEquals("AirPods", in.readString());
        // Asking for the missing id 3 returns false without using up field 4, so the next lookup
        // for id 4 still succeeds.
        assertFalse(in.readField(3));
        assertTrue(in.readField(4));
        assertNull(in.readByteArray());
        assertTrue(in.readField(5));
        assertArrayEquals(new byte[] {1, 2, 3}, in.readByteArray());
        // Id 6 lies past the last field written, 5, so the lookup runs off the end and reports the
        // field absent.
        assertFalse(in.readField(6));
        parcel.recycle();
    }
}
