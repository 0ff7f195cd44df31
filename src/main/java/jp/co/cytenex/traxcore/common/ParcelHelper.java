/*
 * Writes nullable values to a Parcel as an int presence flag, 1 when present and 0 for null,
 * followed by the value only when present. The nullable read methods consume the same layout, so
 * reads must come in the same order and pairing as the writes.
 */
package jp.co.cytenex.traxcore.common;

import android.os.Parcel;

import java.io.Serializable;

public class ParcelHelper {

	public static interface OnReadCallback<T> {
		public T onRead(Parcel source);
	}

	public static interface OnWriteCallback<T> {
		public void onWrite(Parcel dst, T object);
	}
	
	public static boolean readBoolean(Parcel source) {
		// Any positive int reads as true.
		return source.readInt() > 0;
	}

	public static Boolean readBooleanObject(Parcel source){
		if (source.readInt() > 0) {
			// Non-null values use two ints: TRUE is written as 1,1 and FALSE as 1,0, while null is
			// a single 0.
			return (source.readInt() > 0);
		} else {
			return null;
		}
	}
	
	public static Integer readInt(Parcel source) {
		if (source.readInt() > 0) {
			return source.readInt();
		} else {
			return null;
		}
	}
	
	public static Long readLong(Parcel source) {
		if (source.readInt() > 0) {
			return source.readLong();
		} else {
			return null;
		}
	}

	/**
	 * The callback must read exactly what the matching OnWriteCallback wrote.
	 */
	public static <T> T readObject(Parcel source, OnReadCallback<T> callback) {
		if (source.readInt() > 0) {
			return callback.onRead(source);
		} else {
			return null;
		}
	}
	
	public static Serializable readSerializable(Parcel source){
		if (source.readInt() > 0) {
			return source.readSerializable();
		} else {
			return null;
		}
	}
	
	public static String readString(Parcel source) {
		if (source.readInt() > 0) {
			return source.readString();
		} else {
			return null;
		}
	}

	/**
	 * Counterpart of readBoolean; writes no presence flag.
	 */
	public static void writeBoolean(Parcel dst, boolean val) {
		dst.writeInt(val ? 1 : 0);
	}
	
	public static void writeBooleanObject(Parcel dst, Boolean val){
		int b = 0;
		if (val != null) {
			dst.writeInt(1);
			b = (val.booleanValue() ? 1 : 0) ;
		}
		dst.writeInt(b);
	}

	public static void writeInt(Parcel dst, Integer val) {
		if (val != null) {
			dst.writeInt(1);
			dst.writeInt(val);
		} else {
			dst.writeInt(0);
		}
	}

	public static void writeLong(Parcel dst, Long val) {
		if (val != null) {
			dst.writeInt(1);
			dst.writeLong(val);
		} else {
			dst.writeInt(0);
		}
	}
	
	/**
	 * Pairs with readSerializable: the flag, then the serialized value.
	 */
	public static void writeInt(Parcel dst, Serializable val) {
		if (val != null) {
			dst.writeInt(1);
			dst.writeSerializable(val);
		} else {
			dst.writeInt(0);
		}
	}
	
	public static <T> void writeObject(Parcel dst, T val, OnWriteCallback<T> callback) {
		if (val != null) {
			dst.writeInt(1);
			callback.onWrite(dst, val);
		} else {
			dst.writeInt(0);
		}
	}

	public static void writeString(Parcel dst, String val) {
		if (val != null) {
			dst.writeInt(1);
			dst.writeString(val);
		} else {
			dst.writeInt(0);
		}
	}
}
