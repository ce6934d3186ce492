/*
 * Assigns each distinct group key of a document a sequential integer id and stores, per document,
 * the id or ids of its key. A key is one field's value, each element of a multi-value field, or
 * the concatenation of several fixed-length fields, and it can first be passed through a symbol
 * table. keyFile maps key bytes to a 4-byte id and invertedKeyFile maps the id back to the key
 * bytes. The per-document result goes to dataFile (one 4-byte id per docid) or, for a multi-value
 * field, to multiDataFile (a count plus ids per docid). The constructor opens all stores,
 * addDocument fills them, and flush, clear and close act on the same set.
 */
package m2.core.index.group;

import aiur.forge.util.UnitUtil;
import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.GroupFieldType;
import m2.context.setting.collection.GroupSettingType;
import m2.core.index.IndexService;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.schema.MultiValueField;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;
import m2.core.structure.IntToVariableByteMap;
import m2.core.structure.btree.BTreeRepository;

public class GroupInfoService implements IndexService {

	/**
	 * Bulk factor handed to the variable-length data map that is opened only in multi-value mode.
	 */
	public static final int BULK_FACTOR = 100;

	private final String indexId;
	private final int nField;
	// fieldSetting and setting array (multiValue field or variable length,
	// singleValue field OR many fields)
	private final FieldSetting[] fieldSetting;
	/**
	 * Set only in multi-value mode, like subField and multiDataFile; all three are null otherwise.
	 */
	private final MultiValueField multiField;
	private final FieldSetting subField;
	private final int[] fieldIndex;
	/**
	 * Key length: one field's size in single-field mode, the element size of a multi-value field,
	 * or the sum of all field sizes when several fields form the key. It is also the record width
	 * of invertedKeyFile.
	 */
	private final int elemsize; // byte size of one key element
	/**
	 * Holds the concatenated key and is overwritten by every addDocument call, so its content is
	 * valid only within one call.
	 */
	private final byte[] keyBuffer; // for many fields mode
	/**
	 * Encoded ids written to the data file: 4 bytes in single-value mode, or a 2-byte count
	 * followed by 4 bytes per value in multi-value mode.
	 */
	private final byte[] intBuffer;
	// data file structure. only one of following is valid
	private final IntToFixedByteMap dataFile;
	private final IntToVariableByteMap multiDataFile;
	private final BTreeRepository keyFile;
	private final IntToFixedByteMap invertedKeyFile;
	private final String keyFilename;
	private final String invertedKeyFilename;
	private final String dataFilename;

	private final boolean useSymbolMap;
	private final boolean useEngMap;
	private final boolean useHanjaMap;
	private final boolean useSpCharMap;
	private final boolean useChinaMap;
	private final boolean useJapaneseMap;
	/**
	 * Null when the manager has no table for the chosen flags; useSymbolMap then turns
	 * normalization off.
	 */
	private final SymbolTable symbolMap;

	private final boolean multipleField;
	/**
	 * Next id for a key not yet in keyFile; it starts from the inverted file's last key, so
	 * numbering continues across reopens.
	 */
	private final AtomicInteger keyIndex;
	private final byte[] dummyData;

	// temporal field
	private ByteVector temporalKeyVector;

