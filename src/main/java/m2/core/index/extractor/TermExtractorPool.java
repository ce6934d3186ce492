/*
 * Keeps reusable TermExtractor instances in per-configuration pools, so callers can borrow an
 * extractor and hand it back instead of building one for each use. Each pool fixes an extractor
 * type, an option string and a symbol-map flag, and passes all three to TermExtractorFactory when
 * it has to create a new extractor. Shared static pools exist for the built-in configurations.
 * getPool turns a caller's extractor name and option into the matching shared pool through
 * poolMap. Callers pair each acquireExtractor with a releaseExtractor on the same pool, and the
 * pool keeps returned extractors on a lock-guarded stack that grows as they come back.
 */
package m2.core.index.extractor;

import aiur.nexus.common.NxException;

import java.util.HashMap;
import java.util.Map;

/**
 * The static instances below are shared by every caller that resolves the same configuration, so
 * one pool can be used from several threads; its instance methods are synchronized for that
 * reason.
 */
public class TermExtractorPool {

    /**
     * STEM, ENG and MODEL serve as option strings in getPool and as the second constructor
     * argument of the static pools, while most other constants name extractor types or poolMap
     * keys.
     */
    public static final String STEM                 = "STEM";
    public static final String ENG                  = "ENG";
    public static final String MODEL                = "MODEL";
    public static final String FIELD                = "FIELD";
    public static final String WHITE_SPACE          = "WHITE_SPACE";
    public static final String BIGRAM               = "BIGRAM";
    /**
     * Combined names such as BIGRAM_ENG are only poolMap keys; the pool stored under that key
     * keeps type and option apart, with type BIGRAM and option ENG.
     */
    public static final String BIGRAM_ENG           = "BIGRAM_ENG";
    public static final String BIGRAM_STEM          = "BIGRAM_STEM";
    public static final String TRIGRAM              = "TRIGRAM";
    public static final String QUADGRAM             = "QUADGRAM";
    public static final String KOREAN               = "KOREAN";
    public static final String KOREAN_STEM          = "KOREAN_STEM";
    public static final String KOREAN_MODEL         = "KOREAN_MODEL";
    public static final String KOREAN_EXTEND        = "KOREAN_EXTEND";
    public static final String KOREAN_EXTEND_STEM   = "KOREAN_EXTEND_STEM";
    public static final String KOREAN_EXTEND_MODEL  = "KOREAN_EXTEND_MODEL";
    public static final String KOREAN_NOUN          = "KOREAN_NOUN";
    public static final String KOREAN_NOUN_STEM     = "KOREAN_NOUN_STEM";
    public static final String KOREAN_NOUN_MODEL    = "KOREAN_NOUN_MODEL";
    public static final String ENGLISH              = "ENGLISH";
    public static final String ENGLISH_STEM         = "ENGLISH_STEM";
    public static final String JAPANESE             = "JAPANESE";
    public static final String JAPANESE_EXTEND      = "JAPANESE_EXTEND";
    public static final String CHINESE              = "CHINESE";
    /**
     * getPool accepts 2GRAM, 3GRAM and 4GRAM as aliases for BIGRAM, TRIGRAM and QUADGRAM; they
     * have no pools of their own.
     */
    public static final String N2GRAM               = "2GRAM";
    public static final String N3GRAM               = "3GRAM";
    public static final String N4GRAM               = "4GRAM";
    /**
     * PHRASE resolves to KOREAN_PHRASE_POOL, while EPHRASE is routed to the English pools.
     */
    public static final String PHRASE               = "PHRASE";
    public static final String EPHRASE              = "EPHRASE";
    /**
     * Stands for "no option": getPool replaces a null option with it, so a null option and an
     * empty option select the same pool.
     */
    public static final String EMPTYSTRING          = "";

    /**
     * getPool matches this as a case-sensitive prefix and then looks the extractor up in poolMap
     * by its exact spelling.
     */
    public static final String BL1                  = "BL1";

    /**
     * Each language group has four names, but only the plain and _STEM names are poolMap keys, so
     * the symbol variants are reached through their static fields rather than through getPool.
     */
    public static final String BL1_cs               = "BL1_cs";
    public static final String BL1_cs_STEM          = "BL1_cs_STEM";
    public static final String BL1_cs_SYMBOL        = "BL1_cs_SYMBOL";
    public static final String BL1_cs_STEM_SYMBOL   = "BL1_cs_STEM_SYMBOL";

