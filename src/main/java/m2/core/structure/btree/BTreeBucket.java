package m2.core.structure.btree;

import aiur.forge.io.VirtualRandomAccessFile;
import aiur.forge.util.VectorUtil;
import aiur.forge.util.vector.ByteVector;
import aiur.nexus.common.NxException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

import m2.core.structure.CharToIntMap;
import m2.core.structure.paged.PagedObject;
import m2.core.util.vector.BackingByteVector;

/**
 * バケット実装
 *
 */
public class BTreeBucket extends BackingByteVector implements PagedObject {

	/**
	 * ヘッダサイズ
	 */
	public static final int HEADER_SIZE = 6;

	/**
	 * マジック・ヘッダ開始位置
	 */
	protected final static int POS_MAGIC = 0;

	/**
	 * フラグ格納開始位置
	 */
	protected final static int POS_FLAG = 2;

	/**
	 * エントリサイズ格納開始位置
	 */
	protected final static int POS_ENTRY = 3;

	/**
	 * プレフィックス格納開始位置
	 */
	protected final static int POS_PREFIX = 5;

	/**
	 * エントリ開始位置
	 */
	protected final static int POS_ENTRY_START = 6;

	/**
	 * エントリサイズ
	 */
	public final static int ENTRY_SIZE = 4;

	/**
	 * 葉フラグ
	 */
	protected final static int FLAG_LEAF = 1 << 7;

	/**
	 * ページタイプフラグ
	 */
	protected final static int FLAG_TYPE = 7;

	/**
	 * マジック・ヘッダ格納領域
	 */
	protected final static byte[] MAGIC_HEADER = { (byte) 0xAE, (byte) 0x5A };

	/**
	 * 最大ページサイズ
	 */
	protected final static int MAX_PAGESIZE = 1 << 16;

	/**
	 * プレフィックス最大サイズ
	 */
	protected final static int MAX_PREFIX = 0xFF;

	/**
	 * ページ最大タイプ
	 */
	protected final static int MAX_TYPE = 0x7;

	/**
	 * エントリ数
	 */
	protected int entries = 0;

	/**
	 * ブロックNo.
	 */
	private int pagenum;

	/**
	 * 先頭キー
	 */
	private ByteVector firstKey;

	/**
	 * 変更フラグ
	 */
	private boolean dirty;

	/**
	 * コンストラクタ
	 */
	private BTreeBucket() {}

	/**
	 * コンストラクタ
	 */
	public BTreeBucket(int pagesize, boolean leaf) {

		// There is no lower bound, but the page must at least hold the 6-byte header. Slot fields
		// are two bytes apart, which bounds the page at 1 << 16.
		if (pagesize > MAX_PAGESIZE) {
			throw new RuntimeException("Illegal pagesize : " + pagesize + "(max : " + MAX_PAGESIZE + ")");
		}
		this.vector = new byte[pagesize];
		setMagic();
		setLeaf(leaf);

		setDirty(true);

		// A new page is all zeros apart from magic and flags, so the prefix length and type are 0.
		clear();
	}

	/**
	 * Only the in-memory count is reset; record bytes, slots, prefix and flags stay in place.
	 */
	public void clear(){
		entries = 0;
	}

	public void writeTo(VirtualRandomAccessFile f) throws NxException {
		// The header count is refreshed only here; in memory, `entries` is authoritative.
		setNumEntry(entries);
		try {
			f.write(ByteBuffer.wrap(this.vector));
		} catch (IOException e) {
			throw new NxException("BTreeBucket", "[ERROR] write BTreeBucket",
					"Cannot write BTreeBucket.", e);
		}
	}

	public static final BTreeBucket readFrom(VirtualRandomAccessFile f, int pagesize) throws NxException {
		BTreeBucket b = new BTreeBucket();
		// The buffer must be the page size the bucket was written with; only the magic bytes are
		// checked.
		b.vector = new byte[pagesize];

		try {
			f.read(ByteBuffer.wrap(b.vector));
			if (!b.checkMagic()) {
				throw new IOException("Illegal header :" + f.getPrefixName());
			}
		} catch (IOException e) {
			throw new NxException("BTreeBucket", "[ERROR] read BTreeBucket",
					"Cannot read BTreeBucket.", e);
		}

		// firstKey and pagenum are not restored here.
		b.entries = b.getNumEntry();
		b.setDirty(false);

		return b;
	}

	/**
	 * マジック・ヘッダを設定する。
	 */
	protected void setMagic() {
		this.vector[0] = MAGIC_HEADER[0];
		this.vector[1] = MAGIC_HEADER[1];
	}

	/**
	 * マジック・ヘッダを確認する。
	 */
	protected boolean checkMagic() {
		if (this.vector[0] == MAGIC_HEADER[0] && this.vector[1] == MAGIC_HEADER[1]) {
			return true;
		}
		return false;
	}

	/**
	 * ページタイプを設定する。
	 *
	 * @param i
	 */
	protected void setType(int i) {
		assert (i >= 0 && i <= MAX_TYPE) : i;
		// The type uses the low 3 bits and leaf uses bit 7 of the same byte; each setter keeps the
		// other's bits.
		this.vector[POS_FLAG] = (byte) ((this.vector[POS_FLAG] & ~FLAG_TYPE) | i);
	}

	/**
	 * ページタイプを取得する。
	 */
	protected int getType() {
		return this.vector[POS_FLAG] & FLAG_TYPE;
	}

	/**
	 * 葉フラグを設定する。
	 *
	 * @param leaf
	 */
	protected void setLeaf(boolean leaf) {
		if (leaf) {
			this.vector[POS_FLAG] |= FLAG_LEAF;
		}
		else {
			this.vector[POS_FLAG] &= (~FLAG_LEAF);
		}
	}

	/**
	 * 葉フラグを取得する。
	 */
	public boolean getLeaf() {
		return (this.vector[POS_FLAG] & FLAG_LEAF) != 0;
	}

	/**
	 * エントリ数を設定する。
	 *
	 * @param num
	 */
	private void setNumEntry(int num) {
		assert (num >= 0 && num <= 0xFFFF) : num;
		writeShortInt(POS_ENTRY, num);
	}

	/**
	 * エントリ数を取得する。
	 */
	private int getNumEntry() {
		return readShortInt(POS_ENTRY);
	}

	/**
	 * プレフィックスを設定する。
	 *
	 * @param prefix
	 */
	protected void setPrefix(byte [] prefix) {
		setPrefix(prefix, 0, prefix.length);
	}