	public GroupInfoService(CollectionSettingType cs, GroupSettingType s,
			DocumentSchema schema, boolean create, String baseDir)
			throws NxException {
		{
			this.indexId = s.getId();
			this.dataFilename = baseDir + "/group." + indexId + ".data";
			this.keyFilename = baseDir + "/group." + indexId + ".key";
			this.invertedKeyFilename = baseDir + "/group." + indexId
					+ ".inverted";

			final List<GroupFieldType> fields = s.getGroupField();
			nField = fields.size();
			fieldSetting = new FieldSetting[nField];
			fieldIndex = new int[nField];
			useEngMap = s.isUseEngMap();
			useHanjaMap = s.isUseHanjaMap();
			useSpCharMap = s.isUseSpCharMap();
			useChinaMap = s.isUseChinaMap();
			useJapaneseMap = s.isUseJapaneseMap();
			symbolMap = SymbolMapManager.getInstance().getSymbolMap(useEngMap,
					useHanjaMap, useSpCharMap, useChinaMap, useJapaneseMap);
			useSymbolMap = symbolMap != null;
			this.temporalKeyVector = new ByteVector();
			this.dummyData = new byte[1];

			try {
				boolean multiple = false;
				// An index without fields is rejected before any file is opened.
				if (nField == 0)
					throw new NxException(
							"GroupInfoService",
							"[ERROR] initialize GroupInfoService",
							"Group Index (" + indexId
									+ ") does not contain any field.");
				// read field from schema
				for (int i = 0; i < nField; i++) {
					final GroupFieldType field = fields.get(i);
					fieldIndex[i] = schema.indexOf(field.getId());
					// A negative position means the schema lacks the field, so fail before reading
					// its setting.
					if (fieldIndex[i] < 0)
						throw new NxException(
								"GroupInfoService",
								"[ERROR] initialize GroupInfoService",
								"Field does not exist : " + field.getId());
					fieldSetting[i] = schema.get(field.getId());
					// Records whether any field is multi-value; with more than one field this
					// later causes a rejection.
					if (!multiple) {
						if (fieldSetting[i].isMultiple()) {
							multiple = true;
						}
					}
					assert fieldSetting[i] != null;

					// With several fields every one must be fixed-length, so the concatenated key
					// always has the constant size elemsize; a variable-length field fails here.
					if (nField > 1) {
						if (!fieldSetting[i].fixed())
							throw new NxException(
									"GroupInfoService",
									"[ERROR] initialize GroupInfoService",
									"Group Index must contain variable length field only one.");
					}
				}
				this.multipleField = multiple;
				if (nField < 2) {
					if (this.multipleField) {
						this.elemsize = ((MultiValueField) fieldSetting[0])
								.getBaseField().size();
					} else {
						this.elemsize = fieldSetting[0].size();
					}
					this.keyBuffer = null;
				} else {
					if (this.multipleField) {
						throw new NxException(
								"GroupInfoService",
								"[ERROR] initialize GroupInfoService",
								"Group Index must contain Multiple value field only one.");
					} else {
						// Example: fields of 4 and 8 bytes give a 12-byte key and a 12-byte
						// keyBuffer.
						int elemsize = 0;
						for (int i = 0; i < nField; i++) {
							elemsize += fieldSetting[i].size();
						}
						this.elemsize = elemsize;
						this.keyBuffer = new byte[this.elemsize];
					}
				}
				// read parameters
				int btreeSize = UnitUtil.toInt(cs.getBTreePageSize());
				final int largeFileSize = UnitUtil.toInt(cs
						.getLargeFileChunksize());
				if (this.multipleField) {
					this.multiField = (MultiValueField) fieldSetting[0];
					this.subField = multiField.getBaseField();
					// Example: a field allowing 10 values gives 2 + 10 * 4 = 42 bytes.
					this.intBuffer = new byte[fieldSetting[0].getNValue() * 4
							+ 2];
					// Rounded down to a multiple of 12, e.g. 4096 becomes 4092; keyFile below is
					// then opened with this rounded size too.
					btreeSize = (btreeSize / 12) * 12;
					this.multiDataFile = new IntToVariableByteMap(dataFilename,
							create, btreeSize, largeFileSize, BULK_FACTOR);
					this.dataFile = null;
				} else {
					this.intBuffer = new byte[4];
					// Page size is a whole number of 4-byte id records, e.g. 4090 becomes 4088.
					int pagesize = (btreeSize / 4) * 4;
					this.dataFile = new IntToFixedByteMap(dataFilename, create,
							4, pagesize, largeFileSize);
					this.multiDataFile = null;
					this.multiField = null;
					this.subField = null;
				}
				BTreeRepository openedKeyFile = null;
				IntToFixedByteMap openedInvertedKeyFile = null;
				try {
					openedKeyFile = new BTreeRepository(keyFilename, create,
							btreeSize);
					// Page size is a whole number of key records, e.g. btreeSize 4096 with a
					// 12-byte key gives 341 * 12 = 4092.
					int pagesize = (btreeSize / this.elemsize) * this.elemsize;
					openedInvertedKeyFile = new IntToFixedByteMap(
							invertedKeyFilename, create, this.elemsize, pagesize);
					this.keyIndex = new AtomicInteger(
							openedInvertedKeyFile.getLastKey());
				} catch (NxException e) {
					// On failure, close every store opened so far, including the data file opened
					// above, ignore close errors and rethrow the original exception.
					try {
						if (openedInvertedKeyFile != null)
							openedInvertedKeyFile.close();
						if (openedKeyFile != null)
							openedKeyFile.close();
						if (this.multipleField)
							multiDataFile.close();
						else
							dataFile.close();
					} catch (NxException ignored) {
					}
					throw e;
				}
				this.keyFile = openedKeyFile;
				this.invertedKeyFile = openedInvertedKeyFile;
			} catch (NxException e) {
				// Any setup failure is rewrapped with the index id.
				throw new NxException("GroupInfoService",
						"[ERROR] initialize GroupInfoService",
						"Cannot create GroupInfoService instance : "
								+ s.getId(), e);
			}
		}
	}

