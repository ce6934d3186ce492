/*
 * Builds one filter record per document from the configured schema fields and stores it under the
 * document id in an on-disk map, which the DocumentFilter classes read back in bulk. The
 * constructor checks the fields, sums their sizes into elemsize and picks the store: a
 * variable-length map when the only field is a multiple field, a fixed-length map otherwise.
 * addDocument packs the field bytes into a shared work buffer, passing char values through the
 * symbol map when one is set, and hands the buffer to that store. flush, clear and close forward
 * to whichever store was created.
 */
package m2.core.index.filter;

import aiur.forge.util.UnitUtil;
import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.FilterFieldType;
import m2.context.setting.collection.FilterSettingType;
import m2.core.index.IndexService;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.search.symbolmap.SymbolMapManager;
import m2.core.search.symbolmap.SymbolTable;
import m2.core.structure.IntToFixedByteMap;
import m2.core.structure.IntToVariableByteMap;

public class FilterInfoService implements IndexService
{
	/**
	 * Passed to the variable-length map as its bulk factor; the filters below take their own
	 * bulkFactor argument instead.
	 */
	public final int bulkFactor = 100;
	private final String indexId;
	private final String filterFilename;
	private final int nField;
	private final FieldSetting[] fieldSetting;
	private final int[] fieldPosition;
	/**
	 * Reused by every addDocument call, so adds must not run concurrently; its length is elemsize.
	 */
	private final byte[] workBuffer;
	
	private IntToFixedByteMap filterFile;
	private IntToVariableByteMap multiFilterFile;
	private final boolean isMultiple;
	
	/**
	 * Sum of the configured fields' sizes, which is the byte length of one full filter record.
	 */
	private int elemsize;

	private final boolean useSymbolMap;
	private final boolean useEngMap;
	private final boolean useHanjaMap;
	private final boolean useSpCharMap;
	private final boolean useChinaMap;
	private final boolean useJapaneseMap;
	private final SymbolTable symbolMap;

	public FilterInfoService(final CollectionSettingType cs, final FilterSettingType s, final DocumentSchema schema, final boolean create, final String baseDir) throws NxException
	{	
		this.indexId = s.getId();

		useEngMap = s.isUseEngMap();
		useHanjaMap = s.isUseHanjaMap();
		useSpCharMap = s.isUseSpCharMap();
		useChinaMap = s.isUseChinaMap();
		useJapaneseMap = s.isUseJapaneseMap();
		symbolMap = SymbolMapManager.getInstance().getSymbolMap(useEngMap, useHanjaMap, useSpCharMap, useChinaMap, useJapaneseMap);
		// A symbol map is used only when the manager returns one for this combination of flags.
		useSymbolMap = (symbolMap == null) == false;
		
		filterFilename = baseDir +"/filter."+ indexId;
		final List<FilterFieldType> fields = s.getFilterField();
		
		nField = fields.size();
		fieldSetting = new FieldSetting[nField];
		fieldPosition = new int[nField];
		
		// This check sits outside the try, so its message is not replaced by the generic one in
		// the catch below.
		if (nField == 0) {
			throw new NxException("FilterInfoService", "[ERROR] initialize FilterInfoService", //$NON-NLS-1$ //$NON-NLS-2$
					"FilterInfoService [" + s.getId() + "] does not contains any field.");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		}

		try
		{
			FilterFieldType filterField;
			elemsize = 0;
			for (int i = 0; i < nField; i++)
			{
				filterField = fields.get(i);
				// A field missing from the schema gives a negative position and stops
				// construction.
				fieldPosition[i] = schema.indexOf(filterField.getId());
				if (fieldPosition[i] < 0) {
					throw new NxException("FilterInfoService", "[ERROR] initialize FilterInfoService", //$NON-NLS-1$ //$NON-NLS-2$
							filterField.getId()+" is not exists."); //$NON-NLS-1$
				}

				fieldSetting[i] = schema.get(filterField.getId());
				assert fieldSetting[i] != null;
				
				if (fieldSetting[i].fixed() == false && fieldSetting[i].isMultiple() == false) {
					throw new NxException("FilterInfoService", "[ERROR] initialize FilterInfoService", //$NON-NLS-1$ //$NON-NLS-2$
							"Cannot use variable length field as filtering field : " + filterField.getId()); //$NON-NLS-1$
				}
				elemsize += fieldSetting[i].size();
			}

			final int btreeSize = UnitUtil.toInt(cs.getBTreePageSize());
			final int largeFileSize = UnitUtil.toInt(cs.getLargeFileChunksize());
			
			// Rounds the B-tree page size down to a whole number of records; for example, 4096
			// with elemsize 10 gives 4090.
			int pagesize = btreeSize / elemsize * elemsize;
			final String firstField = fields.get(0).getId();
			
			if (nField == 1 && schema.get(firstField).isMultiple()) {
				// The page grows when one entry of elemsize+4 bytes exceeds a quarter of the page
				// less 6 bytes. For example, elemsize 2000 and page size 4096 give pagesize 4000
				// and a bound of (4000-6)/4-4 = 994, so the page becomes 2004*4+6 = 8022, then
				// 8016 after rounding down to a multiple of 12.
				if (elemsize > ((pagesize-6)/4)-4)
				{
					pagesize = (elemsize+4)*4+6;
				}
				pagesize = pagesize / 12 * 12;
				multiFilterFile = new IntToVariableByteMap(filterFilename, create, pagesize, largeFileSize, bulkFactor);
				isMultiple = true;
			} else {
				// Every record in this map is exactly elemsize bytes, which addDocument relies on.
				filterFile = new IntToFixedByteMap(filterFilename, create, elemsize, pagesize, largeFileSize);
				isMultiple = false;
			}

			workBuffer = new byte[elemsize];
		}
		catch(final NxException ie)
		{
			// Any NxException thrown in the try, including the field checks above, is rethrown as
			// this generic message naming the index id.
			throw new NxException("FilterInfoService", "[ERROR] initialize FilterInfoService", //$NON-NLS-1$ //$NON-NLS-2$
					"Cannot create instance : " + indexId); //$NON-NLS-1$
		}
	}
	