	/**
	 * プレフィックスを設定する。
	 *
	 * @param prefix
	 * @param offset
	 * @param length
	 */
	protected void setPrefix(byte [] prefix, int offset, int length) {
		assert (length >= 0 && length <= MAX_PREFIX) : length;
		this.vector[POS_PREFIX] = (byte) length;
		// Changing the prefix length moves dataEnd() without relocating records, and the key size
		// of entry 0 depends on it, so set it while the bucket is empty.
		System.arraycopy(prefix, offset, this.vector, this.vector.length - length, length);
	}

	/**
	 * プレフィックスのサイズを取得する。
	 */
	protected int getPrefixSize() {
		return this.vector[POS_PREFIX] & 0xFF;
	}

	/**
	 * プレフィックスを取得する。
	 */
	protected void getPrefix(ByteVector result) {
		result.init(this.vector, dataEnd(), getPrefixSize());
	}

	/**
	 * エントリ開始位置を取得する。
	 */
	protected int entryStart() {
		return POS_ENTRY_START;
	}

	/**
	 * データ領域終了位置を取得する。
	 */
	protected int dataEnd() {
		return this.vector.length - getPrefixSize();
	}

	/**
	 * エントリを設定する。
	 *
	 * @param index
	 * @param offset
	 * @param size
	 */
	protected void setEntry(int index, int offset, int size) {
		writeShortInt(POS_ENTRY_START + ENTRY_SIZE * index, offset);
		writeShortInt(POS_ENTRY_START + ENTRY_SIZE * index + 2, size);
	}

	/**
	 * エントリオフセットを取得する。
	 *
	 * @param index
	 */
	protected int getEntryOffset(int index) {
		//エントリが空の場合
		if (this.entries == 0) {
			// An empty bucket reports the page length, not dataEnd(), for any index. splitEmpty
			// relies on this to place records into an empty neighbor.
			return this.vector.length;
		}
		return readShortInt(POS_ENTRY_START + ENTRY_SIZE * index);
	}

	/**
	 * エントリサイズを取得する。
	 *
	 * @param index
	 */
	protected int getEntrySize(int index) {
		return readShortInt(POS_ENTRY_START + ENTRY_SIZE * index + 2);
	}

	/**
	 * キーオフセットを取得する。
	 *
	 * @param index
	 */
	protected int getKeyOffset(int index) {
		return getEntryOffset(index) + getEntrySize(index);
	}

	/**
	 * キーサイズを取得する。
	 *
	 * @param index
	 */
	protected int getKeySize(int index) {
	    // A key has no stored length; it runs from the end of its data to the start of the record
	    // above it. Example: a 64-byte page with no prefix and entry 0 at offset 56 with 3 data
	    // bytes gives key offset 59 and key size 64 - 59 = 5.
	    int prevOff = index == 0 ? dataEnd() : getEntryOffset(index - 1);
		return prevOff - getKeyOffset(index);
	}

	/**
	 * 指定キーとキー, エントリサイズを比較する。
	 *
	 * @param key1 ... 比較対象キー
	 * @param koff1 ... 比較対称キーオフセット
	 * @param klen1 ... 比較対称キーサイズ
	 * @param index ... ページインデックス
	 */
	protected int compareKey(final byte[] key1, final int koff1, final int klen1, final int index) {

		assert (index < this.entries) : "" + index + "," + this.entries;

	    int keyOffset = getKeyOffset(index);
	    int keyLength = getKeySize(index);
	    int len = (klen1 < keyLength ? klen1 : keyLength);
	    int diff = 0;

	    for (int i = 0; i < len; i++) {
	    	assert (keyOffset + i < dataEnd()) : "" + keyOffset + "," + dataEnd();
	        // Unsigned lexicographic order over stored key bytes only, without the prefix. A
	        // positive result means the search key is greater, and on a common run the shorter key
	        // sorts first.
	        diff = (key1[koff1 + i] & 0xFF) - (this.vector[keyOffset + i] & 0xFF);
	        if (diff != 0) {
	          return diff;
	        }
	    }

	    return klen1 - keyLength;
	}

  /**
   * 指定キーとキー, エントリサイズを比較する。
   *
   * @param v
   * @param index
   */
  protected int compareKey(final ByteVector v, final int index) {
    return compareKey(v.vector, v.start, v.length, index);
  }

	/**
	 * 二分探索による、エントリをバケットから検索する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 */
	protected int binsearch(byte[] key, int koff, int klen) {
	    int m = 0;
	    int l = 0;
	    int r = this.entries - 1;
	    int ret = 0;

	    while (l <= r) {
	        m = (l + r) >>> 1;

	        if ((ret = compareKey(key, koff, klen, m)) == 0) {
	        	return m;
	        }
	        if (ret > 0) {
	        	l = m + 1;
	        }
	        else {
	        	r = m - 1;
	        }
	    }

	    // The last comparison tells which side of m the key belongs on, so the result is
	    // ~insertionPoint. Example: keys b, d, f searched for c end with m = 0 and ret > 0, giving
	    // ~1 = -2. With no entries the loop never runs and the result is ~0 = -1.
	    return ret > 0 ? ~(m + 1) : ~m;
	}

	/**
	 * バケットからエントリを検索する。
	 *
	 * @param index... インデックス
	 * @param key... 返値キー
	 * @param data... 返値データ
	 * @return エントリが存在すれば true、そうでなければ false
	 */
	public boolean readEntry(int index, ByteVector key, ByteVector data) {
	    if (index < this.entries) {
	        key.vector = this.vector;
	        key.start = getKeyOffset(index);
	        key.length = getKeySize(index);

	        data.vector = this.vector;
	        data.start = getEntryOffset(index);
	        data.length = getEntrySize(index);

	        return true;
	    }
	    return false;
	}

	/**
	 * 指定キーに対するエントリを取得する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param result... 返値データ
	 * @return 完全一致するエントリが存在すれば true、そうでなければ false
	 */
	public final boolean find(byte[] key, int koff, int klen, ByteVector result) {
		if (this.entries == 0) {
			return false;
		}

		int index = binsearch(key, koff, klen);

		if (index < 0) {
			return false;
		}
		result.vector = this.vector;
		result.start = getEntryOffset(index);
		result.length = getEntrySize(index);
		return true;
	}