	IntToFixedByteMap getDataFile() {
		return dataFile;
	}

	IntToVariableByteMap getMultiDataFile() {
		return multiDataFile;
	}

	BTreeRepository getKeyFile() {
		return keyFile;
	}

	IntToFixedByteMap getInvertedKeyFile() {
		return invertedKeyFile;
	}

	FieldSetting[] getFieldSetting() {
		return fieldSetting;
	}

	public void addDocument(final int docid, Document d) throws NxException {
		// single field mode
		if (nField == 1) {
			byte[] value;
			// Field chars are mapped through the table and re-encoded by the field setting, so
			// values whose chars map to the same result share one id.
			if (useSymbolMap) {
				char[] c = d.getChar(fieldSetting[0], fieldIndex[0]);
				c = symbolMap.get(c);
				value = fieldSetting[0].toByte(c);
			} else {
				value = d.getField(fieldIndex[0]);
			}
			// for multivalue field
			if (multipleField) {
				// value holds a 2-byte element count followed by nVal elements of subFieldSize
				// bytes; each element gets its own id.
				final int subFieldSize = subField.size();
				final int nVal = VectorUtil.readShortInt(value, 0);
				int offset = 2, writeOffSet = 2;
				for (int i = 0; i < nVal; i++) {
					int index;
					// A found key returns its stored id; otherwise the next id is taken from
					// keyIndex and stored both ways, key to id in keyFile and id to key in
					// invertedKeyFile.
					final boolean found = keyFile.find(value, offset,
							subFieldSize, temporalKeyVector);
					if (found) {
						index = VectorUtil.readInt(temporalKeyVector.vector,
								temporalKeyVector.start);
					} else {
						index = keyIndex.getAndIncrement();
						final byte[] indexBytes = VectorUtil.intToByte(index);
						keyFile.insertIfAbsent(value, offset, subFieldSize,
								indexBytes, 0, indexBytes.length);
						invertedKeyFile.put(index, value, offset, subFieldSize);
					}
					// Example: nVal 3 writes ids at offsets 2, 6 and 10, leaving writeOffSet at
					// 14, the byte count stored below.
					VectorUtil.writeInt(intBuffer, writeOffSet, index);
					offset += subFieldSize;
					writeOffSet += 4;
				}
				VectorUtil.writeShortInt(intBuffer, 0, nVal);
				try {
					multiDataFile.put(docid, intBuffer, 0, writeOffSet);
				} catch (NxException e) {
					throw new NxException("GroupInfoService",
							"[ERROR] add document",
							"Cannot add a document : " + indexId
									+ " docID = " + docid, e);
				}
			} else {
				try {
					int index;
					// The whole encoded value is the key.
					final boolean found = keyFile.find(value, 0, value.length,
							temporalKeyVector);
					if (found) {
						index = VectorUtil.readInt(temporalKeyVector.vector,
								temporalKeyVector.start);
					} else {
						index = keyIndex.getAndIncrement();
						final byte[] indexBytes = VectorUtil.intToByte(index);
						keyFile.insertIfAbsent(value, 0, value.length,
								indexBytes, 0, indexBytes.length);
						invertedKeyFile.put(index, value);
					}
					VectorUtil.writeInt(intBuffer, 0, index);
					dataFile.put(docid, intBuffer);
				} catch (NxException e) {
					throw new NxException("GroupInfoService",
							"[ERROR] add document",
							"Cannot add a document : " + indexId
									+ " docID = " + docid, e);
				}
			}
		} else {
			// many field mode
			int pos = 0;
			// Field values are concatenated in setting order, so the order of the fields is part
			// of the key.
			if (useSymbolMap) {
				for (int i = 0; i < nField; i++) {
					char[] c = d.getChar(fieldSetting[i], fieldIndex[i]);
					c = symbolMap.get(c);
					byte[] value = fieldSetting[i].toByte(c);
					for (int j = 0; j < value.length; j++)
						keyBuffer[pos++] = value[j];
				}
			} else {
				for (int i = 0; i < nField; i++) {
					byte[] value = d.getField(fieldIndex[i]);
					for (int j = 0; j < value.length; j++)
						keyBuffer[pos++] = value[j];
				}
			}
			// Checks that the concatenated bytes fill exactly elemsize, the sum of the fixed field
			// sizes.
			assert pos == elemsize : pos + "," + elemsize;

			try {
				int index;
				final boolean found = keyFile.find(keyBuffer, 0,
						keyBuffer.length, temporalKeyVector);
				if (found) {
					index = VectorUtil.readInt(temporalKeyVector.vector,
							temporalKeyVector.start);
				} else {
					index = keyIndex.getAndIncrement();
					final byte[] indexBytes = VectorUtil.intToByte(index);
					keyFile.insertIfAbsent(keyBuffer, 0, keyBuffer.length,
							indexBytes, 0, indexBytes.length);
					invertedKeyFile.put(index, keyBuffer);
				}
				VectorUtil.writeInt(intBuffer, 0, index);
				dataFile.put(docid, intBuffer);
			} catch (NxException e) {
				throw new NxException("GroupInfoService",
						"[ERROR] add document",
						"Cannot add a document : " + indexId + " docID = "
								+ docid, e);
			}
		}
	}