    public static final String BL1_nl               = "BL1_nl";
    public static final String BL1_nl_STEM          = "BL1_nl_STEM";
    public static final String BL1_nl_SYMBOL        = "BL1_nl_SYMBOL";
    public static final String BL1_nl_STEM_SYMBOL   = "BL1_nl_STEM_SYMBOL";

    public static final String BL1_fr               = "BL1_fr";
    public static final String BL1_fr_STEM          = "BL1_fr_STEM";
    public static final String BL1_fr_SYMBOL        = "BL1_fr_SYMBOL";
    public static final String BL1_fr_STEM_SYMBOL   = "BL1_fr_STEM_SYMBOL";

    public static final String BL1_de               = "BL1_de";
    public static final String BL1_de_STEM          = "BL1_de_STEM";
    public static final String BL1_de_SYMBOL        = "BL1_de_SYMBOL";
    public static final String BL1_de_STEM_SYMBOL   = "BL1_de_STEM_SYMBOL";

    public static final String BL1_el               = "BL1_el";
    public static final String BL1_el_STEM          = "BL1_el_STEM";
    public static final String BL1_el_SYMBOL        = "BL1_el_SYMBOL";
    public static final String BL1_el_STEM_SYMBOL   = "BL1_el_STEM_SYMBOL";

    public static final String BL1_hu               = "BL1_hu";
    public static final String BL1_hu_STEM          = "BL1_hu_STEM";
    public static final String BL1_hu_SYMBOL        = "BL1_hu_SYMBOL";
    public static final String BL1_hu_STEM_SYMBOL   = "BL1_hu_STEM_SYMBOL";

    public static final String BL1_it               = "BL1_it";
    public static final String BL1_it_STEM          = "BL1_it_STEM";
    public static final String BL1_it_SYMBOL        = "BL1_it_SYMBOL";
    public static final String BL1_it_STEM_SYMBOL   = "BL1_it_STEM_SYMBOL";

    public static final String BL1_pl               = "BL1_pl";
    public static final String BL1_pl_STEM          = "BL1_pl_STEM";
    public static final String BL1_pl_SYMBOL        = "BL1_pl_SYMBOL";
    public static final String BL1_pl_STEM_SYMBOL   = "BL1_pl_STEM_SYMBOL";

    public static final String BL1_pt               = "BL1_pt";
    public static final String BL1_pt_STEM          = "BL1_pt_STEM";
    public static final String BL1_pt_SYMBOL        = "BL1_pt_SYMBOL";
    public static final String BL1_pt_STEM_SYMBOL   = "BL1_pt_STEM_SYMBOL";

    public static final String BL1_ru               = "BL1_ru";
    public static final String BL1_ru_STEM          = "BL1_ru_STEM";
    public static final String BL1_ru_SYMBOL        = "BL1_ru_SYMBOL";
    public static final String BL1_ru_STEM_SYMBOL   = "BL1_ru_STEM_SYMBOL";

    public static final String BL1_es               = "BL1_es";
    public static final String BL1_es_STEM          = "BL1_es_STEM";
    public static final String BL1_es_SYMBOL        = "BL1_es_SYMBOL";
    public static final String BL1_es_STEM_SYMBOL   = "BL1_es_STEM_SYMBOL";

    /**
     * Makes getPool build a new, unshared pool on every call instead of reading poolMap.
     */
    public static final String USEREXTRACTOR        = "USEREXTRACTOR";

