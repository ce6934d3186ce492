/*
 * Turns a character buffer into index terms using an RLP linguistic-analysis context. A static
 * block builds and initializes one shared RLP environment from definition files under the
 * resources/rlp home, and each instance opens its own context from that environment. setInput runs
 * the context over the text, keeps the token, POS and stem lists, and for Dutch or German also a
 * flat list of compound parts, then resets three separate cursors. next hands out stems, skipping
 * punctuation-like POS tags, and then compound parts; nextRemnant separately walks the original
 * tokens whose stem differs. setInput has to be called before next or nextRemnant, and close
 * releases the context.
 */
package m2.core.index.extractor.BL1;

import aiur.forge.util.M2SEnv;
import aiur.forge.util.vector.CharVector;
import aiur.nexus.common.NxException;

import com.basistech.rlp.ContextParameters;
import com.basistech.rlp.EnvironmentParameters;
import com.basistech.rlp.RLPContext;
import com.basistech.rlp.RLPEnvironment;
import com.basistech.rlp.RLPException;
import com.basistech.rlp.RLPResultAccess;
import com.basistech.util.LanguageCode;
import com.basistech.util.Pathnames;

import java.io.File;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import m2.core.index.extractor.AdditionalResult;
import m2.core.index.extractor.TermExtractor;

public class BL1Extractor implements TermExtractor{
   
  /**
   * Static fields initialize in declaration order, so this must stay above environmentPath and
   * contextPath, which are concatenated from it when the class loads.
   */
  private final static String BL1_HOME=M2SEnv.getHome()+"/resources/rlp";
  /**
   * When useSymbolMap is true, every term returned by next and nextRemnant is upper-cased; when
   * false, it is returned exactly as the analyzer produced it.
   */
  private boolean                 useStemming=true,useSymbolMap=true;
  /**
   * POS tags, compared case-insensitively by isDelPos, whose tokens are never emitted as terms or
   * remnants.
   */
  private static String [] delPos ={"CM","SENT","PUNCT","QUOTE"};
  /**
   * Shared by all instances; it is built once in the static block, and each constructor asks it
   * for a separate context.
   */
  private static RLPEnvironment rlpEnv;
  private static EnvironmentParameters envParams;
  private static String environmentPath=BL1_HOME+"/rlp/etc/rlp-global.xml";
  private static String contextPath=BL1_HOME+"/rlp/etc/rlp-context-no-op.xml";
  private  ContextParameters contextParam;
  private  LanguageCode language=null;
  private  RLPContext rlpContext;
  private	String lang =null;

  //	RLP Context Access Class
  private RLPResultAccess resultAccess;
	
  //	Result List
  private List tokenList, stemList,posList;

  /**
   * remain counts the stems still to hand out and termCNT indexes the next one; setInput resets
   * both, and next advances them together.
   */
  private int remain,termCNT;
  //	COMPOUND  
  private Map compoundMap;
  /**
   * Holds the parts from every entry of compoundMap, flattened in the map's iteration order; it
   * stays null for an instance whose language is neither nl nor de.
   */
  private List<String> compoundList;
  private int compoundRemain,compoundtermCNT;
  
  // Remnant
  private int remnantRemain, remnanttermCNT;		
  
	
  
   static{
     

    // Sets the library's root directory to BL1_HOME before any environment is built from the
    // definition files.
    Pathnames.setBTRootDirectory(BL1_HOME);

    envParams = new EnvironmentParameters();
    envParams.setEnvironmentDefinition(new File(environmentPath));

    rlpEnv = new RLPEnvironment(envParams);

    // An initialization failure is only printed; the class still loads and examineLicenses still
    // runs.
    try {
      rlpEnv.initialize();
    } catch (RLPException e) {
      
      e.printStackTrace();
    }
               
    // Prints the licensed languages and features once per class load; if that check throws, the
    // whole process exits.
    examineLicenses(rlpEnv);

     
     
   }
  