	/**
	 * Walks src from from toward to in steps of length, comparing each length-byte slot with
	 * pattern at pfrom, and returns true on the first full match. Slots are aligned to from, e.g.
	 * with length 4 only offsets from, from + 4, and so on are tested.
	 */
	private boolean containsBytes(byte[] src, int from, int to, byte[] pattern,
			int pfrom, int length) {
		for (int cp = from; cp < to; cp += length) {
			int i = 0;
			for (; i < length; i++) {
				if (src[cp + i] != pattern[pfrom + i]) {
					break;
				}
			}
			if (i == length)
				return true;
		}
		return false;
	}

	/**
	 * The lookup reuses ids already assigned, so a document whose key is unchanged keeps the same
	 * id.
	 */
	public void updateDocument(int docid, Document d) throws NxException {
		// In group index, this method works same as adddocument
		addDocument(docid, d);
	}

	/**
	 * Closes the active data file, then keyFile, then invertedKeyFile; the first failure stops the
	 * sequence and is rewrapped with the index id.
	 */
	public void close() throws NxException {
		try {
			if (multipleField)
				multiDataFile.close();
			else
				dataFile.close();
			keyFile.close();
			invertedKeyFile.close();
		} catch (NxException e) {
			throw new NxException("GroupInfoService",
					"[ERROR] close GroupInfoService",
					"An Exception is occurred during closing GroupInfoService : "
							+ indexId, e);
		}
	}

	/**
	 * Same order and error handling as close.
	 */
	public void flush() throws NxException {
		try {
			if (multipleField)
				multiDataFile.flush();
			else
				dataFile.flush();
			keyFile.flush();
			invertedKeyFile.flush();
		} catch (NxException e) {
			throw new NxException("GroupInfoService",
					"[ERROR] flush GroupInfoService",
					"An Exception is occurred during flushing GroupInfoService : "
							+ indexId, e);
		}
	}

	/**
	 * Same order and error handling as close; the data file of the active mode is the only one
	 * touched.
	 */
	public void clear() throws NxException {
		try {
			if (multipleField)
				multiDataFile.clear();
			else
				dataFile.clear();
			keyFile.clear();
			invertedKeyFile.clear();
		} catch (NxException e) {
			throw new NxException("GroupInfoService",
					"[ERROR] clear GroupInfoService",
					"An Exception is occurred during clearing GroupInfoService : "
							+ indexId, e);
		}
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		// Builds an HTML fragment with the key count and the data size.
		buf.append("<b>" + indexId + "</b> : ");
		buf.append("keys = " + keyFile.getEntrySize() + " <br>");
		// The size is truncated to whole megabytes, e.g. 5,500,000 bytes shows as 5MB.
		if (multipleField)
			buf.append("size = "
					+ (int) (multiDataFile.size() / (1024 * 1024)) + "MB<br>");
		else
			buf.append("size = " + (int) (dataFile.size() / (1024 * 1024))
					+ "MB<br>");
		return buf.toString();
	}

	public int workBufferSize() {
		return 0;
	}

	public boolean isMultipleField() {
		return multipleField;
	}

	public MultiValueField getMultiField() {
		return multiField;
	}
}
