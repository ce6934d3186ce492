/*
 * Tallies how many matched documents fall into each group key of one group index, then turns the
 * tallies into a named, optionally sorted and sliced result. The constructor takes the field
 * settings and the three maps from the GroupInfoService and parses the order argument into desc,
 * start and end. Callers feed document slices to counting any number of times, and the count array
 * keeps adding across calls, so every slice must be counted before getResult is called. getResult
 * decodes each key with a nonzero count and lets the subclass rearrange, and then ordering ranks
 * and cuts the list.
 */
package m2.core.index.group;

import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

import java.util.StringTokenizer;

import m2.context.msg.protocol.query.FilterSet;
import m2.context.msg.protocol.query.GroupBySet;
import m2.context.msg.protocol.result.GroupResult;
import m2.core.common.SearchException;
import m2.core.index.group.ranker.AbstractTopKGroupRanker;
import m2.core.index.group.ranker.GroupCountRanker;
import m2.core.index.group.ranker.GroupNameRanker;
import m2.core.index.group.ranker.GroupRankElement;
import m2.core.schema.FieldSetting;
import m2.core.schema.MultiValueField;
import m2.core.structure.IntToFixedByteMap;
import m2.core.structure.IntToVariableByteMap;

public abstract class GroupCounter {

	protected final String ASC = "ASC";
	protected final String DESC = "DESC";

	protected final byte orderOperation;
	protected final char[] orderArg;
	protected final char[] category;
	protected final char[] filter;
	protected final int nKeys;
	protected final FieldSetting[] setting;

	protected final GroupInfoService groupService;
	protected final IntToFixedByteMap dataFile;
	protected final IntToVariableByteMap multiDataFile;
	/**
	 * Maps a group key id to the fixed-size bytes of its key, which getResult decodes back into a
	 * group name.
	 */
	protected final IntToFixedByteMap invertedKeyFile;
	/**
	 * One tally per group key id, from 0 to nKeys-1; key ids at or above nKeys read from the data
	 * files are ignored.
	 */
	protected final int[] count;
	protected GroupResult result;
	protected final byte[] intBuffer;

	/**
	 * Inclusive rank window taken from the order argument; both stay -1 when no window was given,
	 * which makes ordering keep every ranked group.
	 */
	protected int start;
	protected int end;
	protected boolean desc;

	public GroupCounter(GroupInfoService groupService, int bulkFactor, byte orderOperation, char[] orderArg, char[] category, char[] filter)
			throws NxException {
		this.groupService = groupService;
		this.orderOperation = orderOperation;
		this.orderArg = orderArg;
		this.category = category;
		this.filter = filter;
		// Reset before isDesc, which may overwrite both with a parsed window; assigning them after
		// that call would discard the window.
		start = -1;
		end = -1;
		desc = isDesc(orderOperation, orderArg);

		int maxNValue = 1;

		setting = groupService.getFieldSetting();
		dataFile = groupService.getDataFile();
		invertedKeyFile = groupService.getInvertedKeyFile();
		multiDataFile = groupService.getMultiDataFile();
		nKeys = invertedKeyFile.getLastKey();
		count = new int[nKeys];
		result = new GroupResult((byte) 65, nKeys);

		if (groupService.isMultipleField()) {
			MultiValueField field = groupService.getMultiField();
			maxNValue = field.getNValue() > maxNValue ? field.getNValue() : maxNValue;
		}

		// A multi-value record is a 2-byte value count followed by 4 bytes per value, so n values
		// need 2 + 4n bytes, which is at most 6n for n of 1 or more; e.g. bulkFactor 100 and
		// maxNValue 3 give 1800 bytes. A single-value record takes 4 bytes.
		intBuffer = new byte[6 * bulkFactor * maxNValue];
	}

	protected void getBulk(IntToVariableByteMap dataFile, int[] docs, int from, int to, byte[] buffer) throws NxException {
		for (int i = 0; i < to - from; i++) {
			if (!dataFile.getBulk(docs, from, to, buffer)) {
				throw new NxException("GroupCounter", "[ERROR] grouping documents", "Cannot find group information.");
			}
		}
	}