	/**
	 * 指定キーのインデックスを取得する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @return インデックス番号
	 * 	[キーが存在する場合]
	 * 		　0 〜 エントリ数－１
	 * 	[キーが存在しない場合]
	 * 		負値（挿入位置のビット反転）、エントリが空の場合は -1
	 */
	public final int findIndex(byte[] key, int koff, int klen) {
		// -1 equals ~0, so an empty bucket also reports insertion point 0.
		if (this.entries == 0) {
			return -1;
		}

		return binsearch(key, koff, klen);
	}

	/**
	 * 指定エントリのキーを取得する。
	 *
	 * @param index... インデックス番号
	 * @param result... 返値キー
	 * @return 指定キーが存在する場合は true
	 */
	public final boolean getKey(int index, ByteVector result) {
		if (index >= this.entries) {
			return false;
		}
		result.vector = this.vector;
		result.start = getKeyOffset(index);
		result.length = getKeySize(index);
		return true;
	}

	/**
	 * 指定エントリを取得する。
	 *
	 * @param index... インデックス番号
	 * @param result... 返値データ
	 * @return 指定キーが存在する場合は true
	 */
	public final boolean getEntry(int index, ByteVector result) {
		if (index >= this.entries) {
			return false;
		}
		result.vector = this.vector;
		result.start = getEntryOffset(index);
		result.length = getEntrySize(index);
		return true;
	}

	/**
	 * 指定キーに対する最左エントリを検索する。
	 *
	 * @param key
	 * @param koff
	 * @param klen
	 * @param result
	 */
	public final boolean findLeftMost(byte[] key, int koff, int klen, ByteVector result) {
		if (this.entries == 0) {
			return false;
		}

		int index = binsearch(key, koff, klen);

		if (index < 0) {
			// The largest key not above the search key. Example: for keys b, d, f, search c gives
			// ~(-2) - 1 = 0 (b). Search a gives -1, clamped to 0.
			index = ~index - 1;
		}

	    if (index < 0) {
	    	index = 0;
	    }

		result.vector = this.vector;
		result.start = getEntryOffset(index);
		result.length = getEntrySize(index);
		return true;
	}

	/**
	 * 指定キーに対する最左エントリを検索する。
	 *
	 * @param key
	 * @param koff
	 * @param klen
	 * @param result
	 * @param pageKey
	 * @return 見つかった場合は true、見つからなかった場合は false
	 */
	public final boolean findLeftMost(byte[] key, int koff, int klen, ByteVector result, ByteVector pageKey) {
	    if (this.entries == 0) {
	    	return false;
	    }

	    int index = binsearch(key, koff, klen);

	    if (index < 0) {
	    	index = ~index - 1;
	    }

	    if (index < 0) {
	    	index = 0;
	    }

	    result.vector = this.vector;
	    result.start = getEntryOffset(index);
	    result.length = getEntrySize(index);
	    pageKey.vector = this.vector;
	    pageKey.start = getKeyOffset(index);
	    pageKey.length = getKeySize(index);
	    return true;
	}

	/**
	 * バケット先頭キーを取得する。
	 *
	 * @param result... 返値キー
	 * @return バケットにエントリが存在する場合は true、しない場合は false
	 */
	public final boolean findFirstKey(ByteVector result) {
	    if (this.entries == 0) {
	    	return false;
	    }
	    result.vector = this.vector;
	    result.start = getKeyOffset(0);
	    result.length = getKeySize(0);
	    return true;
	}

	/**
	 * バケット先頭エントリを取得する。
	 *
	 * @param result... 返値データ
	 * @return バケットにエントリが存在すれば true、そうでなければ false
	 */
	public final boolean findFirstEntry(ByteVector result) {
		if (this.entries == 0) {
			return false;
		}
		result.vector = this.vector;
		result.start = getEntryOffset(0);
		result.length = getEntrySize(0);
	    return true;
	}

	/**
	 * 指定キーの隣接エントリを取得する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param result... 返値データ
	 * @param firstKey... 返値キー
	 * @return 隣接するエントリが存在する場合は
	 * 		  1: 後続
	 * 		 -1: 先行
	 * 		  0: 存在しない場合
	 */
	public final int findNeighbor(byte[] key, int koff, int klen, ByteVector result, ByteVector firstKey) {
	    // The following entry is preferred; the preceding one is used only when there is none.
	    if (findNext(key, koff, klen, result, firstKey)) {
	    	return 1;
	    }
	    else if (findPrevious(key, koff, klen, result, firstKey)) {
	    	return -1;
	    }
	    else {
	    	return 0;
	    }
	}

	/**
	 * 指定キーの前のエントリを取得する。
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param result... 返値データ
	 * @param firstKey... 返値キー
	 * @return 先行するエントリが存在する場合は true、そうでなければ false
	 */
	public final boolean findPrevious(byte[] key, int koff, int klen, ByteVector result, ByteVector firstKey) {
	    if (this.entries < 2) {
	    	return false;
	    }

	    int index = binsearch(key, koff, klen);

	    if (index < 0) {
	    	index = ~index - 1;
	    }

	    // Steps back from the entry findLeftMost would choose, without its clamp; a search key
	    // below all keys finds nothing.
	    if (index <= 0) {
	    	return false;
	    }

	    result.init(this.vector, getEntryOffset(index - 1), getEntrySize(index - 1));
	    firstKey.init(this.vector, getKeyOffset(index - 1), getKeySize(index - 1));

	    return true;
	}

	/**
	 * 指定キーの次のエントリを取得する。
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param result... 返値データ
	 * @param firstKey...　返値キー
	 * @return 後続するエントリが存在する場合は true、そうでなければ false
	 */
	public final boolean findNext(byte[] key, int koff, int klen, ByteVector result, ByteVector firstKey) {
		if (this.entries < 2) {
			return false;
		}

		int index = binsearch(key, koff, klen);

		if (index < 0) {
			index = ~index - 1;
		}

		// Steps forward from the entry findLeftMost would choose; there is no clamp, so a key
		// below all keys yields false.
		if (index < 0 || index >= this.entries - 1) {
			return false;
		}

		result.init(this.vector, getEntryOffset(index + 1), getEntrySize(index + 1));
		firstKey.init(this.vector, getKeyOffset(index + 1), getKeySize(index + 1));

		return true;
	}

	/**
	 * 指定キーに対する挿入位置を取得する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @return 挿入位置が取得された場合は (0 .. entries)、取得されなかった場合は -1
	 */
	private int findIndex(byte[] key, int koff, int klen, int dlen) {
	    int need = klen + dlen;
	    int index = 0;

	    if (this.entries > 0) {
	    	if (need + ENTRY_SIZE > unused()) {
	    		return -1;
	    	}

	    	index = binsearch(key, koff, klen);

	    	// For an existing key this returns its own index, so callers check for duplicates
	    	// first.
	    	if (index < 0) {
	    		index = (~index - 1) + 1;
	    	}
	    }
	    else {
	    	if (need + ENTRY_SIZE > unused()) {
	    		return -1;
	    	}
	    }
	    return index;
	}

