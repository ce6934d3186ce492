/*
 * Indexes each field value whole as one byte term, without tokenizing, so only exact values can be
 * matched. Values are trimmed, optionally mapped through the symbol map, and converted to bytes by
 * a field setting before being written to runWriter. The constructor rejects mutable fields. When
 * several fields are combined, it also rejects single-valued variable-length ones. addDocument
 * writes the document id first, then every term of that document.
 */
package m2.core.index.search;

import aiur.forge.util.CharUtil;
import aiur.nexus.common.NxException;

import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexFieldType;
import m2.context.setting.collection.IndexSettingType;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.FieldSetting;
import m2.core.schema.MultiValueField;

public class FieldSearchIndexMaker extends SearchIndexMaker {
    /**
     * The converter for multi-valued values. It is the base field of the first index field when
     * that field is multi-valued, or the first field itself otherwise.
     */
    private FieldSetting baseField;
    
    public FieldSearchIndexMaker(CollectionSettingType cs, IndexSettingType s, DocumentSchema schema, String baseDir)
            throws NxException {
        super(cs, s, schema, baseDir);
        List<IndexFieldType> fields = s.getIndexField();
        for (int j = 0; j < numIndexField; ++j) {
            if (indexField[j].isMutable())
                throw new NxException("FieldSearchIndexMaker", "[ERROR] initialize FieldSearchIndexMaker",
                        "Mutable field cannot be used search index : " + fields.get(j).getId());
            
            // When fields are combined, each one must be fixed-length or multi-valued. A single
            // field may be of any length.
            if (numIndexField > 1) {
                if (!indexField[j].fixed() && !indexField[j].isMultiple()) {
                    throw new NxException("FieldSearchIndexMaker", "[ERROR] initialize FieldSearchIndexMaker",
                            "Variable length field cannot be used FIELD type combined search index : "
                                    + fields.get(j).getId());
                }
            }
        }
        
        if (indexField[0].isMultiple()) {
            baseField = ((MultiValueField) indexField[0]).getBaseField();
        } else {
            baseField = indexField[0];
        }
    }
    
    @Override
    public void addDocument(int docid, Document d) throws NxException {
        // The document must be opened on the run writer before its terms are added, so the terms
        // are attached to this docid.
        runWriter.addDocument(docid);
        // The combined case covers all fields, and the else branch handles the single field 0 with
        // the same steps.
        if (numIndexField != 1) {
            for (int n = 0; n < numIndexField; ++n) {
                if (indexField[n].isMultiple()) {
                    if (useSymbolMap) {
                        char[][] charValues = d.getMultiChar(indexField[n], indexFieldPosition[n]);
                        for (int i = 0; i < charValues.length; ++i) {
                            // Trimming happens before symbol mapping, so surrounding whitespace
                            // never reaches the map or the byte key.
                            charValues[i] = CharUtil.trim(charValues[i]);
                            charValues[i] = symbolMap.get(charValues[i]);
                            // Multi-valued values are converted with baseField, taken from field
                            // 0, even for the field at index n.
                            byte[] data = baseField.toByte(charValues[i]);
                            runWriter.addByteTerm(data, 0, data.length);
                        }
                    } else {
                        char[][] charValues = d.getMultiChar(indexField[n], indexFieldPosition[n]);
                        for (int i = 0; i < charValues.length; ++i) {
                            charValues[i] = CharUtil.trim(charValues[i]);
                            byte[] data = baseField.toByte(charValues[i]);
                            runWriter.addByteTerm(data, 0, data.length);
                        }
                    }
                } else {
                    byte[] data;
                    if (useSymbolMap) {
                        char[] charValue = d.getChar(indexField[n], indexFieldPosition[n]);
                        charValue = CharUtil.trim(charValue);
                        charValue = symbolMap.get(charValue);
                        // Single-valued fields use their own converter, unlike the multi-valued
                        // branch.
                        data = indexField[n].toByte(charValue);
                    } else {
                        char[] charValue = d.getChar(indexField[n], indexFieldPosition[n]);
                        charValue = CharUtil.trim(charValue);
                        data = indexField[n].toByte(charValue);
                    }
                    // One term is written per single-valued field, and one per value for
                    // multi-valued fields.
                    runWriter.addByteTerm(data, 0, data.length);
                }
            }
        } else {
            if (indexField[0].isMultiple()) {
                if (useSymbolMap) {
                    char[][] charValues = d.getMultiChar(indexField[0], indexFieldPosition[0]);
                    for (int i = 0; i < charValues.length; ++i) {
                        charValues[i] = CharUtil.trim(charValues[i]);
                        charValues[i] = symbolMap.get(charValues[i]);
                        byte[] data = baseField.toByte(charValues[i]);
                        runWriter.addByteTerm(data, 0, data.length);
                    }
                } else {
                    char[][] charValues = d.getMultiChar(indexField[0], indexFieldPosition[0]);
                    for (int i = 0; i < charValues.length; ++i) {
                        charValues[i] = CharUtil.trim(charValues[i]);
                        byte[] data = baseField.toByte(charValues[i]);
                        runWriter.addByteTerm(data, 0, data.length);
                    }
                }
            } else {
                byte[] data;
                if (useSymbolMap) {
                    char[] charValue = d.getChar(indexField[0], indexFieldPosition[0]);
                    charValue = CharUtil.trim(charValue);
                    charValue = symbolMap.get(charValue);
                    data = indexField[0].toByte(charValue);
                } else {
                    char[] charValue = d.getChar(indexField[0], indexFieldPosition[0]);
                    charValue = CharUtil.trim(charValue);
                    data = indexField[0].toByte(charValue);
                }
                runWriter.addByteTerm(data, 0, data.length);
            }
        }
    }
}