	/**
	 * The whole slice docs[from..to) is read into intBuffer by one getBulk call and then walked
	 * record by record, adding one to count for each key id found.
	 */
	public void counting(int[] docs, int from, int to) throws NxException {
		int nVal = 1;

		IntToFixedByteMap workingDataFile = dataFile;
		IntToVariableByteMap workingMultiDataFile = multiDataFile;
		int workingNKeys = nKeys;
		int[] workingCount = count;
		int bufferPos = 0;

		if (groupService.isMultipleField()) {
			if (!workingMultiDataFile.getBulk(docs, from, to, intBuffer)) {
				throw new NxException("GroupCounter", "[ERROR] grouping documents", "Cannot find group information.");
			}
			for (int j = from; j < to; j++) {
				// Each multi-value record starts with its value count; e.g. a count of 2 means the
				// next 8 bytes hold two key ids, and the next record begins 10 bytes after this
				// one.
				nVal = VectorUtil.readShortInt(intBuffer, bufferPos);
				bufferPos += 2;
				for (int v = 0; v < nVal; v++) {
					int intValue = VectorUtil.readInt(intBuffer, bufferPos);
					bufferPos += 4;
					if (intValue < workingNKeys) {
						workingCount[intValue]++;
					}
				}
			}
		} else {
			if (!workingDataFile.getBulk(docs, from, to, intBuffer)) {
				throw new NxException("GroupCounter", "[ERROR] grouping documents", "Cannot find group information.");
			}
			// nVal stays 1 in this branch, so each document takes exactly one 4-byte key id.
			for (int j = from; j < to; j++) {
				for (int v = 0; v < nVal; v++) {
					int intValue = VectorUtil.readInt(intBuffer, bufferPos);
					bufferPos += 4;
					if (intValue < workingNKeys) {
						workingCount[intValue]++;
					}
				}
			}
		}
	}

	public GroupResult getResult() throws NxException {
		IntToFixedByteMap workingKeyFile = invertedKeyFile;
		FieldSetting[] workingSetting = setting;
		GroupResult workingResult = result;
		int workingKeys = nKeys;
		int[] workingCount = count;

		int groupResultRealSize = 0;
		// With a single field the whole key is decoded by that field, and a multi-value field
		// decodes through its base field.
		if (workingSetting.length == 1) {
			FieldSetting fs;
			if (workingSetting[0].isMultiple()) {
				fs = ((MultiValueField) workingSetting[0]).getBaseField();
			} else {
				fs = workingSetting[0];
			}
			for (int c = 0; c < workingKeys; c++) {
				if (workingCount[c] > 0) {
					byte[] key = new byte[workingKeyFile.elemsize()];
					// Key ids that the inverted key file cannot return are skipped and are not
					// counted in groupResultRealSize.
					if (workingKeyFile.get(c, key)) {
						char[] charKey = fs.fromByteToChar(key);
						workingResult.addResult(charKey, workingCount[c]);
						groupResultRealSize++;
					}
				}
			}
		} else {
			for (int c = 0; c < workingKeys; c++) {
				if (workingCount[c] > 0) {
					byte[] key = new byte[workingKeyFile.elemsize()];
					if (workingKeyFile.get(c, key)) {
						// With several fields the key holds their fixed-size encodings back to
						// back; e.g. sizes 4 and 8 split it into bytes 0–3 and 4–11, giving a name
						// like "A B " with a space after every field.
						int pos = 0;
						String str = "";
						for (int i = 0; i < workingSetting.length; i++) {
							int fs = workingSetting[i].size();
							byte[] in = new byte[fs];
							System.arraycopy(key, pos, in, 0, fs);
							pos += fs;
							str = str + workingSetting[i].fromByteToString(in) + " ";
						}
						workingResult.addResult(str.toCharArray(), workingCount[c]);
						groupResultRealSize++;
					}
				}
			}
		}

		// The result is cut to the groups actually added, and rearrange and ordering run only when
		// at least one group was found.
		workingResult.trimSize(groupResultRealSize);
		if (groupResultRealSize > 0) {
			rearrange();
			ordering();
		}

		// Returns the field and not workingResult, because ordering may replace result with a new,
		// smaller GroupResult when a rank window is set.
		return result;
	}