	/**
	 * エントリ挿入位置の先頭を取得する。
	 *
	 * @param klen キー長
	 * @param index インデックス
	 * @param doff データオフセット
	 * @param dlen データ長
	 * @return エントリ挿入位置の先頭
	 */
	private int findEntryPtr(int klen, int index, int doff, int dlen) {
    	// This already moves records and slots, so the caller must then fill slot index and
    	// increment entries, or the page is left inconsistent.
    	final int need = klen + dlen;
    	int entryPtr;

    	if (this.entries > 0) {
    		if (need + ENTRY_SIZE > unused()) {
    			return -1;
    		}

    		int lastaddr = getEntryOffset(this.entries - 1);

    		if (index < this.entries) {
    			int prevptr = index > 0 ? getEntryOffset(index - 1) : dataEnd();

    			// Shifts the records of entries index..entries-1 down by need bytes, opening a gap
    			// just below the record of index - 1 (or below dataEnd()). Example: with records
    			// at 56 and 50, inserting at index 1 with need 4 moves bytes 50..55 to 46..51, and
    			// the new record goes at 52.
    			System.arraycopy(this.vector, lastaddr, this.vector, lastaddr - need, prevptr - lastaddr);

    			// Runs from the top so each slot is read before it is overwritten. Slot `entries`
    			// is newly written, which the ENTRY_SIZE in the space check pays for.
    			for (int i = this.entries; i > index; i--) {
    				setEntry(i, getEntryOffset(i - 1) - need, getEntrySize(i - 1));
    			}

    			entryPtr = prevptr - need;
    		}
    		else {
    			entryPtr = lastaddr - need;
    		}
    	}
    	else {
    		if (need + ENTRY_SIZE > unused()) {
    			return -1;
    		}

    		entryPtr = dataEnd() - need;
    	}

    	return entryPtr;
	}

	/**
	 * 指定領域(dlen)を確保してキーを挿入する。
	 *
	 * @param key
	 * @param koff
	 * @param klen
	 * @param dlen
	 * @param result
	 * @param isUpdate
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean bulkInsert(byte[] key, int koff, int klen, int dlen, ByteVector result, boolean isUpdate) {
		return insert(key, koff, klen, dlen, result, isUpdate, false);
	}

	/**
	 * 指定領域(dlen)のデータをバケットに挿入する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param dlen... データサイズ
	 * @param result... 返値データ
	 * @param isUpdate... 既存エントリを上書きするかどうか
	 * @param checkDuplication... 重複チェックを行うかどうか
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	private final boolean insert(
			byte[] key, int koff, int klen, int dlen, ByteVector result, boolean isUpdate, boolean checkDuplication) {

	    int index = 0;
    	int entryPtr = 0;

    	if (!isUpdate) {
    		index = binsearch(key, koff, klen);

    		// An existing key is never overwritten on this path.
    		if (index >= 0) {
    			return false;
    		}

    	    int need = klen + dlen;
    	    byte[] emptyArray = new byte[dlen];

    	    // Checked before findEntryPtr, which starts moving data.
    	    if (need + ENTRY_SIZE > unused()) {
    	    	return false;
    	    }

	    	index = findIndex(key, koff, klen, dlen);
	    	entryPtr = findEntryPtr(klen, index, klen, dlen);

	    	if (entryPtr < 0) {
	    		return false;
	    	}

	    	setEntry(index, entryPtr, dlen);

	    	result.vector = this.vector;
	    	result.start = entryPtr;
	    	result.length = dlen;

	    	System.arraycopy(key, koff, this.vector, entryPtr + dlen, klen);

	    	this.entries++;
	    	setDirty(true);
	    	return true;
    	}
    	else {
    		boolean deleted = delete(key, koff, klen);

    		// With checkDuplication set, an absent key fails without inserting, so insertUpdate
    		// only replaces existing keys. If the new record does not fit, the old one is already
    		// deleted.
    		if (!deleted && checkDuplication) {
    			return false;
    		}

    		return insert(key, koff, klen, dlen, result, false, false);
    	}
	}

    /**
     * 指定領域(dlen)を確保してキーを挿入する。既存キーは上書きしない。
     *
     * @param key
     * @param koff
     * @param klen
     * @param dlen
     * @param result
     * @return エントリ挿入に成功すれば true、失敗すれば false
     */
	public final boolean bulkInsert(byte[] key, int koff, int klen, int dlen, ByteVector result) {
		return bulkInsert(key, koff, klen, dlen, result, false);
	}

