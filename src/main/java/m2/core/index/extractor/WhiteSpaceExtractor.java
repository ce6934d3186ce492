/*
 * Splits a character range into whitespace-delimited terms without copying it. setInput records
 * the array and the window from start to start+length, and each call to next skips separators and
 * points the result at the following run. Only space, newline, tab, carriage return and NUL count
 * as separators, and no remnants or additional results are ever produced.
 */
package m2.core.index.extractor;

import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

public class WhiteSpaceExtractor implements TermExtractor{
  private char[] symbol;
  private int symbolEnd, nowPos;

  
  public void setInput(char[] symbol, int start, int length) throws NxException {
    setInput(symbol,start, length, false);
  }

  
  public void setInput(char[] symbol) throws NxException {
    setInput(symbol, false);
  }

  
  public void setInput(char[] symbol, boolean mergeAdditional) {
    this.setInput(symbol, 0, symbol.length,mergeAdditional);
    
  }

  public void setInput(char[] symbol, int start, int length, boolean mergeAdditional) {
    this.symbol = symbol;
    this.nowPos = start;
    // Exclusive end of the scan window; nowPos only moves toward it.
    this.symbolEnd = start+length;
  }


  private boolean isWhite(char c){
    // Every listed character is at or below a space, so the first test only filters early. Other
    // control characters, such as form feed, stay part of a term.
    if(((c<=' ') && (c==' ' || c=='\n' || c=='\t' || c=='\r' || c==0))){
      return true;
    }
    return false;
  }

  
  /**
   * Example: for "  ab c", the first call skips two spaces and returns ab (start 2, length 2), the
   * second returns c, and a third returns false.
   */
  public boolean next(CharVector result) {
    int start;
    while(true){
      if (this.nowPos<this.symbolEnd) {
        if(!this.isWhite(this.symbol[this.nowPos]))
          break;
        
        ++this.nowPos;
      } else {
        
        return false;
      }
    }
    
    start=this.nowPos;
    ++this.nowPos;
    while(true) {
      if(this.nowPos<this.symbolEnd){
        if(!this.isWhite(this.symbol[this.nowPos]))
          ++this.nowPos;
        else break;
      }else {
        
        break;
      }
    }
    
    // The result points into the caller's array rather than a copy, so changing that array changes
    // the terms already returned.
    result.init(this.symbol, start,this.nowPos - start);
    
    
    return true;
  }

  
  public boolean nextRemnant(CharVector result) {
    return false;
  }

  
  public void close() {
    
  }

  
  public boolean nextAdditional(AdditionalResult result) throws NxException {
    return false;
  }

  
  public boolean useAdditional() {
    return false;
  }
}