    /**
     * Static fields initialize in textual order, so every pool here already exists when the static
     * block below stores it in poolMap.
     */
    public static final TermExtractorPool FIELD_POOL                = new TermExtractorPool(FIELD);
    public static final TermExtractorPool WHITE_SPACE_POOL          = new TermExtractorPool(WHITE_SPACE);
    public static final TermExtractorPool BIGRAM_POOL               = new TermExtractorPool(BIGRAM);
    /**
     * Worked example: getPool("2gram", "eng") selects key BIGRAM_ENG, whose pool calls the factory
     * with type BIGRAM, option ENG and symbol flag false.
     */
    public static final TermExtractorPool BIGRAM_ENG_POOL           = new TermExtractorPool(BIGRAM, ENG);
    public static final TermExtractorPool BIGRAM_STEM_POOL          = new TermExtractorPool(BIGRAM, STEM);
    public static final TermExtractorPool TRIGRAM_POOL              = new TermExtractorPool(TRIGRAM);
    public static final TermExtractorPool QUADGRAM_POOL             = new TermExtractorPool(QUADGRAM);
    public static final TermExtractorPool KOREAN_POOL               = new TermExtractorPool(KOREAN);
    /**
     * Stored under the PHRASE key and created with type PHRASE; its type is not one of the KOREAN
     * names.
     */
    public static final TermExtractorPool KOREAN_PHRASE_POOL        = new TermExtractorPool(PHRASE); 
    public static final TermExtractorPool KOREAN_STEM_POOL          = new TermExtractorPool(KOREAN, STEM);
    public static final TermExtractorPool KOREAN_MODEL_POOL         = new TermExtractorPool(KOREAN, MODEL);
    public static final TermExtractorPool KOREAN_EXTEND_POOL        = new TermExtractorPool(KOREAN_EXTEND);
    public static final TermExtractorPool KOREAN_EXTEND_STEM_POOL   = new TermExtractorPool(KOREAN_EXTEND, STEM);
    public static final TermExtractorPool KOREAN_EXTEND_MODEL_POOL  = new TermExtractorPool(KOREAN_EXTEND, MODEL);
    public static final TermExtractorPool KOREAN_NOUN_POOL          = new TermExtractorPool(KOREAN_NOUN);
    public static final TermExtractorPool KOREAN_NOUN_STEM_POOL     = new TermExtractorPool(KOREAN_NOUN, STEM);
    public static final TermExtractorPool KOREAN_NOUN_MODEL_POOL    = new TermExtractorPool(KOREAN_NOUN, MODEL);
    public static final TermExtractorPool ENGLISH_POOL              = new TermExtractorPool(ENGLISH);
    public static final TermExtractorPool ENGLISH_STEM_POOL         = new TermExtractorPool(ENGLISH, STEM);
    public static final TermExtractorPool JAPANESE_POOL             = new TermExtractorPool(JAPANESE);
    public static final TermExtractorPool JAPANESE_EXTEND_POOL      = new TermExtractorPool(JAPANESE_EXTEND);
    public static final TermExtractorPool CHINESE_POOL              = new TermExtractorPool(CHINESE);


    public static final TermExtractorPool BL1_cs_POOL               = new TermExtractorPool(BL1_cs);
    public static final TermExtractorPool BL1_cs_STEM_POOL          = new TermExtractorPool(BL1_cs, STEM);
    /**
     * The boolean argument sets useSymbolMap, which is forwarded to the factory for every
     * extractor this pool creates; the three-argument form below combines it with the STEM option.
     */
    public static final TermExtractorPool BL1_cs_SYMBOL_POOL        = new TermExtractorPool(BL1_cs, true);
    public static final TermExtractorPool BL1_cs_STEM_SYMBOL__POOL  = new TermExtractorPool(BL1_cs, STEM, true);

