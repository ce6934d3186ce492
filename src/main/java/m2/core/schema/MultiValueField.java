/*
 * Packs several fixed-size values of one base field into a single byte record made of a two-byte
 * count and then one slot of the base field's size per value. Input text is trimmed and split on
 * the value separator, and the base field converts each piece. The reading methods take the count
 * and decode that many slots, either joining them with the separator or returning them separately.
 */
package m2.core.schema;

import aiur.forge.util.ArrayUtil;
import aiur.forge.util.CharUtil;
import aiur.forge.util.VectorUtil;
import aiur.nexus.common.NxException;

public class MultiValueField extends FieldSetting {
	private static final long serialVersionUID = 3905523787239010357L;
	
	/**
	 * limit for the number of sub entries in a multiple value field
	 */
	private static final int MULTI_VALUE_LIMIT = 65535;
	
	/**
	 * base field
	 */
	private final FieldSetting baseField;
	
	/**
	 * Full record length is a two-byte count plus nValue slots, so a 4-byte base with nValue 3
	 * gives 3*4+2 = 14.
	 */
	private final int size;
	
	private final int singleSize;

	/**
	 * Requires a fixed-size base so that every slot has the same width; the 65535 cap keeps the
	 * count within two bytes, while an nValue below 1 is not rejected here.
	 */
	public MultiValueField(String name, int nValue,FieldSetting baseField) throws NxException{
		super(name);
		
		if(!baseField.fixed()){
			throw new NxException("MultiValueField", "[ERROR] initialize MultiValueField", "Variable length field cannot be a multiple-value field : " + name);
		}
		
		if(nValue > MULTI_VALUE_LIMIT){
			throw new NxException("MultiValueField", "[ERROR] initialize MultiValueField", "Multiple-value field cannot contain more than " + MULTI_VALUE_LIMIT + " sub values : " + name);
		}
		this.nValue = nValue;
		this.baseField=baseField;
		this.singleSize = baseField.size();
		this.size = singleSize*nValue + 2; //length of 2 bytes for the number of values			
	}
	

	/**
	 * Returns a zeroed record at full length with a count of 0, unlike toByte, which returns only
	 * the bytes written.
	 */
	@Override
	public byte[] asDefault() throws FieldConvertException {
		byte[] result = new byte[size];
		
		VectorUtil.writeShortInt(result, 0, 0);
		return result;
	}
	
	/**
	 * Copies out each stored slot but leaves out slots that ArrayUtil.isEmpty reports as empty, so
	 * the result may be shorter than the count.
	 */
	public byte[][] getMultiBytes(byte[] in, int offset, int len){
		int pos = offset;
		int fieldSize = VectorUtil.readShortInt(in, pos);
		pos += 2;
		byte[][] result = new byte[fieldSize][];
		
		int resultpos = 0;
		for(int i=0; i< fieldSize; i++){
				if(!ArrayUtil.isEmpty(in, pos, singleSize)){
				result[resultpos]= new byte[singleSize];
				System.arraycopy(in, pos, result[resultpos], 0, singleSize);
				resultpos++;
			}
			pos +=singleSize;
		}
		if(resultpos < fieldSize){
			byte[][] trimmedResult = new byte[resultpos][];
			System.arraycopy(result, 0, trimmedResult, 0, resultpos);
			return trimmedResult;
		}
		return result;
	}
	