	/**
	 * データ領域(klen + dlen)にデータとキーを挿入する。
	 *
	 * <pre>
	 *  | バケット領域 |
	 *
	 *  ............. {data | key} ... {data | key}
	 *  ^         　　　　        　　　　   ^
	 *  最下位            …　オフセット　…  最上位
	 *
	 * </pre>
	 *
	 * @param key... 格納キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param data... 格納データ
	 * @param doff... データオフセット
	 * @param dlen... データサイズ
	 * @param isUpdate... 上書きの場合は true、そうでなければ false
	 * @param checkDuplication... 重複チェックを行うかどうか
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	private final boolean insert(byte[] key, int koff, int klen,
			byte[] data, int doff, int dlen, boolean isUpdate, boolean checkDuplication) {

	    int need = klen + dlen;
	    int index = 0;
    	int entryPtr = 0;

    	//挿入の場合
	    if (!isUpdate) {
	    	//既に存在するかどうかを確認
	    	if (binsearch(key, koff, klen) >= 0) {
	    		return false;
	    	}

	    	//挿入位置を取得
	    	index = findIndex(key, koff, klen, dlen);
	    	if (index < 0) {
	    		return false;
	    	}

	    	//エントリ挿入位置取得
	    	entryPtr = findEntryPtr(klen, index, klen, dlen);

	    	if (entryPtr < 0) {
	    		return false;
	    	}

	    	//挿入データを設定
	    	setEntry(index, entryPtr, dlen);
	    	System.arraycopy(data, doff, this.vector, entryPtr, dlen);
	    	System.arraycopy(key, koff, this.vector, entryPtr + dlen, klen);

	    	//エントリ数更新
	    	this.entries++;
	    	setDirty(true);

	    	return true;
    	}
	    //上書きの場合
	    else {
	    	// Same rule as the dlen variant: insertUpdate needs the key to exist, and a failed
	    	// reinsert leaves the key absent.
	    	boolean deleted = delete(key, koff, klen);

	    	if (!deleted && checkDuplication) {
	    		return false;
	    	}

	    	//エントリの追加
	    	return insert(key, koff, klen, data, doff, dlen, false, false);
	    }
	}

	/**
	 * 指定データを挿入する。既存キーは上書きする。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param data... データ
	 * @param doff... データオフセット
	 * @param dlen... データサイズ
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean insertOverride(byte[] key, int koff, int klen, byte[] data, int doff, int dlen) {
		return insert(key, koff, klen, data, doff, dlen, true, false);
	}

	/**
	 * 指定領域(dlen)にデータを挿入する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param dlen... データサイズ
	 * @param result... 返値データ
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean insertOverride(byte[] key, int koff, int klen, int dlen, ByteVector result) {
		return insert(key, koff, klen, dlen, result, true, false);
	}

	/**
	 * 指定キーが存在しない場合、指定データを挿入する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param data... データ
	 * @param doff... データオフセット
	 * @param dlen... データサイズ
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean insertIfAbscent(byte[] key, int koff, int klen, byte[] data, int doff, int dlen) {
		return insert(key, koff, klen, data, doff, dlen, false, false);
	}

	/**
	 * 指定キーが存在しない場合、指定領域(dlen)にデータを挿入する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param dlen... データサイズ
	 * @param result... 返値データ
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean insertIfAbscent(byte[] key, int koff, int klen, int dlen, ByteVector result) {
		return insert(key, koff, klen, dlen, result, false, false);
	}

	/**
	 * 指定キーが存在しない場合、指定領域(dlen)にデータを挿入する。
	 * 指定キーが既に存在する場合、先に削除する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param data... データ
	 * @param doff... データオフセット
	 * @param dlen... データサイズ
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean insertUpdate(byte[] key, int koff, int klen, byte[] data, int doff, int dlen) {
		return insert(key, koff, klen, data, doff, dlen, true, true);
	}

	/**
	 * 指定キーが存在しない場合、指定領域(dlen)にデータを挿入する。
	 * 指定キーが既に存在する場合、先に削除する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @param dlen... データサイズ
	 * @param result... 返値データ
	 * @return エントリ挿入に成功すれば true、失敗すれば false
	 */
	public final boolean insertUpdate(byte[] key, int koff, int klen, int dlen, ByteVector result) {
		return insert(key, koff, klen, dlen, result, true, true);
	}

	/**
	 * バケットの一番最後にデータを追加する。
	 *
	 * @param key
	 * @param koff
	 * @param klen
	 * @param dlen
	 * @param result... 返値データ
	 * @return
	 */
	public final boolean append(byte[] key, int koff, int klen, final int dlen, ByteVector result) {
		int need = klen + dlen;

		// No order check: the key must sort after every key already in the bucket, or binsearch
		// stops working.
		if (need + ENTRY_SIZE > unused()) {
			return false;
		}

		int lastaddr = this.entries > 0 ? getEntryOffset(this.entries - 1) : dataEnd();
		int entryPtr = lastaddr - need;

		setEntry(this.entries, entryPtr, dlen);
		System.arraycopy(key, koff, this.vector, entryPtr + dlen, klen);

		this.entries++;

		result.init(this.vector, entryPtr, dlen);

		setDirty(true);

		return true;
	}

	public final boolean append(byte[] key, int koff, int klen, byte[] data, int doff, int dlen) {
		int need = klen + dlen;

		if (need + ENTRY_SIZE > unused()) {
			return false;
		}

		int lastaddr = this.entries > 0 ? getEntryOffset(this.entries - 1) : dataEnd();
		int entryPtr = lastaddr - need;

		setEntry(this.entries, entryPtr, dlen);
		System.arraycopy(data, doff, this.vector, entryPtr, dlen);
		System.arraycopy(key, koff, this.vector, entryPtr + dlen, klen);

		this.entries++;
		setDirty(true);

		return true;
	}

	/**
	 * 指定エントリを削除する。
	 *
	 * @param key... キー
	 * @param koff... キーオフセット
	 * @param klen... キーサイズ
	 * @return エントリ削除に成功すれば true、失敗すれば false
	 */
	public final boolean delete(byte[] key, int koff, int klen) {
		int index = binsearch(key, koff, klen);

		if (index < 0) {
			return false;
		}

		//削除エントリの終了位置
		int lastaddr = index > 0 ? getEntryOffset(index - 1) : dataEnd();

		//削除エントリサイズ
		int delSize = lastaddr - getEntryOffset(index);
		byte[] emptyVector = new byte[delSize];
		// Moves the records below the deleted one up by delSize, closing the gap. Example: records
		// at 56, 50, 46, deleting index 1 gives delSize 6 and moves bytes 46..49 to 52..55.
		System.arraycopy(this.vector, getEntryOffset(entries - 1),
				this.vector, getEntryOffset(entries - 1) + (lastaddr - getEntryOffset(index)),
				getEntryOffset(index) - getEntryOffset(entries - 1));
		System.arraycopy(this.vector, getEntryOffset(entries - 1),
				emptyVector, 0, delSize);

		//全エントリ位置を更新
		for (int i = index; i < entries - 1; i++) {
			// Each later slot moves down one index, its offset raised by delSize.
			setEntry(i, getEntryOffset(i + 1) + delSize, getEntrySize(i + 1));
		}

		// The vacated top slot is zeroed.
		setEntry(entries - 1, 0, 0);

		//エントリ数更新
		this.entries--;

		setDirty(true);

		return true;
	}

	/**
	 * バランス調整を行う。
	 *
	 * @param left
	 * @param right
	 * @return 調整に成功すれば true、失敗すれば false
	 */
	public final boolean balance(BTreeBucket left, BTreeBucket right) {

		// Fills this bucket with about a third of left's used bytes from its tail, then appends
		// about a third of right's from its head, so key order holds when left < this < right. The
		// first step writes from slot 0, so this bucket is expected to be empty.
		if (!left.splitEmpty(this, true, 3)) {
			return false;
		}

		if (!right.splitEmpty(this, false, 3)) {
			return false;
		}

		return true;
	}