    public static final TermExtractorPool BL1_nl_POOL               = new TermExtractorPool(BL1_nl);
    public static final TermExtractorPool BL1_nl_STEM_POOL          = new TermExtractorPool(BL1_nl, STEM);
    public static final TermExtractorPool BL1_nl_SYMBOL_POOL        = new TermExtractorPool(BL1_nl, true);
    public static final TermExtractorPool BL1_nl_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_nl, STEM, true);

    public static final TermExtractorPool BL1_fr_POOL               = new TermExtractorPool(BL1_fr);
    public static final TermExtractorPool BL1_fr_STEM_POOL          = new TermExtractorPool(BL1_fr, STEM);
    public static final TermExtractorPool BL1_fr_SYMBOL_POOL        = new TermExtractorPool(BL1_fr, true);
    public static final TermExtractorPool BL1_fr_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_fr, STEM, true);

    public static final TermExtractorPool BL1_de_POOL               = new TermExtractorPool(BL1_de);
    public static final TermExtractorPool BL1_de_STEM_POOL          = new TermExtractorPool(BL1_de, STEM);
    public static final TermExtractorPool BL1_de_SYMBOL_POOL        = new TermExtractorPool(BL1_de, true);
    public static final TermExtractorPool BL1_de_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_de, STEM, true);

    public static final TermExtractorPool BL1_el_POOL               = new TermExtractorPool(BL1_el);
    public static final TermExtractorPool BL1_el_STEM_POOL          = new TermExtractorPool(BL1_el, STEM);
    public static final TermExtractorPool BL1_el_SYMBOL_POOL        = new TermExtractorPool(BL1_el, true);
    public static final TermExtractorPool BL1_el_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_el, STEM, true);

    public static final TermExtractorPool BL1_hu_POOL               = new TermExtractorPool(BL1_hu);
    public static final TermExtractorPool BL1_hu_STEM_POOL          = new TermExtractorPool(BL1_hu, STEM);
    public static final TermExtractorPool BL1_hu_SYMBOL_POOL        = new TermExtractorPool(BL1_hu, true);
    public static final TermExtractorPool BL1_hu_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_hu, STEM, true);

    public static final TermExtractorPool BL1_it_POOL               = new TermExtractorPool(BL1_it);
    public static final TermExtractorPool BL1_it_STEM_POOL          = new TermExtractorPool(BL1_it, STEM);
    public static final TermExtractorPool BL1_it_SYMBOL_POOL        = new TermExtractorPool(BL1_it, true);
    public static final TermExtractorPool BL1_it_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_it, STEM, true);

    public static final TermExtractorPool BL1_pl_POOL               = new TermExtractorPool(BL1_pl);
    public static final TermExtractorPool BL1_pl_STEM_POOL          = new TermExtractorPool(BL1_pl, STEM);
    public static final TermExtractorPool BL1_pl_SYMBOL_POOL        = new TermExtractorPool(BL1_pl, true);
    public static final TermExtractorPool BL1_pl_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_pl, STEM, true);

    public static final TermExtractorPool BL1_pt_POOL               = new TermExtractorPool(BL1_pt);
    public static final TermExtractorPool BL1_pt_STEM_POOL          = new TermExtractorPool(BL1_pt, STEM);
    public static final TermExtractorPool BL1_pt_SYMBOL_POOL        = new TermExtractorPool(BL1_pt, true);
    public static final TermExtractorPool BL1_pt_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_pt, STEM, true);

    public static final TermExtractorPool BL1_ru_POOL               = new TermExtractorPool(BL1_ru);
    public static final TermExtractorPool BL1_ru_STEM_POOL          = new TermExtractorPool(BL1_ru, STEM);
    public static final TermExtractorPool BL1_ru_SYMBOL_POOL        = new TermExtractorPool(BL1_ru, true);
    public static final TermExtractorPool BL1_ru_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_ru, STEM, true);

    public static final TermExtractorPool BL1_es_POOL               = new TermExtractorPool(BL1_es);
    public static final TermExtractorPool BL1_es_STEM_POOL          = new TermExtractorPool(BL1_es, STEM);
    public static final TermExtractorPool BL1_es_SYMBOL_POOL        = new TermExtractorPool(BL1_es, true);
    public static final TermExtractorPool BL1_es_STEM_SYMBOL_POOL   = new TermExtractorPool(BL1_es, STEM, true);


    /**
     * Filled once during class initialization and afterwards only read by getPool; a lookup of a
     * key it lacks yields null.
     */
    public static final Map<String, TermExtractorPool> poolMap;

    /**
     * Keys are the combined configuration names that getPool tests, not the pool types; each pool
     * is registered under exactly one key.
     */
    static
    {
        poolMap = new HashMap<String, TermExtractorPool>();
        poolMap.put(FIELD,              FIELD_POOL);
        poolMap.put(WHITE_SPACE,        WHITE_SPACE_POOL);
        poolMap.put(BIGRAM,             BIGRAM_POOL);
        poolMap.put(BIGRAM_ENG,         BIGRAM_ENG_POOL);
        poolMap.put(BIGRAM_STEM,        BIGRAM_STEM_POOL);
        poolMap.put(TRIGRAM,            TRIGRAM_POOL);
        poolMap.put(QUADGRAM,           QUADGRAM_POOL);
        poolMap.put(KOREAN,             KOREAN_POOL);
        poolMap.put(PHRASE,             KOREAN_PHRASE_POOL);
        poolMap.put(KOREAN_STEM,        KOREAN_STEM_POOL);
        poolMap.put(KOREAN_MODEL,       KOREAN_MODEL_POOL);
        poolMap.put(KOREAN_EXTEND,      KOREAN_EXTEND_POOL);
        poolMap.put(KOREAN_EXTEND_STEM, KOREAN_EXTEND_STEM_POOL);
        poolMap.put(KOREAN_EXTEND_MODEL,KOREAN_EXTEND_MODEL_POOL);
        poolMap.put(KOREAN_NOUN,        KOREAN_NOUN_POOL);
        poolMap.put(KOREAN_NOUN_STEM,   KOREAN_NOUN_STEM_POOL);
        poolMap.put(KOREAN_NOUN_MODEL,  KOREAN_NOUN_MODEL_POOL);
        poolMap.put(ENGLISH,            ENGLISH_POOL);
        poolMap.put(ENGLISH_STEM,       ENGLISH_STEM_POOL);
        poolMap.put(JAPANESE,           JAPANESE_POOL);
        poolMap.put(JAPANESE_EXTEND,    JAPANESE_EXTEND_POOL);
        poolMap.put(CHINESE,            CHINESE_POOL);

        // Each language is registered under its plain name and under that name plus "_STEM", which
        // are exactly the two keys getPool can build for the BL1 prefix.
        poolMap.put(BL1_cs,             BL1_cs_POOL);
        poolMap.put(BL1_cs_STEM,        BL1_cs_STEM_POOL);

        poolMap.put(BL1_nl,             BL1_nl_POOL);
        poolMap.put(BL1_nl_STEM,        BL1_nl_STEM_POOL);

        poolMap.put(BL1_fr,             BL1_fr_POOL);
        poolMap.put(BL1_fr_STEM,        BL1_fr_STEM_POOL);

        poolMap.put(BL1_de,             BL1_de_POOL);
        poolMap.put(BL1_de_STEM,        BL1_de_STEM_POOL);

        poolMap.put(BL1_el,             BL1_el_POOL);
        poolMap.put(BL1_el_STEM,        BL1_el_STEM_POOL);

        poolMap.put(BL1_hu,             BL1_hu_POOL);
        poolMap.put(BL1_hu_STEM,        BL1_hu_STEM_POOL);

        poolMap.put(BL1_it,             BL1_it_POOL);
        poolMap.put(BL1_it_STEM,        BL1_it_STEM_POOL);

        poolMap.put(BL1_pl,             BL1_pl_POOL);
        poolMap.put(BL1_pl_STEM,        BL1_pl_STEM_POOL);

        poolMap.put(BL1_pt,             BL1_pt_POOL);
        poolMap.put(BL1_pt_STEM,        BL1_pt_STEM_POOL);

        poolMap.put(BL1_ru,             BL1_ru_POOL);
        poolMap.put(BL1_ru_STEM,        BL1_ru_STEM_POOL);

        poolMap.put(BL1_es,             BL1_es_POOL);
        poolMap.put(BL1_es_STEM,        BL1_es_STEM_POOL);
    }

    /**
     * Tests the branches in order and returns the first match. Names and options are compared
     * case-insensitively, except in the BL1 branches, which use the extractor exactly as given.
     * WHITE_SPACE, TRIGRAM, QUADGRAM, PHRASE and FIELD ignore the option. A pairing that no branch
     * accepts, such as ("JAPANESE", "STEM"), throws NxException. A null extractor fails every
     * equalsIgnoreCase test and then throws NullPointerException at startsWith.
     */
    public static TermExtractorPool getPool(String extractor, String option) throws NxException {
        // Normalizing here lets every later option.equalsIgnoreCase call run without a null check,
        // and it makes a null option behave like an empty one.
        if (option == null) {
            option = EMPTYSTRING;
        }

        // WHITE_SPACE is checked first and ignores the option entirely.
        if(WHITE_SPACE.equalsIgnoreCase(extractor) ) {
            return poolMap.get(WHITE_SPACE);
        }
        else if( (BIGRAM.equalsIgnoreCase(extractor) || N2GRAM.equalsIgnoreCase(extractor))
                && option.equalsIgnoreCase(EMPTYSTRING)) {
            // Reached for BIGRAM or 2GRAM with no option. A bigram option other than empty, ENG or
            // STEM, for example MODEL, misses all three bigram branches and ends in the
            // NxException at the bottom.
            return poolMap.get(BIGRAM);
        }
        else if( (BIGRAM.equalsIgnoreCase(extractor)  || N2GRAM.equalsIgnoreCase(extractor))
                && option.equalsIgnoreCase(ENG)) {
            return poolMap.get(BIGRAM_ENG);
        }
        else if( (BIGRAM.equalsIgnoreCase(extractor)  || N2GRAM.equalsIgnoreCase(extractor))
                && option.equalsIgnoreCase(STEM)) {
            return poolMap.get(BIGRAM_STEM);
        }
        else if( TRIGRAM.equalsIgnoreCase(extractor) || N3GRAM.equalsIgnoreCase(extractor)) {
            // The option is not examined, so ("3gram", "stem") still returns the plain TRIGRAM
            // pool; the same holds for QUADGRAM below.
            return poolMap.get(TRIGRAM);
        }
        else if( QUADGRAM.equalsIgnoreCase(extractor)|| N4GRAM.equalsIgnoreCase(extractor)) {
            return poolMap.get(QUADGRAM);
        }
        else if( PHRASE.equalsIgnoreCase(extractor)) {
            // Returns the pool created with type PHRASE, which poolMap stores under the PHRASE
            // key.
            return poolMap.get(PHRASE);
        }
        else if( KOREAN.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            // KOREAN, KOREAN_EXTEND and KOREAN_NOUN each accept an empty, STEM or MODEL option.
            // Because names are compared whole rather than by prefix, "KOREAN" never captures
            // "KOREAN_EXTEND".
            return poolMap.get(KOREAN);
        }
        else if( KOREAN.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(STEM)) {
            return poolMap.get(KOREAN_STEM);
        }
        else if( KOREAN.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(MODEL)) {
            return poolMap.get(KOREAN_MODEL);
        }
        else if( KOREAN_EXTEND.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            return poolMap.get(KOREAN_EXTEND);
        }
        else if( KOREAN_EXTEND.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(STEM)) {
            return poolMap.get(KOREAN_EXTEND_STEM);
        }
        else if( KOREAN_EXTEND.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(MODEL)) {
            return poolMap.get(KOREAN_EXTEND_MODEL);
        }
        else if( KOREAN_NOUN.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            return poolMap.get(KOREAN_NOUN);
        }
        else if( KOREAN_NOUN.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(STEM)) {
            return poolMap.get(KOREAN_NOUN_STEM);
        }
        else if( KOREAN_NOUN.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(MODEL)) {
            return poolMap.get(KOREAN_NOUN_MODEL);
        }
        else if( (ENGLISH.equalsIgnoreCase(extractor) || EPHRASE.equalsIgnoreCase(extractor))
                && option.equalsIgnoreCase(EMPTYSTRING)) {
            // EPHRASE and ENGLISH both get the same shared ENGLISH_POOL instance, so extractors
            // released through either name are reused by both.
            return poolMap.get(ENGLISH); 
        }
        else if( (ENGLISH.equalsIgnoreCase(extractor) || EPHRASE.equalsIgnoreCase(extractor))
                && option.equalsIgnoreCase(STEM)) {
            return poolMap.get(ENGLISH_STEM); 
        }
        else if( ENGLISH.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            return poolMap.get(ENGLISH); 
        }
        else if( ENGLISH.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(STEM)) {
            return poolMap.get(ENGLISH_STEM); 
        }
        else if( JAPANESE.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            // JAPANESE, JAPANESE_EXTEND and CHINESE are accepted only with an empty option; any
            // other option falls through to the exception.
            return poolMap.get(JAPANESE); 
        }
        else if( JAPANESE_EXTEND.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            return poolMap.get(JAPANESE_EXTEND); 
        }
        else if( CHINESE.equalsIgnoreCase(extractor) && option.equalsIgnoreCase(EMPTYSTRING)) {
            return poolMap.get(CHINESE); 
        }
        else if( extractor.startsWith(BL1) && option.equalsIgnoreCase(EMPTYSTRING)){ 
            // The prefix test and the lookup are both case-sensitive, so "BL1_fr" returns
            // BL1_fr_POOL while "bl1_fr" fails the prefix test and throws. A name with the prefix
            // but no map entry, such as "BL1_fr_SYMBOL", returns null instead of throwing.
            return poolMap.get(extractor);
        }
        else if( extractor.startsWith(BL1) && option.equalsIgnoreCase(STEM)) {
            // The key is built by appending the upper-case constant, so "BL1_de" with option
            // "stem" becomes "BL1_de_STEM". The option itself is matched case-insensitively.
            return poolMap.get(extractor + "_" + STEM);
        }
        else if( FIELD.equalsIgnoreCase(extractor)) {
            // FIELD ignores the option. Its position after the BL1 branches does not matter,
            // because "FIELD" does not start with that prefix.
            return poolMap.get(FIELD);
        }
        else if( USEREXTRACTOR.equalsIgnoreCase(extractor) ) return new TermExtractorPool(extractor, option);
        else {
            // Reached both for unknown names and for known names paired with an option their
            // branches do not accept; the message includes both values.
            throw new NxException("TermExtractorFactory", "[ERROR] create TermExtractor","Unknwon TermExtractor [extractor:"+extractor + ", option:" + option +"]");
        }
    }

    /**
     * Starting capacity of the stack; releaseExtractor doubles it when it is full, giving 8, then
     * 16, then 32.
     */
    private static final int     INITIAL_POOL_ARRAY_SIZE = 8;

    private final String type;
    private final String option;
    private final boolean useSymbolMap;

    /**
     * Stack of idle extractors in slots 0 to remained-1; every slot at or above remained is null.
     */
    private TermExtractor pool[];   
    /**
     * Counts the extractors this pool has created because its stack was empty when one was
     * requested.
     */
    private int generated;
    /**
     * Number of idle extractors on the stack, which is also the index where the next released
     * extractor goes.
     */
    private int remained;

    /**
     * Every constructor starts with an empty stack of capacity 8. Extractors are created lazily on
     * the first acquire, so building a pool, including each static one, creates no extractor.
     */
    public TermExtractorPool(String type, String option) {
        this.type = type;
        this.option = option;
        this.useSymbolMap = false;
        pool = new TermExtractor[INITIAL_POOL_ARRAY_SIZE];
        generated = 0;
        remained = 0;
    }

    /**
     * The option stays null and is handed to the factory unchanged on each creation.
     */
    public TermExtractorPool(String type) {
        this.type = type;
        this.option = null;
        this.useSymbolMap = false;
        pool = new TermExtractor[INITIAL_POOL_ARRAY_SIZE];
        generated = 0;
        remained = 0;
    }

    /**
     * Used by the static symbol pools; the option stays null.
     */
    public TermExtractorPool(String type, boolean useSymbolMap) {
        this.type = type;
        this.option = null;
        this.useSymbolMap = useSymbolMap;
        pool = new TermExtractor[INITIAL_POOL_ARRAY_SIZE];
        generated = 0;
        remained = 0;
    }

    /**
     * Used by the static pools that combine the STEM option with the symbol flag.
     */
    public TermExtractorPool(String type, String option, boolean useSymbolMap) {
        this.type = type;
        this.option = option;
        this.useSymbolMap = useSymbolMap;
        pool = new TermExtractor[INITIAL_POOL_ARRAY_SIZE];
        generated = 0;
        remained = 0;
    }

    /**
     * Delegates to acquireExtractor. The monitor is reentrant, so calling one synchronized method
     * from another on the same instance does not block.
     */
    public synchronized TermExtractor acuireExtractor() throws NxException {
        return acquireExtractor();
    }

    /**
     * Returns the most recently released extractor first. When the stack is empty, the new
     * extractor is created while the lock is held, so other threads acquiring from this pool wait
     * for it. If the factory throws, generated has already been incremented and the exception
     * propagates with the stack unchanged.
     */
    public synchronized TermExtractor acquireExtractor() throws NxException {
        if (remained == 0) {
            // create one on the spot
            generated ++;
            // The new extractor is not recorded in the stack and joins it only when released. For
            // example, two acquires on a fresh pool give generated 2 and remained 0, and releasing
            // both then makes remained 2.
            return TermExtractorFactory.createTermExtractor(type, option, useSymbolMap);
        } else {
            --remained;
            final TermExtractor extractor = pool[remained];
            // Clearing the slot keeps every slot at or above remained null, so the pool holds no
            // reference to an extractor that is currently lent out.
            pool[remained] = null;
            return extractor;
        }
    }

    /**
     * Accepts any extractor without checking where it came from, whether it is null, or whether it
     * is already stored. Releasing the same instance twice lets two later acquires return the same
     * object, so each acquired extractor should be released once.
     */
    public synchronized void releaseExtractor(TermExtractor extractor) {
        // The stack is full only when every slot holds an idle extractor; at 8 of 8 the contents
        // are copied into a 16-slot array. The array never shrinks.
        if (remained == pool.length) {
            // expand pool
            final TermExtractor[] temp = new TermExtractor[pool.length * 2];
            System.arraycopy(pool, 0, temp, 0, pool.length);
            pool = temp;
        }
        // Pushes onto the top, so the next acquireExtractor returns this extractor first.
        pool[remained] = extractor;
        ++remained;
    }
}