	/**
	 * Trims spaces, then has the base field convert each piece that ends at a separator plus any
	 * unterminated last piece, stopping after nValue values. With ',' as separator and a 4-byte
	 * base, "1,2" gives a count of 2 and 2+8 = 10 bytes, and an empty input gives only the two
	 * count bytes.
	 */
	@Override
	public byte[] toByte(char[] in, int offset, int len) throws FieldConvertException {
		// trim the space char from both back and front
		for (; len > 0 && CharUtil.isSpace(in[offset]); offset++, len--);
		for (int backOffset = offset + len - 1; len > 0
				&& CharUtil.isSpace(in[backOffset]); backOffset--, len--);
		int limit = offset + len;
		
		byte[] result = new byte[size];
		
		int start =offset;
		int writePosition =2;
		int n=0;
		
		for(; offset< limit; offset++){
			if(in[offset] == valueSeperator){
				byte[] singleValue = baseField.toByte(in, start, offset - start);  
				assert singleValue.length == baseField.size();
				
				System.arraycopy(singleValue, 0, result, writePosition, singleSize);
				writePosition += singleSize;
				start = offset+1;
				n++;
				// Values past nValue are dropped without an error.
				if(n >= nValue){ // with value delim case, there is no mandating error for exceeding field size.
					break;
				}
			}
		}
		
		// Skipped when the input ends with a separator, because start then equals offset and no
		// piece is left.
		if(n < nValue && start != offset){ //possiblity of deliminator missing at last field of multi-field
			byte[] singleValue = baseField.toByte(in, start, offset - start);  
			assert singleValue.length == baseField.size();
			for(int i = 0; i< singleSize;i++){
				result[writePosition++] = singleValue[i];
			}
			n++;
		}
		
		// The count is written last, once n is known.
		VectorUtil.writeShortInt(result, 0, n);
		
		byte[] rs = new byte[writePosition];
		System.arraycopy(result, 0, rs, 0, writePosition);
		return rs;
	}
	
	
	/**
	 * Convert the trimmed input to two bytes per char for partial indexing
	 * @param in
	 * @param offset
	 * @param len
	 * @return
	 * @throws FieldConvertException if the input is longer than the precision
	 */
	public byte[] toPartialByte(char[] in, int offset, int len) throws FieldConvertException{
		for (; len > 0 && CharUtil.isSpace(in[offset]); offset++, len--);
		for (int backOffset = offset + len - 1; len > 0
				&& CharUtil.isSpace(in[backOffset]); backOffset--, len--);
		byte[] b = new byte[len * 2];
	
		// Rejects input longer than precision chars after trimming; each remaining char becomes
		// its high byte then its low byte, so 'A' gives 0x00 0x41.
		if (len > precision){
			throw new FieldConvertException("MultiValueField","[ERROR] get partial bytes", "Input value exceed precision : "+name+", precision = " + len, 72);
		}
		
		int limit = offset + len;
		int pos = 0;	
		for (int i = offset; i < limit; i++) {
			b[pos++] = (byte) ((in[i] & 0xff00) >>> 8);
			b[pos++] = (byte) (in[i] & 0xff);
		}
		
		return b;
	}
	
	
	/**
	 * Decodes count slots and joins them with the separator; a count of 0 gives an empty string.
	 */
	public String fromByteToString(byte[] in, int offset, int length) {
		int n = VectorUtil.readShortInt(in, offset);
		if(n == 0){
			return "";
		}
		offset+=2;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(baseField.fromByteToChar(in, offset, singleSize));
		for(int i=1;i< n;i++){
			offset +=singleSize;
			buffer.append(valueSeperator);
			
			buffer.append(baseField.fromByteToChar(in, offset, singleSize));
		}
		
		return buffer.toString();
	}
	@Override
	public char[] fromByteToChar(byte[] in, int offset, int length) {
		return fromByteToString(in, offset, length).toCharArray();
	}
	
	/**
	 * Walks the slots as fromByteToString does but keeps each decoded value separate, and unlike
	 * getMultiBytes it does not skip empty slots.
	 */
	public char[][] fromByteToMultiChar(byte[] in, int offset, int length) {
		int n = VectorUtil.readShortInt(in, offset);
		if(n == 0){
			return new char[0][];
		}
		
		offset+=2;
		
		char[][] result = new char[n][];
		for(int i=0;i< n;i++){		
			result[i] = baseField.fromByteToChar(in, offset, singleSize);
			offset +=singleSize;
		}
		
		return result;
	}

	@Override
	public int size() {
		return size;
	}

	/**
	 * Always false, so setMutable(true) throws for this field and it can never serve as another
	 * MultiValueField's base.
	 */
	@Override
	public boolean fixed() {
		return false;
	}

	public boolean charCoded() {
		return baseField.charCoded();
	}

	public boolean prefixComparable() {
		return baseField.prefixComparable();
	}
	
	public FieldSetting getBaseField(){
		return baseField;
	}

	/**
	 * Splits the input as toByte does and asks the base field about each piece, returning false at
	 * the first piece that fails; pieces past nValue are not checked.
	 */
	@Override
	public boolean isByteConvertable(char[] in, int offset, int len){
		for (; len > 0 && CharUtil.isSpace(in[offset]); offset++, len--);
		for (int backOffset = offset + len - 1; len > 0
				&& CharUtil.isSpace(in[backOffset]); backOffset--, len--);
		int limit = offset + len;
		
		int start =offset;
		int n=0;
		
		for(; offset< limit; offset++){
			if(in[offset] == valueSeperator){
				if(baseField.isByteConvertable(in, start, offset - start)){
					start = offset+1; // convertable
					n++;
					if(n >= nValue){ // with value delim case, there is no mandating error for exceeding field size.
						break;
					}
				} else {
					return false;
				}
			}
		}
		
		if(n < nValue && start != offset){ //possiblity of deliminator missing at last field of multi-field
			if(baseField.isByteConvertable(in, start, offset - start)){
				n++;
			} else {
				return false;
			}
		}
		
		return true;
	}
}