	/**
	 * バケット使用量が不均衡の場合、
	 * エントリ移動を行う。
	 *
	 * @param neighbor ... 兄弟バケット
	 * @param isRightNeighbor
	 * @return 移動が発生した場合は true、発生しない場合は false
	 */
	protected final boolean splitEmpty(
			BTreeBucket neighbor,//分割対象バケットとバランス調整を実行するバケット
			boolean isRightNeighbor) {//分割対象バケットが、兄弟バケットであるかどうか

		return splitEmpty(neighbor, isRightNeighbor, 2);
	}

	/**
	 * バケット使用量が不均衡の場合、
	 * エントリ移動を行う。
	 *
	 * @param neighbor ... 兄弟バケット
	 * @param isRightNeighbor
	 * @param dv
	 * @return 移動が発生した場合は true、発生しない場合は false
	 */
	protected final boolean splitEmpty(
			BTreeBucket neighbor,//分割対象バケットとバランス調整を実行するバケット
			boolean isRightNeighbor,//分割対象バケットが、兄弟バケットであるかどうか
    		int dv) {

		//使用サイズ計算
		int diff = this.vector.length - unused();

		//使用サイズがなければ中断
		if (diff <= 0) {
			return false;
		}

	    assert (diff > 0) : "bucket size error = " + diff;

	    //カットオフユニットを決定
	    int cutoff = -1;
	    int cutOffSize = -1;

	    if (isRightNeighbor) {
	    	//エントリ移動カットオフインデックスを取得
	    	cutoff = getCutoffIndexRight(diff, dv);

	    	//カットオフインデックスがない場合は中断
	    	if (cutoff < 0) {
		    	// Finding no cutoff counts as success with nothing moved, so balance goes on to
		    	// the next step.
		    	return true;
		    }

	    	//カットオフサイズを計算
			cutOffSize = getEntryOffset(cutoff - 1) - getEntryOffset(this.entries - 1);

			if (cutOffSize < 0) {
				return false;
			}

			//バケットを移動
			//I. 対象エントリコピー
			System.arraycopy(
					this.vector,//元バケット
					getEntryOffset(this.entries - 1),//バケット先頭からのカットオフユニット位置
					neighbor.vector,//分割対象バケットのブロックデータ全体
					neighbor.vector.length - cutOffSize,//分割対象バケット全体からの挿入位置
					cutOffSize);//カットオフユニットサイズ

			int vectorOffsetPos = 0;
			int preposOffset = 0;

		    vectorOffsetPos = neighbor.vector.length;

		    preposOffset = cutoff > 0 ? getEntryOffset(cutoff - 1) : this.vector.length;

			//II. エントリ内での相対位置を設定
			for (int i = cutoff; i < this.entries; i++) {
				// The moved records go to the top of neighbor's page and into its slots from 0, so
				// neighbor is expected to hold no entries; its prefix is not considered. Example:
				// with preposOffset 40, a record at 34 lands at neighbor.length - 6.
				neighbor.setEntry(i - cutoff,//格納後に同順
						vectorOffsetPos - (preposOffset - getEntryOffset(i)),
						this.getEntrySize(i));
			}

			//III. 移動エントリ分をカウントアップ
			neighbor.entries += this.entries - cutoff;

			//IV. もとのバケットからエントリ数をカットオフユニット分減らす
			this.entries = cutoff;
		}
	    else {
	    	cutoff = getCutoffIndexLeft(diff, dv);

	    	if (cutoff < 0) {
	    		return true;
	    	}

			// Bytes of entries 0..cutoff, measured from the page length, i.e. as if there were no
			// prefix.
			cutOffSize = this.vector.length - getEntryOffset(cutoff);

			if (cutOffSize < 0) {
				return false;
			}

			int neighborOffset = 0;

			//バケットを移動
			try{
				neighborOffset = neighbor.entries == 0 ? neighbor.vector.length : neighbor.getEntryOffset(neighbor.entries - 1);
				//I. 対象エントリコピー
				System.arraycopy(
						this.vector,//元バケット
						getEntryOffset(cutoff),//バケット先頭からのカットオフユニットへの位置
						neighbor.vector,//分割対象バケットのブロックデータ全体
						neighborOffset - cutOffSize,//分割対象バケットへの挿入位置
						cutOffSize);//カットオフユニットサイズ

				//残りのエントリを後方に詰める。
				System.arraycopy(this.vector,
					getEntryOffset(this.entries - 1),//残りのエントリの先頭
					this.vector,
					getEntryOffset(this.entries - 1) + cutOffSize,//移動後のエントリ先頭位置
					getEntryOffset(cutoff) - getEntryOffset(this.entries - 1));//残りのエントリのサイズ
			}catch(ArrayIndexOutOfBoundsException e){
				throw e;
			}

			int vectorOffsetPos = 0;

		    // neighbor.entries has not been raised yet, so this is neighbor's old lowest record.
		    // For an empty neighbor it is the page length, matching neighborOffset above.
		    vectorOffsetPos = neighbor.getEntryOffset(neighbor.entries - 1);

			//II. エントリ内での相対位置を設定
			for (int i = 0; i < (cutoff + 1); i++) {
				neighbor.setEntry(i + neighbor.entries,
						vectorOffsetPos - (this.vector.length - getEntryOffset(i)),
						this.getEntrySize(i));
			}

			//残ったエントリの位置を更新する。
			for (int i = 0; i < this.entries - (cutoff + 1); i++) {
				// Slots are read at higher indices than they are written, so ascending order is
				// safe.
				this.setEntry(i,
							getEntryOffset(i + cutoff + 1) + cutOffSize,
							getEntrySize(i + cutoff + 1));
			}

			//III. 移動エントリ分をカウントアップ
			neighbor.entries = neighbor.entries + cutoff + 1;

			//IV. もとのバケットのエントリ数をカットオフユニット分減らす
			this.entries -= cutoff + 1;
		}

		//フラグ設定
		setDirty(true);
		neighbor.setDirty(true);

		return true;
	}

