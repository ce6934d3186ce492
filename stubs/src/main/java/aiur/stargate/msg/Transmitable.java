/*
 * Stand-in for the host server's message base class (aiur.stargate, not to be had): an object
 * that writes itself to a stream and is rebuilt from it. writeTo writes a type tag first (the
 * class name, DataOutput UTF), then the object's own data; readFrom reads the tag, makes an
 * instance of that class through its no-argument constructor (which may be private) and lets it
 * read its data. Neither reads nor writes past the object's own bytes, so several objects, or
 * other data, can share one stream.
 */
package aiur.stargate.msg;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

public abstract class Transmitable {

	public void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeUTF(getClass().getName());
		writeData(data);
		data.flush();
	}

	/** Throws EOFException when the stream ends before a whole object. */
	public static Transmitable readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		String type = data.readUTF();
		Transmitable t;
		try {
			Class<? extends Transmitable> c = Class.forName(type).asSubclass(Transmitable.class);
			Constructor<? extends Transmitable> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			t = constructor.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IOException("Unknown transmitable type : " + type, e);
		}
		t.readData(data);
		return t;
	}

	protected abstract void writeData(DataOutput out) throws IOException;

	protected abstract void readData(DataInput in) throws IOException;
}
