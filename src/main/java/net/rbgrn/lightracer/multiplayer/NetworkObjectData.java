/*
 * Packs one game object's fields into a fixed byte array through a single cursor that every put
 * and get advances. A reader gets back what a writer stored only if it calls the matching getters
 * in the same order after reset(). Any access past the end of objectData throws
 * ArrayIndexOutOfBoundsException, so dataLength must cover the largest write, and after release()
 * every access throws NullPointerException.
 */
package net.rbgrn.lightracer.multiplayer;

/**
 * The network form of one game object: a byte buffer that the object fills with its fields in
 * getNetworkObjectData() and reads back, in the same order, in update(NetworkObjectData).
 * 
 * Values are written big-endian at the current position, which moves forward by the size of each
 * value: byte and boolean 1, short 2, 24-bit unsigned int 3, float 4. Nothing grows the buffer; an
 * object that needs more room replaces objectData itself (Player does). reset() goes back to the
 * start for the next write or read, and getLength() is the number of bytes written so far, the
 * length to send.
 * 
 * On the wire (RealtimeNetworkHost / RealtimeNetworkClient) an object is sent as its type, id,
 * length and the first getLength() bytes of objectData; the receiver copies those bytes into
 * objectData of a buffer made with new NetworkObjectData(type, id, length), calls reset() and
 * hands it to the object's update(NetworkObjectData).
 */
public class NetworkObjectData {
	/* the kind of object: 1 player, 2 item, 3 map object, 4 decimator */
	public byte type;
	/* the id of the object (GameObject.id) */
	public int id;
	/* the data */
	public byte[] objectData;
	/* read/write position in objectData */
	private int position;

	/**
	 * @param type
	 *            the kind of object
	 * @param id
	 *            the object's id
	 * @param dataLength
	 *            the size of the buffer in bytes
	 */
	public NetworkObjectData(byte type, int id, int dataLength) {
		this.type = type;
		this.id = id;
		this.objectData = new byte[dataLength];
	}

	/**
	 * Goes back to the start of the buffer.
	 */
	public void reset() {
		position = 0;
	}

	/**
	 * @return the number of bytes written (or read) since the last reset
	 */
	public int getLength() {
		return position;
	}

	public void putByte(byte b) {
		objectData[position++] = b;
	}

	public byte getByte() {
		return objectData[position++];
	}

	public void putBoolean(boolean b) {
		objectData[position++] = (byte) (b ? 1 : 0);
	}

	public boolean getBoolean() {
		return objectData[position++] != 0;
	}

	public void putShort(short s) {
		byte[] data = objectData;
		// High byte first: putShort((short) -2) stores 0xFF then 0xFE.
		data[position++] = (byte) (s >> 8);
		data[position++] = (byte) s;
	}

	public short getShort() {
		byte[] data = objectData;
		// Masking with 0xff stops sign extension; for 0xFF, 0xFE this gives (255 << 8) | 254 =
		// 65534, which the cast turns back into -2.
		int hi = data[position++] & 0xff;
		int lo = data[position++] & 0xff;
		return (short) ((hi << 8) | lo);
	}

	/**
	 * Writes the low 24 bits of a value (0 to 16777215) in 3 bytes.
	 */
	public void putU24Int(int i) {
		byte[] data = objectData;
		// Only the low 24 bits survive: 70000 (0x011170) is stored as 0x01, 0x11, 0x70, and -1 as
		// three 0xFF bytes, which getU24Int reads back as 16777215, not -1.
		data[position++] = (byte) (i >> 16);
		data[position++] = (byte) (i >> 8);
		data[position++] = (byte) i;
	}

	/**
	 * Reads 3 bytes as an unsigned value (0 to 16777215).
	 */
	public int getU24Int() {
		byte[] data = objectData;
		int b1 = data[position++] & 0xff;
		int b2 = data[position++] & 0xff;
		int b3 = data[position++] & 0xff;
		return (b1 << 16) | (b2 << 8) | b3;
	}

	public void putFloat(float f) {
		// The float's IEEE 754 bit pattern is sent as an int, high byte first, so getFloat
		// rebuilds exactly the same value.
		int bits = Float.floatToIntBits(f);
		byte[] data = objectData;
		data[position++] = (byte) (bits >> 24);
		data[position++] = (byte) (bits >> 16);
		data[position++] = (byte) (bits >> 8);
		data[position++] = (byte) bits;
	}

	public float getFloat() {
		byte[] data = objectData;
		// Each byte is masked before shifting so a negative byte cannot set the upper bits; Java
		// evaluates operands left to right, so the four reads come in written order.
		int bits = ((data[position++] & 0xff) << 24) | ((data[position++] & 0xff) << 16)
				| ((data[position++] & 0xff) << 8) | (data[position++] & 0xff);
		return Float.intBitsToFloat(bits);
	}

	/**
	 * Writes the first length bytes of src (a nested object's data, as PowerBox does with its
	 * power lines).
	 */
	public void putByteArray(byte[] src, int length) {
		// If length is larger than src or than the room left, arraycopy throws
		// IndexOutOfBoundsException before position moves.
		System.arraycopy(src, 0, objectData, position, length);
		position += length;
	}

	/**
	 * Reads length bytes into the start of dest.
	 */
	public void getByteArray(byte[] dest, int length) {
		System.arraycopy(objectData, position, dest, 0, length);
		position += length;
	}

	/**
	 * Drops the buffer.
	 */
	public void release() {
		objectData = null;
	}
}
