/*
 * Reads and writes versioned data directly on an android.os.Parcel, passing each value type to the
 * matching Parcel call. Fields are framed as a size int, an id int and then the payload.
 * setOutputField closes the previous field and reserves the size slot, closeField later patches
 * the byte count into it, and readField hops from header to header using those counts until it
 * finds the requested id. createSubParcel makes a nested instance over the same Parcel and the
 * same caches, with its own start and end and a prefix two spaces longer.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

class b extends VersionedParcel {
    /**
     * Id of the field the read cursor is in; -1 until readField reads a field header.
     */
    private int mFieldId = -1;
    private final Parcel mParcel;
    private final String mPrefix;
    /**
     * Position of the next field header for readField to visit; it starts at mOffset and grows by
     * each header's stored size.
     */
    private int mNextRead = 0;
    /**
     * Start of this instance's region; createSubParcel compares mNextRead against it to tell
     * whether any field header has been read yet.
     */
    private final int mOffset;
    /**
     * Id of the field being written; -1 means none is open, so closeField() writes nothing.
     */
    private int mCurrentField = -1;
    /**
     * Maps each field id to the position of its size placeholder, so closeField can go back and
     * fill it in.
     */
    private final SparseIntArray mPositionLookup = new SparseIntArray();
    /**
     * readField stops looking for headers once mNextRead reaches this position.
     */
    private final int mEnd;

    b(Parcel parcel) {
        // Covers the Parcel from its current position to the end of its data, with an empty prefix
        // and fresh method and class caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    private b(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> methodCache, ArrayMap<String, Method> otherMethodCache, ArrayMap<String, Class> classCache) {
        super(methodCache, otherMethodCache, classCache);
        this.mParcel = parcel;
        this.mOffset = start;
        this.mEnd = end;
        this.mNextRead = start;
        this.mPrefix = prefix;
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.mParcel.writeInt(bytes.length);
            this.mParcel.writeByteArray(bytes);
        } else {
            // -1 marks null; readByteArray() returns null for any negative length.
            this.mParcel.writeInt(-1);
        }
    }

    @Override
    protected void writeCharSequence(CharSequence charSequence) {
        // Pairs with readCharSequence, which reads the value back through
        // TextUtils.CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(charSequence, this.mParcel, 0);
    }

    @Override
    public void writeInt(int value) {
        this.mParcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.mParcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String value) {
        this.mParcel.writeString(value);
    }

    /**
     * Writes the size of the currently open field into the placeholder reserved for it.
     */
    @Override
    public void closeField() {
        int key = this.mCurrentField;
        if (key >= 0) {
            // start is where setOutputField wrote the placeholder, so the count includes the 8
            // header bytes; for example, field 3 holding one int has start 0 and end 12, so its
            // size is 12.
            int start = this.mPositionLookup.get(key);
            int end = this.mParcel.dataPosition();
            // Jumps back to overwrite the placeholder, then restores the position so later writes
            // append after the field.
            this.mParcel.setDataPosition(start);
            this.mParcel.writeInt(end - start);
            this.mParcel.setDataPosition(end);
        }
    }

    @Override
    protected VersionedParcel createSubParcel() {
        Parcel parcel = this.mParcel;
        int position = parcel.dataPosition();
        int readPosition = this.mNextRead;
        int end = readPosition;
        // If no header has been read yet, the nested region runs to this instance's end; otherwise
        // it ends where the next stored field starts.
        if (readPosition == this.mOffset) {
            end = this.mEnd;
        }
        // The nested instance works on the same Parcel from its current position and shares the
        // three caches.
        return new b(parcel, position, end, this.mPrefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true; writeBoolean writes 1 or 0.
        return this.mParcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        // This is the length written ahead of the array. Parcel.writeByteArray also writes its own
        // length, so a non-null array carries two length ints.
        int length = this.mParcel.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.mParcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.mParcel);
    }

    /**
     * Skips forward through the stored fields until the one with the given id is reached.
     */
    @Override
    public boolean readField(int fieldId) {
        while (this.mNextRead < this.mEnd) {
            int key = this.mFieldId;
            if (key == fieldId) {
                return true;
            } else {
                // Ids are compared as decimal strings, and once the current id sorts after the
                // requested one the field is treated as absent. The starting id -1 sorts before
                // any non-negative id because '-' precedes the digits, so the first call reads a
                // header.
                if (String.valueOf(key).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                } else {
                    // Reads the header at mNextRead, which leaves the Parcel at that field's
                    // payload, then moves mNextRead past the whole field; for example, 0 plus a
                    // size of 12 reaches the next header at 12.
                    this.mParcel.setDataPosition(this.mNextRead);
                    int size = this.mParcel.readInt();
                    this.mFieldId = this.mParcel.readInt();
                    this.mNextRead += size;
                }
            }
        }
        // The region end has been reached, so the result is true only if the last header read
        // matches.
        return this.mFieldId == fieldId;
    }

    @Override
    public int readInt() {
        return this.mParcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Unmarshals with this class's class loader, as readBundle does.
        return this.mParcel.readParcelable(b.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.mParcel.readString();
    }

    /**
     * Starts a new field: reserves room for its size and writes its id.
     */
    @Override
    public void setOutputField(int fieldId) {
        this.closeField();
        this.mCurrentField = fieldId;
        // The position is recorded before the 0 placeholder is written, so it is the start that
        // closeField subtracts from.
        this.mPositionLookup.put(fieldId, this.mParcel.dataPosition());
        this.writeInt(0);
        this.writeInt(fieldId);
    }

    @Override
    public void writeBoolean(boolean value) {
        this.mParcel.writeInt(value ? 1 : 0);
    }

    @Override
    protected void writeByteArray(byte[] bytes, int offset, int len) {
        if (bytes != null) {
            // Writes len rather than bytes.length, so readByteArray allocates exactly the written
            // slice.
            this.mParcel.writeInt(len);
            this.mParcel.writeByteArray(bytes, offset, len);
        } else {
            this.mParcel.writeInt(-1);
        }
    }

    @Override
    protected void writeLong(long value) {
        this.mParcel.writeLong(value);
    }

    @Override
    protected void writeFloat(float value) {
        this.mParcel.writeFloat(value);
    }

    @Override
    protected void writeDouble(double value) {
        this.mParcel.writeDouble(value);
    }

    @Override
    protected void writeStrongBinder(IBinder binder) {
        this.mParcel.writeStrongBinder(binder);
    }

    @Override
    protected void writeStrongInterface(IInterface anInterface) {
        this.mParcel.writeStrongInterface(anInterface);
    }

    @Override
    protected void writeBundle(Bundle bundle) {
        this.mParcel.writeBundle(bundle);
    }

    @Override
    protected long readLong() {
        return this.mParcel.readLong();
    }

    @Override
    protected float readFloat() {
        return this.mParcel.readFloat();
    }

    @Override
    protected double readDouble() {
        return this.mParcel.readDouble();
    }

    @Override
    protected IBinder readStrongBinder() {
        return this.mParcel.readStrongBinder();
    }

    @Override
    protected Bundle readBundle() {
        return this.mParcel.readBundle(b.class.getClassLoader());
    }
}
