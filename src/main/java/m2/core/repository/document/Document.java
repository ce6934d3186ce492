/*
 * Holds one record as an array of raw byte fields indexed by schema field number, and hands
 * conversion to the given field settings. Values are set as bytes or by converting text through a
 * FieldSetting, and complete fills the missing ones with defaults. writeTo and readFrom share one
 * layout: a variable-length count, then a length-prefixed byte run per field.
 */
package m2.core.repository.document;

import aiur.forge.util.ByteUtil;
import aiur.forge.util.vector.VectorWriter;
import aiur.nexus.common.NxException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldConvertException;
import m2.core.schema.FieldSetting;
import m2.core.schema.IntegerConvertableField;
import m2.core.schema.LongConvertableField;
import m2.core.schema.MultiValueField;

public class Document implements Serializable {
	
	private static final long serialVersionUID = -956992870179032227L;
	
	/**
	 * One entry per schema field; null means the field has not been set yet.
	 */
	private byte[][] value;
	
	
	private Document(int size) {
		value = new byte[size][];
	}
	
	/**
	 * @param schema
	 */
	public Document(DocumentSchema schema) {
		value = new byte[schema.nField()][];
	}
	
	
	/**
	 * Stores the array as given without copying, so later changes by the caller show through.
	 */
	public void setField(int i, byte[] b) {
		value[i] = b;
	}
	
	/**
	 * Deep copy: every field array is duplicated, so every field must be non-null, for example
	 * after complete.
	 */
	public Document copy() {
		Document d = new Document(value.length);
		for(int i = 0; i < value.length; i++) {
			d.value[i] = new byte[value[i].length];
			System.arraycopy(value[i], 0, d.value[i], 0, value[i].length);
		}
		return d;
	}

	/**
	 * Set field value pair. 
	 * 
	 * @param fs Actual object of field setting.
	 * @param i ID of field.
	 * @param in Value string of field.
	 * @param offset Starting position of valid value in input.
	 * @param length Valid size of value in input.
	 * @throws FieldConvertException
	 */
	public void setField(FieldSetting fs, int i, char[] in, int offset, int length) 
		throws FieldConvertException {
		try {
			assert (i < value.length):i + "," + value.length;
			// Conversion errors are rethrown with the field number added for context.
			value[i] = fs.toByte(in, offset, length);
		} catch(FieldConvertException e) {
			throw new FieldConvertException(
					"Document", "[ERROR] set field", 
					"Cannot set field : " + i, e);
		}
	}

	// To mutate field data, developers should use ByteUtil class 
	// or set field with setField() method.
	public byte[] getField(int i) {
		assert(i < value.length);
		return value[i];
	}

	public byte[][] getMultiField(FieldSetting fs, int i)
		throws FieldConvertException {
		if(fs.isMultiple()) {
			// Splits the stored bytes of a multi-value field into its single values; settings that
			// are not multiple are rejected below.
			return ((MultiValueField)fs).getMultiBytes(value[i], 0, value[i].length);
		}
		throw new FieldConvertException(
				"Document", "[ERROR] get multi-value field", 
				"Requested field is not multi-value field : " + fs.getName());
	}
	
	public int getInt(IntegerConvertableField fs, int i) throws NullPointerException {
		
		assert(i < value.length):i + "," + value.length;

		return fs.fromByteToInt(value[i]);

	}
	
	public long getLong(LongConvertableField fs, int i) throws NullPointerException {
		
		assert(i < value.length):i + "," + value.length;

		return fs.fromByteToLong(value[i]);
		
	}
	
	public String getString(FieldSetting field, int i) {

		assert(i < value.length):i + "," + value.length;

		return field.fromByteToString(value[i]);

	}
	
	public char[] getChar(FieldSetting field, int i) {
		
		assert(i < value.length):i + "," + value.length;
		
		return field.fromByteToChar(value[i]);
		
	}
	
	public char[][] getMultiChar(FieldSetting fs, int i) throws FieldConvertException {
		
		assert(i < value.length):i + "," + value.length;
		
		if(fs.isMultiple()) {
			return ((MultiValueField)fs).fromByteToMultiChar(value[i], 0, value[i].length);
		}
		
		throw new FieldConvertException(
				"Document", "[ERROR] get multi-value char field", 
				"Requested field is not multi-value field : " + fs.getName());
	}

	public boolean hasValue(int i) {
		assert(i < value.length):i + "," + value.length;
		return value[i] != null;
	}
	
	public void complete(FieldSetting[] fs) throws FieldConvertException {
		try {
			// fs must be indexed like the fields; only unset entries take the default, so values
			// already set are kept.
			for(int i = 0; i < value.length; i++)
				if(value[i] == null) value[i] = fs[i].asDefault();
		} catch (FieldConvertException e) {
			throw new FieldConvertException(
					"Document", "[ERROR] completing fields", 
					"Cannot fill field as default value.", e);
		}
		
	}
	
	public int bytesize() {
		int size = 0;
		// Counts raw field bytes only, without the length prefixes that writeSize adds.
		for(int i = 0; i < value.length; i++)
			size += value[i].length;
		return size;
	}

	public int size() {
		return value.length;
	}

	public int writeSize() {
		// Matches writeTo byte for byte: for two fields of 3 and 5 bytes the size is vb(2) + vb(3)
		// + 3 + vb(5) + 5, where vb(n) is checkVbLengthInt(n).
		int size = ByteUtil.checkVbLengthInt(value.length);
		for(int i = 0; i < value.length; i++) {
			size += ByteUtil.checkVbLengthInt(value[i].length);
			size += value[i].length;
		}
		return size;
	}
	
	public void writeTo(OutputStream out) throws NxException {
		try {
			ByteUtil.writeVbInt(out, value.length);
			for(int i = 0; i < value.length; i++) {
				// Each field is length-prefixed so readFrom can size its array before reading the
				// bytes.
				ByteUtil.writeVbInt(out, value[i].length);
				out.write(value[i]);
			}
		} catch (IOException e) {
			throw new NxException(
					"Document", "[ERROR] write document", 
					"Cannot write document.", e);
		}
	}
	
	public void writeTo(VectorWriter out) throws NxException {
		try {
			out.writeVbInt(value.length);
			for(int i = 0; i < value.length; i++) {
				out.writeVbInt(value[i].length);
				out.write(value[i]);
			}
		} catch (IOException e) {
			throw new NxException(
					"Document", "[ERROR] write document", 
					"Cannot write document.", e);
		}
	}
	

	public static Document readFrom(InputStream in) throws NxException {
		try {
			int size = ByteUtil.readVbInt(in);
			Document d = new Document(size);
			for(int i = 0; i < size; i++) {
				d.value[i] = new byte[ByteUtil.readVbInt(in)];
				// readFully blocks until the whole field is read and fails with an IOException if
				// the stream ends early, which is wrapped below.
				new DataInputStream(in).readFully(d.value[i]);
			}
			return d;
		} catch (IOException e) {
			throw new NxException(
					"Document", "[ERROR] read document", 
					"Cannot read document.", e);
		}
	}

}
