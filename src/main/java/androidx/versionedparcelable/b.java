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
    private int k = -1;
    private final Parcel e;
    private final String h;
    private int j = 0;
    private final int f;
    /**
     * Id of the field being written; -1 means none is open, so closeField() writes nothing.
     */
    private int i = -1;
    private final SparseIntArray d = new SparseIntArray();
    private final int g;

    b(Parcel parcel) {
        // Reads from the current position to the end of the parcel's data, with an empty log
        // prefix.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    private b(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> methodCache, ArrayMap<String, Method> otherMethodCache, ArrayMap<String, Class> classCache) {
        super(methodCache, otherMethodCache, classCache);
        this.e = parcel;
        this.f = start;
        this.g = end;
        this.j = start;
        this.h = prefix;
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.e.writeInt(bytes.length);
            this.e.writeByteArray(bytes);
        } else {
            // -1 marks null; readByteArray() returns null for any negative length.
            this.e.writeInt(-1);
        }
    }

    @Override
    protected void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.e, 0);
    }

    @Override
    public void writeInt(int value) {
        this.e.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.e.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String value) {
        this.e.writeString(value);
    }

    /**
     * Writes the size of the currently open field into the placeholder reserved for it.
     */
    @Override
    public void closeField() {
        // The stored size counts from the placeholder itself, so it covers the size int, the id
        // int and the value. Example: placeholder at 100, data now at 120, so 20 is stored.
        int key = this.i;
        if (key >= 0) {
            int start = this.d.get(key);
            int end = this.e.dataPosition();
            this.e.setDataPosition(start);
            this.e.writeInt(end - start);
            this.e.setDataPosition(end);
        }
    }

    @Override
    protected VersionedParcel createSubParcel() {
        Parcel parcel = this.e;
        int position = parcel.dataPosition();
        int readPosition = this.j;
        int end = readPosition;
        // Before any field is read, the child is bounded by this parcel's end; otherwise by the
        // end of the current field.
        if (readPosition == this.f) {
            end = this.g;
        }
        return new b(parcel, position, end, this.h + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true.
        return this.e.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = this.e.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.e.readByteArray(bytes);
        return bytes;
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    /**
     * Skips forward through the stored fields until the one with the given id is reached.
     */
    @Override
    public boolean readField(int fieldId) {
        while (this.j < this.g) {
            int key = this.k;
            if (key == fieldId) {
                return true;
            } else {
                // Ids are compared as decimal strings, so fields must be written in that order:
                // "10" comes before "9". Once a larger id is seen, the wanted field is absent.
                if (String.valueOf(key).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                } else {
                    this.e.setDataPosition(this.j);
                    int size = this.e.readInt();
                    this.k = this.e.readInt();
                    // Jumps over the whole field, size and id included, to the next header.
                    this.j += size;
                }
            }
        }
        // Covers a match on the last field. After a match, the parcel sits just past the id, at
        // the value.
        return this.k == fieldId;
    }

    @Override
    public int readInt() {
        return this.e.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return this.e.readParcelable(b.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.e.readString();
    }

    /**
     * Starts a new field: reserves room for its size and writes its id.
     */
    @Override
    public void setOutputField(int fieldId) {
        // Closes the previous field's size before opening a new one.
        this.closeField();
        this.i = fieldId;
        this.d.put(fieldId, this.e.dataPosition());
        this.writeInt(0);
        this.writeInt(fieldId);
    }

    @Override
    public void writeBoolean(boolean value) {
        this.e.writeInt(value ? 1 : 0);
    }

    @Override
    protected void writeByteArray(byte[] bytes, int offset, int len) {
        if (bytes != null) {
            this.e.writeInt(len);
            this.e.writeByteArray(bytes, offset, len);
        } else {
            this.e.writeInt(-1);
        }
    }

    @Override
    protected void writeLong(long value) {
        this.e.writeLong(value);
    }

    @Override
    protected void writeFloat(float value) {
        this.e.writeFloat(value);
    }

    @Override
    protected void writeDouble(double value) {
        this.e.writeDouble(value);
    }

    @Override
    protected void writeStrongBinder(IBinder binder) {
        this.e.writeStrongBinder(binder);
    }

    @Override
    protected void writeStrongInterface(IInterface anInterface) {
        this.e.writeStrongInterface(anInterface);
    }

    @Override
    protected void writeBundle(Bundle bundle) {
        this.e.writeBundle(bundle);
    }

    @Override
    protected long readLong() {
        return this.e.readLong();
    }

    @Override
    protected float readFloat() {
        return this.e.readFloat();
    }

    @Override
    protected double readDouble() {
        return this.e.readDouble();
    }

    @Override
    protected IBinder readStrongBinder() {
        return this.e.readStrongBinder();
    }

    @Override
    protected Bundle readBundle() {
        return this.e.readBundle(b.class.getClassLoader());
    }
}