	/**
	 * Packs the configured fields into workBuffer. With a symbol map, each char value is mapped
	 * and then re-encoded; otherwise the stored bytes are copied as they are. The fixed map
	 * requires exactly elemsize bytes, while the variable map takes only the pos bytes written
	 * (2 for an empty field).
	 */
	public void addDocument(int docid, final Document d) throws NxException
	{
		int pos = 0;
		if (useSymbolMap) {
			FieldSetting fieldSetting_;
			for (int i = 0; i < nField; i++)
			{
				fieldSetting_ = this.fieldSetting[i];
				// replace symbol characters to predefined symbol
				char [] charValue = d.getChar(fieldSetting_, fieldPosition[i]);
				charValue = symbolMap.get(charValue);
				byte [] value = fieldSetting_.toByte(charValue);
				// A value longer than its field's share overflows workBuffer with
				// ArrayIndexOutOfBoundsException, because the buffer is exactly elemsize bytes.
				for (int j = 0; j < value.length; j++) {
					workBuffer[pos++] = value[j];
				}
			}
		} else {
			for (int i = 0; i < nField; i++)
			{
				// Without a symbol map, the document's stored bytes for the field are copied
				// unchanged.
				byte [] value = d.getField(fieldPosition[i]);
				for (int j = 0; j < value.length; j++) {
					workBuffer[pos++] = value[j];
				}
			}
		}
		try
		{
			if (isMultiple) {
				// An empty field holds the full-size default with count 0; the filters step by the
				// count, so only the 2 count bytes are stored for it.
				multiFilterFile.put(docid, workBuffer, 0, VectorUtil.readShortInt(workBuffer, 0) == 0 ? 2 : pos);
			} else {
				// This runs only when assertions are enabled; the fixed map stores the whole
				// workBuffer whatever pos is.
				assert pos == elemsize : pos+","+elemsize+" "+indexId; //$NON-NLS-1$ //$NON-NLS-2$
				filterFile.put(docid, workBuffer);
			}
		}
		catch (NxException ie)
		{
			throw new NxException("FilterInfoService", "[ERROR] add document", //$NON-NLS-1$ //$NON-NLS-2$
					"Cannot add document to : " + indexId + " docID = " + docid, ie);  //$NON-NLS-1$//$NON-NLS-2$
		}
	}
	
	public void updateDocument(int docid, final Document d) throws NxException
	{
		// An update rewrites the docid's record through the same path as an add.
		addDocument(docid, d);
	}
	
	/**
	 * Null when the service is multiple, because only the variable-length map is created then.
	 */
	public IntToFixedByteMap getDataFile() {
		return filterFile;
	}

	/**
	 * Null unless the service is multiple.
	 */
	public IntToVariableByteMap getMultiDatafile() {
		return multiFilterFile;
	}

	public int workBufferSize() {
		return 0;
	}
	
	public FieldSetting[] getFieldSetting()
	{
		return fieldSetting;
	}
	
	public void close() throws NxException
	{
		try
		{
			if (isMultiple) {
				multiFilterFile.close();
			} else {
				filterFile.close();
			}
		}
		catch (NxException ie)
		{
			throw new NxException("FilterInfoService", "[ERROR] close FilterInfoService", "An Exception is occurred during closing FilterInfoService", ie); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public void flush() throws NxException
	{
		try
		{
			if (isMultiple) {
				multiFilterFile.flush();
			} else {
				filterFile.flush();
			}
		}
		catch (NxException ie)
		{
			throw new NxException("FilterInfoService", "[ERROR] flush FilterInfoService", "An Exception is occurred during flushing FilterInfoService", ie); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void clear() throws NxException
	{
		try
		{
			if (isMultiple) {
				multiFilterFile.clear();
			} else {
				filterFile.clear();
			}
		}
		catch (NxException ie)
		{
			throw new NxException("FilterInfoService", "[ERROR] clear FilterInfoService", "An Exception is occurred during clearing FilterInfoService", ie); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	@Override
	public String toString()
	{
		final StringBuilder buf = new StringBuilder();
		buf.append("<b>"+indexId+"</b> : "); //$NON-NLS-1$ //$NON-NLS-2$
		if (isMultiple) {
			// Reports the store size in whole megabytes, truncated; for example, 3,500,000 bytes
			// prints as 3MB.
			buf.append("size = " + ((int)(multiFilterFile.size()/1048576L)) + "MB<br>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			buf.append("size = " + ((int)(filterFile.size()/1048576L)) + "MB<br>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buf.toString();
	}

	public boolean useSymbolMap() {
		return useSymbolMap;
	}
	
	public boolean isMultiple() {
		return isMultiple;
	}
	
	public SymbolTable getSymbolMap() {
		return symbolMap;
	}
}