	/**
	 * バケットサイズが不均衡の場合、不足分のエントリを移し替える。
	 *
	 * @param neighbor 移動先の兄弟バケット
	 * @return エントリ移動が行われたかどうか
	 */
	public final boolean split(BTreeBucket neighbor) {

	    // diff is how much more free space neighbor has; about half of it is moved from this
	    // bucket's tail to the front of neighbor, which must therefore hold the greater keys.
	    int diff = neighbor.unused() - unused();

	    if (diff <= 0) {
	    	return false;
	    }

	    //利用可能サイズを評価
	    int cutoff = getCutoffIndexRight(diff);
	    int cutOffSize = cutoff < 0 ? 0 : getEntryOffset(cutoff - 1) - getEntryOffset(this.entries - 1);

	    if (cutOffSize > 0 && cutoff >= 0) {
	    	// The moved record bytes plus one slot per moved entry must fit in neighbor's free
	    	// space.
	    	if (cutOffSize + (entries - cutoff) * ENTRY_SIZE < neighbor.unused()) {
	    		// neighborのデータを(cutOffSize)だけよけて、自バケットの最後の領域を流し込む
	    		System.arraycopy(neighbor.vector,
	    				neighbor.getEntryOffset(neighbor.entries - 1),
	    				neighbor.vector,
	    				neighbor.getEntryOffset(neighbor.entries - 1) - cutOffSize,
	    				neighbor.vector.length - neighbor.getEntryOffset(neighbor.entries - 1));
	    		// neighbor's records have just been shifted down by cutOffSize; this fills the
	    		// freed top with this bucket's tail block.
	    		System.arraycopy(this.vector, getEntryOffset(entries - 1), neighbor.vector,
	    				neighbor.vector.length - cutOffSize, cutOffSize);

	    		int vectorOffsetPos = 0;
	    		int preposOffset = 0;

	    		// neighborのentryを移動エントリ数分後ろにずらす
	    		for (int i = neighbor.entries - 1; i >= 0; i--) {
	    			// Runs from the highest index so no slot is overwritten before it is read,
	    			// leaving entries - cutoff free slots at the front.
	    			neighbor.setEntry(i + (entries - cutoff), neighbor.getEntryOffset(i) - cutOffSize, neighbor.getEntrySize(i));
	    		}

	    		vectorOffsetPos = neighbor.vector.length;

	    		preposOffset = cutoff > 0 ? getEntryOffset(cutoff - 1) : this.vector.length;

	    		for (int i = cutoff; i < this.entries; i++) {
	    			neighbor.setEntry(i - cutoff,//格納後に同順
	    					vectorOffsetPos - (preposOffset - getEntryOffset(i)),
	    					this.getEntrySize(i));
	    		}

	    		neighbor.entries += entries - cutoff;
	    		entries = cutoff;

	    		setDirty(true);
	    		neighbor.setDirty(true);
	    	}
	    	else {
	    		return false;
	    	}
    	}
    	else {
    		return false;
    	}

    	return true;
	}

	/**
	 * 自バケットの右端から、
	 * 引数の分割サイズを満たすためのエントリ移動数を計算する。
	 *
	 * @param splitSize... 利用可能サイズ
	 * @param factor
	 */
	protected int getCutoffIndexRight(int splitSize, int factor) {
	    //カットオフを決定
	    int index = -1;
	    int cutoffSize = 0;

	    //兄弟バケットと自バケットのバランスをとるためのカットオフエントリを取得する。
	    for (int i = entries - 1; i > 0; i--) {
	    	// Bytes of records i..entries-1 plus slots. Example: records at 90, 70, 50, 30 with
	    	// splitSize 60 and factor 2 (target 30): i = 3 gives 20, which is not over; i = 2
	    	// gives 44, with beforeSize 20. Because 44 - 30 > 30 - 20, index becomes 3. Entry 0 is
	    	// never chosen, and -1 means nothing passes the target.
	    	cutoffSize = getEntryOffset(i - 1) - getEntryOffset(this.entries - 1)
	    					+ ENTRY_SIZE * (this.entries - i - 1);

	    	//分割サイズ/factor以下の場合
	    	if (splitSize / factor >= cutoffSize) {
	    		continue;
	    	}

	    	//分割サイズ/factorを超えた場合
	    	index = i;

	    	int beforeSize = getEntryOffset(i) - getEntryOffset(this.entries - 1)
	    							+ ENTRY_SIZE * (this.entries - i - 2);

	    	// 直前のサイズとの差を比べ、分割サイズに近い方を選ぶ
	    	if((cutoffSize - splitSize / factor > splitSize / factor - beforeSize))
	    	{
	    		index = i + 1;
	    	}

	    	break;
	    }
	    return index;
	}

	protected int getCutoffIndexRight(int splitSize) {

		return getCutoffIndexRight(splitSize, 2);

	}

	protected int getCutoffSizeRight(int splitSize, int factor) {

		int cutoffSize = 0;

	    //兄弟バケットと自バケットのバランスをとるためのカットオフエントリを取得する。
	    for (int i = entries - 1; i > 0; i--) {
	    	cutoffSize = getEntryOffset(i - 1) - getEntryOffset(this.entries - 1)
	    					+ ENTRY_SIZE * (this.entries - i - 1);

	    	//分割サイズ/factor以下の場合
	    	if (splitSize / factor >= cutoffSize) {
	    		continue;
	    	}

	    	int beforeSize = getEntryOffset(i) - getEntryOffset(this.entries - 1)
	    							+ ENTRY_SIZE * (this.entries - i - 2);

	    	// 直前のサイズとの差を比べ、分割サイズに近い方を選ぶ
	    	if((cutoffSize - splitSize / factor > splitSize / factor - beforeSize))
	    	{
	    		cutoffSize = beforeSize;
	    	}

	    	break;

	    }
	    // Without a break this returns the size from the last iteration (i = 1), or 0 when there
	    // are fewer than two entries.
	    return cutoffSize;

	}

	protected int getCutoffSizeRight(int splitSize) {

		return getCutoffSizeRight(splitSize, 2);

	}

	/**
	 * 自バケットの左から、
	 * 引数の分割サイズを満たすためのエントリ移動数を計算する。
	 *
	 * @param splitSize... 利用可能サイズ
	 * @param factor
	 */
	protected int getCutoffIndexLeft(int splitSize, int factor) {
	    //カットオフを決定
		int index = -1;
		// Bytes of records 0..i plus i + 1 slots, counted from the top of the page. The first i
		// that passes splitSize / factor is taken.
		int cutoffSize = 0;

	    //兄弟バケットと自バケットのバランスをとるためのカットオフエントリを取得する。
	    for (int i = 0; i < entries; i++) {
	    	//前に移動する配分を決定
	    	cutoffSize = this.vector.length - getEntryOffset(i) + ENTRY_SIZE * (i + 1);

			//分割サイズ/factor以下の場合
	    	if (splitSize / factor >= cutoffSize){
	    		continue;
	    	}

	    	//分割サイズ/factorを超えた場合
	    	assert (i >= 0) : "index underflow = " + i;

	        index = i;

	        int beforeSize = i > 0 ? (this.vector.length - getEntryOffset(i - 1)
	        								+ ENTRY_SIZE * i) : 0;

	        // 直前のサイズとの差を比べ、分割サイズに近い方を選ぶ
	        if(cutoffSize - splitSize / factor >= splitSize / factor - beforeSize)
	        {
	        	// Ties also step back one entry, so a result of -1 means nothing is moved.
	        	index--;
	        }

	        break;
	    }

	    return index;
	}