  /**
   * languageCode is used in two forms: it is resolved to a LanguageCode for processing and kept as
   * a string for the nl/de compound check in setInput. If the context cannot be created, the error
   * is printed and rlpContext stays null.
   */
  public BL1Extractor(String languageCode,boolean stemming, boolean useSymbolMap) {
    this.useStemming =stemming;
    this.language= LanguageCode.lookupByISO639(languageCode);
    this.lang=languageCode;
    this.useSymbolMap =useSymbolMap;
     contextParam = new ContextParameters();
         
    try {
      contextParam.setContextDefinition(new File(contextPath));
      rlpContext = rlpEnv.getContext(contextParam);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  
  /**
   * Releases only this instance's context; the shared environment stays open for other instances.
   */
  public void close() {
    this.rlpContext.close();
  }

  
  /**
   * Emits terms in two phases from the lists filled by setInput: first every remaining stem in
   * token order, then the compound parts. Example: for stems [A, ",", B] with POS [N, CM, N] and
   * one compound part C, successive calls yield A, B, C, then false.
   */
  public boolean next(CharVector resultCharVector) throws NxException {
    if(remain>0){
      // A skipped token is consumed and the call recurses, so a run of punctuation is passed over
      // within a single call.
      if(isDelPos(termCNT)){ //skip punctuation tokens
        ++termCNT;
         --remain;
        return(this.next(resultCharVector));
      }else if(!useSymbolMap)
      resultCharVector.init(((String)stemList.get(termCNT)).toCharArray(), 0, ((String)stemList.get(termCNT)).length());
      else  
        resultCharVector.init(((String)stemList.get(termCNT)).toUpperCase().toCharArray(), 0, ((String)stemList.get(termCNT)).toUpperCase().length());

      ++termCNT;
      --remain;             
      return(true); 
    }
    
    // Compound parts are reached only after every stem has been used up, because the stem branch
    // returns first.
    if(compoundRemain >0 ){
        if(!useSymbolMap){
        resultCharVector.init(compoundList.get(compoundtermCNT).toCharArray(),0,compoundList.get(compoundtermCNT).length());
        }else{
        resultCharVector.init(compoundList.get(compoundtermCNT).toUpperCase().toCharArray(),0,compoundList.get(compoundtermCNT).toUpperCase().length());
        
        }
       ++compoundtermCNT;
       --compoundRemain;  
       return(true);
    }    
    
    return(false);
  }
  
 /**
  * Reads the POS tag at the same index used for the stem and token lists, so it relies on posList
  * being aligned with them.
  */
 private boolean isDelPos(int posCNT){
   for(int i=0;i<delPos.length;++i){
     if(((String)posList.get(posCNT)).equalsIgnoreCase(delPos[i])) return(true);
   }
   
   return(false);
 }

  
  /**
   * No additional results are produced, in line with useAdditional returning false.
   */
  public boolean nextAdditional(AdditionalResult result) throws NxException {
    return false;
  }

  
  /**
   * Yields the surface tokens whose stem differs from the token itself, so a caller gets the
   * original form alongside the stem from next. Example: tokens [runs, dog] with stems [run, dog]
   * yield only runs. It keeps its own cursor, so calls can be interleaved with next.
   */
  public boolean nextRemnant(CharVector resultCharVector) throws NxException {
    if(remnantRemain>0){
      // The comparison is exact and case-sensitive on the unmodified strings, made before any
      // upper-casing for useSymbolMap.
      if(!isDelPos(remnanttermCNT) && !(((String)stemList.get(remnanttermCNT)).equals(((String)tokenList.get(remnanttermCNT))))) 
      	{if(!useSymbolMap)      	 resultCharVector.init(((String)tokenList.get(remnanttermCNT)).toCharArray(),0,((String)tokenList.get(remnanttermCNT)).length());
      	else   	resultCharVector.init(((String)tokenList.get(remnanttermCNT)).toUpperCase().toCharArray(),0,((String)tokenList.get(remnanttermCNT)).toUpperCase().length());
        ++remnanttermCNT;
        --remnantRemain;             
        return(true); 
      }else{
        ++remnanttermCNT;
        --remnantRemain;
        return(this.nextRemnant(resultCharVector));     
      }
    }
    return(false);      
  }

  
  /**
   * Both shorter overloads delegate with mergeAdditional false, and the implementations do not
   * read that flag.
   */
  public void setInput(char[] symbol) throws NxException {
    this.setInput(symbol,false);
  }

  
  public void setInput(char[] symbol, int start, int length) throws NxException {
    this.setInput(symbol, start, length,false);
    
  }

  
  /**
   * Processes the entire array, then stores the analysis results and resets all cursors.
   */
  public void setInput(char[] symbol, boolean mergeAdditional) throws NxException {
    try {
     
      this.rlpContext.process(symbol,0,symbol.length,this.language);
    } catch (RLPException e) {
      
      e.printStackTrace();
      // A failed input yields no terms, rather than the results left from the previous input.
      this.remain=0; this.compoundRemain=0; this.remnantRemain=0;
      return;
    }

    try {
      // The result access is rebuilt for each input because it reads whatever the last process
      // call produced.
      resultAccess = new RLPResultAccess(rlpContext);
      
      //	Get Tokens
	tokenList = resultAccess.getListResult(0);
		
	//	Get POS 
	posList = resultAccess.getListResult(1);		
      
	//	Get Stem
	stemList = resultAccess.getListResult(8);		
		
		
	//	Compound Dividing
	if(lang.equalsIgnoreCase("nl") || lang.equalsIgnoreCase("de")){	
          // Cleared first so that parts from the previous input cannot carry over when this input
          // has no map result.
          compoundList = null;
          compoundMap = resultAccess.getMapResult(10);
                        
          if(compoundMap!=null){ 
            compoundList = new ArrayList<String>();
	//			for Map Iteration		
            Iterator iter = compoundMap.keySet().iterator();
            while(iter.hasNext()){
              // Each map value is an array of parts for one key; only the parts are kept, so they
              // lose their link to the key they came from.
              Integer key = (Integer)iter.next();
              String[] value = (String[])compoundMap.get(key);
                                        
              for(int i=0;i<value.length;i++){
                compoundList.add(value[i]);
              }			
            }
          }
        }                
                                
      } catch (RLPException e) {
    	  
          // If reading the results fails, each list keeps whatever it held before the failed read,
          // and the counters below are still set from those lists.
          e.printStackTrace();
     
     }
    
     

    if(stemList != null){
         // Here the stem phase of next is sized by the stem list.
         this.remain=stemList.size();
     }else{ 
         this.remain=0;
         
     }                
     if(compoundList !=null){
         this.compoundRemain=compoundList.size();
         
     }else{
         this.compoundRemain=0;
         
     }
     if(tokenList !=null){
         this.remnantRemain=tokenList.size();
         
     }else{
         this.remnantRemain=0;
         
     }    
     // All three cursors restart at zero for every new input.
     this.termCNT=0;this.compoundtermCNT=0; this.remnanttermCNT=0;
    
    
     
  }

  
  public void setInput(char[] symbol, int start, int length, boolean mergeAdditional) throws NxException {
   
    // Copies the requested range into a fresh array so that the context sees offsets starting at
    // zero.
    final char[] input = new char[length];
    System.arraycopy(symbol, start, input, 0, length);
   
    
    
    try {
     
      this.rlpContext.process(input,0,length,this.language);
    } catch (RLPException e) {
      
      e.printStackTrace();
      // A failed input yields no terms, rather than the results left from the previous input.
      this.remain=0; this.compoundRemain=0; this.remnantRemain=0;
      return;
    }

    try {
      resultAccess = new RLPResultAccess(rlpContext);
      
      //	Get Tokens
	tokenList = resultAccess.getListResult(0);
		
	//	Get POS 
	posList = resultAccess.getListResult(1);		
      
	//	Get Stem
	stemList = resultAccess.getListResult(8);		
		
		
	//	Compound Dividing
	if(lang.equalsIgnoreCase("nl") || lang.equalsIgnoreCase("de")){	
          compoundList = null;
          compoundMap = resultAccess.getMapResult(10);
                        
          if(compoundMap!=null){ 
            compoundList = new ArrayList<String>();
	//			for Map Iteration		
            Iterator iter = compoundMap.keySet().iterator();
            while(iter.hasNext()){
              Integer key = (Integer)iter.next();
              String[] value = (String[])compoundMap.get(key);
                                        
              for(int i=0;i<value.length;i++){
                compoundList.add(value[i]);
              }			
            }
          }
        }                
                                
      } catch (RLPException e) {
    	  
          e.printStackTrace();
     
     }
    
     

    // This overload sizes the stem phase by the token list, and next then uses that count to index
    // stemList.
    if(tokenList != null){
         this.remain=tokenList.size();
     }else{ 
         this.remain=0;
         
     }                
     if(compoundList !=null){
         this.compoundRemain=compoundList.size();
         
     }else{
         this.compoundRemain=0;
         
     }
     if(tokenList !=null){
         this.remnantRemain=tokenList.size();
         
     }else{
         this.remnantRemain=0;
         
     }    
     this.termCNT=0;this.compoundtermCNT=0; this.remnanttermCNT=0;
    
    
    
  }

  
  public boolean useAdditional() {
    return false;
  }
  
  /**
   * Logs which languages and named features the environment is licensed for, passing the numeric
   * second arguments exactly as given. Any exception during the check prints its stack trace and
   * ends the JVM with status 1.
   */
  static void examineLicenses(RLPEnvironment rlpEnv) {

	      System.out.println("Checking for valid licenses...");

	      try {
	         if (rlpEnv.hasLicenses()) {

	          // Walks every LanguageCode constant, so the output grows with the library's language
	          // list.
	          LanguageCode[] codes = LanguageCode.values();
          
	          for (LanguageCode lang : codes) {
                 
	        	  if (rlpEnv.hasLicenseForLanguage(lang, 539)) {
         
	               System.out.println("    " + lang.languageName() + " BL.");
	        	  }
               
	              if (rlpEnv.hasLicenseForLanguage(lang, 4)) {
	                  System.out.println("    " + lang.languageName() + " NE.");
                
	               }
	          }
	          
	          if (rlpEnv.hasLicenseForNamedFeature("ANTF", 1)) {
        	      System.out.println("    Arabic Name Translation Framework");
	             }

	          if (rlpEnv.hasLicenseForNamedFeature("ASKT", 1)) {
	                System.out.println("    Arabic Search Keyword Translator");
	          }

	          if (rlpEnv.hasLicenseForNamedFeature("GNM", 1)) {
	                  System.out.println("    Global Name Matcher");
	          }

	           if (rlpEnv.hasLicenseForNamedFeature("HTMLStripper", 1)) {
	                  System.out.println("    HTML Stripper");
	            }

	           if (rlpEnv.hasLicenseForNamedFeature("MLI", 224)) {
	                  System.out.println("    Rosette Language Boundary Locater");
	            }

	          if (rlpEnv.hasLicenseForNamedFeature("NameMatching", 1)) {
	                 System.out.println("    Name Matching");
	             }

	          if (rlpEnv.hasLicenseForNamedFeature("RAA", 1)) {
	                 System.out.println("    Rosette Arabic Term Analyzer");
	         }

	         if (rlpEnv.hasLicenseForNamedFeature("RDIF", 1)) {
	                  System.out.println("    Rosette Document Ingestion Framework");
	         }

	         if (rlpEnv.hasLicenseForNamedFeature("RLI", 1)) {
	            System.out.println("    Rosette Language Identifier");
	          }

	         if (rlpEnv.hasLicenseForNamedFeature("RNC", 1)) {
	                   System.out.println("    Rosette Name Cleaner");
	         }

	         if (rlpEnv.hasLicenseForNamedFeature("RNT", 1)) {
	                   System.out.println("    Rosette Name Translator");
	         }

	         if (rlpEnv.hasLicenseForNamedFeature("XA", 1)) {
	            System.out.println("    Translation Assistant");
	          }

	        System.out.println("License check finished.");

	         } else {
	            
	             System.out.println("No licenses found.");
	         }
	      } catch (Exception exc) {
	          exc.printStackTrace();
	          System.exit(1);
	      }
	    }

	   /**
	    * Formats a library log message as its level label followed by the message text.
	    */
	   class LogCallback implements RLPEnvironment.LogCallback {
	      /**
	       * Prints a diagnostic message to stderr, prefixed by its channel type.
	       * @param channel indicates the type of message.
	       * @param message is the message returned by the callback.
	       */
	      public void message(int channel, String message) {
	         //	Formats a set of objects to insert into strings.
	          MessageFormat form = new MessageFormat("{0} {1}");
	         //	Constructs a ChoiceFormat with the given formats and limits.
	          ChoiceFormat f = new ChoiceFormat("0#WARN:|1#ERROR:|2#INFO:");
	          // ChoiceFormat maps channel 0 to WARN:, 1 to ERROR: and 2 or above to INFO:; a
	          // negative channel also gets WARN:, because values below the first limit use the
	          // first format. print adds no newline.
	          form.setFormatByArgumentIndex(0, f);
	          System.err.print(form.format(new Object[] {new Integer(channel), message}));
	      }
	  }

  
	  
  
}