	/**
	 * Accepts "ASC" or "DESC" in any case, optionally followed by a start and an end rank; e.g.
	 * "desc 0 9" returns true with start 0 and end 9. An unknown word, a non-number, or a start
	 * without an end throws SearchException, and other operations return false and leave start and
	 * end untouched.
	 */
	private boolean isDesc(byte orderOperation, char[] orderArg) throws NxException {
		// only the count (40) and name (36) orderings take arguments
		if (orderOperation != GroupBySet.OP_ORDER_COUNT && orderOperation != GroupBySet.OP_ORDER_NAME) {
			return false;
		}
		boolean desc = false;
		String orderArgStr = String.valueOf(orderArg).trim();
		StringTokenizer tokenizer = new StringTokenizer(orderArgStr, " \t\n");
		int tokens = tokenizer.countTokens();
		if (tokens >= 1) {
			start = -1;
			end = -1;
			String order = tokenizer.nextToken();
			if (order.equalsIgnoreCase(ASC)) {
				desc = false;
			} else if (order.equalsIgnoreCase(DESC)) {
				desc = true;
			} else {
				throw new SearchException("GroupCounter", "[ERROR] check arguments", "Illegal arguments [" + orderArgStr + "]",
						38);
			}
			if (tokenizer.hasMoreTokens()) {
				String st = tokenizer.nextToken();
				try {
					start = Integer.parseInt(st);
				} catch (NumberFormatException e) {
					throw new SearchException("GroupCounter", "[ERROR] check arguments", "Illegal arguments, check start number [" + orderArgStr
							+ "]", 38);
				}
				if (tokenizer.hasMoreTokens()) {
					String ed = tokenizer.nextToken();
					try {
						end = Integer.parseInt(ed);
					} catch (NumberFormatException e) {
						throw new SearchException("GroupCounter", "[ERROR] check arguments", "Illegal arguments, check end number ["
								+ orderArgStr + "]", 38);
					}
				} else {
					throw new SearchException("GroupCounter", "[ERROR] check arguments", "Illegal arguments [" + orderArgStr + "]",
							38);
				}
			}
		} else {
			// no arguments: default ascending order over the whole result
			desc = false;
		}
		return desc;
	}

	/**
	 * Ranks all groups by count or by name in the chosen direction, then keeps either every rank
	 * or only the start..end window.
	 */
	private void ordering() throws NxException {
		int resultLen = result.groupResultSize();

		AbstractTopKGroupRanker ranker = null;
		// 32: no order, 40: order by count, 36: order by group name
		if (orderOperation == GroupBySet.OP_NONE) {
			return;
		} else if (orderOperation == GroupBySet.OP_ORDER_COUNT) {
			ranker = new GroupCountRanker(resultLen, desc);
		} else if (orderOperation == GroupBySet.OP_ORDER_NAME) {
			ranker = new GroupNameRanker(resultLen, desc);
		}
		ranker.insert(result.getIds(), result.getIntValues(), 0, resultLen);

		GroupRankElement[] rankedResult = ranker.purgeAndSerialize();
		int length = rankedResult.length;

		// Both bounds are clamped to the last rank; e.g. five groups with "ASC 3 10" give end 4
		// and length 2, so ranks 3 and 4 are kept. When start lies past end the length drops to 0
		// and the copy loop does not run.
		if ((start >= 0) && (end >= 0)) {
			if (start >= rankedResult.length) {
				start = rankedResult.length - 1;
			}
			if (end >= rankedResult.length) {
				end = rankedResult.length - 1;
			}
			length = end - start + 1;
			if (length < 0) {
				length = 0;
			}

			// A window gets a new result sized to it; otherwise the existing result is refilled in
			// place by setIds and setValues.
			result = new GroupResult((byte) 65, length);
		} else {
			// In the whole-list case start and end are written so that the copy loop covers every
			// rank.
			start = 0;
			end = rankedResult.length - 1;
		}

		char[][] ids = new char[length][];
		int[] values = new int[length];

		int resultOffset = 0;
		for (int i = start; i <= end; i++) {
			ids[resultOffset] = rankedResult[i].fieldID;
			values[resultOffset] = rankedResult[i].count;
			resultOffset++;
		}

		result.setIds(ids);
		result.setValues(values);
	}

	public abstract FilterSet getGroupFilterSet() throws NxException;

	/**
	 * Called by getResult after the counted groups are added and before ordering, and only when at
	 * least one group was found.
	 */
	protected abstract void rearrange() throws NxException;
}