	protected int getCutoffIndexLeft(int splitSize) {

		return getCutoffIndexLeft(splitSize, 2);
	}

	protected int getCutoffSizeLeft(int splitSize, int factor) {

	    //カットオフを決定
		int cutoffSize = 0;

	    //兄弟バケットと自バケットのバランスをとるためのカットオフエントリを取得する。
	    for (int i = 0; i < entries; i++){
	    	//前に移動する配分を決定
	    	cutoffSize = this.vector.length - getEntryOffset(i) + ENTRY_SIZE * (i + 1);

			//分割サイズ/factor以下の場合
	    	if (splitSize / factor >= cutoffSize){
	    		continue;
	    	}

	    	//分割サイズ/factorを超えた場合
	    	assert (i >= 0) : "index underflow = " + i;

	        int beforeSize = i > 0 ? (this.vector.length - getEntryOffset(i - 1) + ENTRY_SIZE * i) : 0;

	        // 直前のサイズとの差を比べ、分割サイズに近い方を選ぶ
	        if(cutoffSize - splitSize / factor > splitSize / factor - beforeSize)
	        {
	        	cutoffSize = beforeSize;
	        }

	        break;
	    }

	    return cutoffSize;
	}

	protected int getCutoffSizeLeft(int splitSize) {

		return getCutoffSizeLeft(splitSize, 2);
	}

	/**
	 * バケットの未使用サイズを取得する。
	 */
	public int unused() {
		// Example: a 64-byte page with 2 entries and the lowest record at 50 gives 50 - (6 + 8) =
		// 36. A new entry needs its key and data plus ENTRY_SIZE out of this.
		int free = (this.entries == 0 ? dataEnd() : getEntryOffset(this.entries - 1))  -
				   (POS_ENTRY_START + this.entries * ENTRY_SIZE);

		assert (free >= 0) : free;

		return free;
	}

	/**
	 * 全エントリのデータサイズの合計を取得する。
	 *
	 * @return
	 */
	public final int utilised() {
		int utilised = 0;

		for (int i = 0; i < this.entries; i++) {
			utilised += getEntrySize(i);
		}

		return utilised;
	}

	/**
	 * 全エントリのキーサイズの合計を取得する。
	 *
	 * @return
	 */
	public final int string() {
		int string = 0;

		for (int i = 0; i < this.entries; i++) {
			string += getKeySize(i);
		}

		return string;
	}

	/**
	 * オーバーヘッドサイズを取得する。
	 *
	 * @return
	 */
	public final int overhead() {
		// Reads the header count, which reflects the last write or read rather than later
		// in-memory changes.
		int entries = getNumEntry();

		return POS_ENTRY_START + (entries * ENTRY_SIZE);
	}

	public int getEntries() {
		return this.entries;
	}

	/**
	 * 全エントリのキーを出力する。
	 *
	 */
	public void printEntryList() {
		ByteVector readKey = new ByteVector();
		ByteVector readData = new ByteVector();

		if (getLeaf()) {
			for (int i = 0; i < this.entries; i++) {
				readEntry(i, readKey, readData);
				System.out.println(new String(VectorUtil.byteToChar(readKey.vector, readKey.start, readKey.length)));
			}
		}
		else {
			for (int i = 0; i < this.entries; i++) {
				readEntry(i, readKey, readData);
				System.out.println(new String(VectorUtil.byteToChar(readKey.vector, readKey.start, readKey.length)));
			}
		}
	}

	/**
	 * 全エントリのDF値をマップに追加する。
	 *
	 */
	public void addDfEntryList(CharToIntMap dfMap) {
		ByteVector readKey = new ByteVector();
		ByteVector readData = new ByteVector();

		if (getLeaf()) {
			for (int i = 0; i < this.entries; i++) {
				readEntry(i, readKey, readData);
				char[] key = VectorUtil.byteToChar(readKey.vector, readKey.start, readKey.length);
				// Leaf data is expected to start with a variable-byte int; non-leaf buckets add
				// nothing.
				int value = VectorUtil.readVbInt(readData.vector, readData.start);
				dfMap.add(key, 0, key.length, value);
			}
		}
		else {
			//まだ未定
		}
	}

	/**
	 * 全エントリを出力する。
	 *
	 * @param writer
	 */
	public void writeEntryList(BufferedWriter writer) throws IOException {
		ByteVector readKey = new ByteVector();
		ByteVector readData = new ByteVector();

		if (getLeaf()) {
			for (int i = 0; i < this.entries; i++) {
				readEntry(i, readKey, readData);
				writer.write(new String(VectorUtil.byteToChar(readKey.vector, readKey.start, readKey.length)) + '\t'
						+ VectorUtil.readVbInt(readData.vector, readData.start) + "\n");
			}
		}
		else {
			//まだ未定
		}
	}

	/**
	 * 変更フラグを返す。
	 */
	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * 変更フラグを設定する。
	 *
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public ByteVector getFirstKey() {
		// Returns null for an empty bucket, whatever was stored.
		return entries == 0 ? null : this.firstKey;
	}

	public void setFirstKey(ByteVector firstKey) {
		this.firstKey = firstKey;
	}

	/**
	 * ブロックNo.を返す。
	 */
	public int getPagenum() {
		return this.pagenum;
	}

	/**
	 * ブロックNo.を設定する。
	 *
	 * @param pagenum
	 */
	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}

	public int size() {
		return this.vector.length;
	}

	public boolean checkSortOrder() {
		ByteVector prev = new ByteVector(this.vector, getKeyOffset(0), getKeySize(0));
	    ByteVector curr = new ByteVector();

	    for (int i = 1; i < this.entries; i++) {
	    	curr.init(this.vector, getKeyOffset(i), getKeySize(i));
	    	if (prev.compareTo(curr) > 0) {
	    		return false;
	    	}
	    	// 前キーと現キーのバッファを入れ替える
	    	ByteVector tmp = prev;
	    	// Swapping reuses the two ByteVector objects instead of allocating one per entry.
	    	prev = curr;
	    	curr = tmp;
	    }

	    return true;
	}
}
