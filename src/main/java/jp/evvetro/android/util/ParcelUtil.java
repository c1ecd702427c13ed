/*
 * Helpers that turn a Parcelable into a Parcel and make deep copies of Serializable objects by a
 * serialization round trip.
 */
package jp.evvetro.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ParcelUtil.
 *
 */
public final class ParcelUtil {

    /**
     * instance
     */
    public static final ParcelUtil instance = new ParcelUtil();

    private ParcelUtil() {
    }

    public final Parcel toParcel(Parcelable obj) {
        Parcel p = Parcel.obtain();
        obj.writeToParcel(p, 0);
        // Rewinds to the start so the caller can read back what was just written; the caller owns
        // the returned Parcel.
        p.setDataPosition(0);
        return p;
    }

    public final Object deepCopy(Serializable obj) {
        try {
            if (obj == null) {
                return null;
            }
            // 例外は呼び出し元で検知
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // The whole object graph must be Serializable; a failure while writing or reading is
            // rethrown unchanged, including checked ones such as NotSerializableException.
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(obj);
            ByteArrayInputStream bai = new ByteArrayInputStream(bao.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bai);
            return ois.readObject();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
