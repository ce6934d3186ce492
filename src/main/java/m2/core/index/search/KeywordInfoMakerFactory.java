/*
 * Builds the keyword-info components for a setting whose option is DF, ignoring case, and returns
 * null for any other option. getKeywordInfoMaker hands DFInfoMaker the dynamic-file path of each
 * listed index field plus the df path. getKeywordInfoManager opens a CharToIntMap on that same df
 * path, so a maker and a manager built from one setting and baseDir share the file.
 */
package m2.core.index.search;

import aiur.nexus.common.NxException;

import java.io.File;
import java.util.List;

import m2.context.setting.collection.CollectionSettingType;
import m2.context.setting.collection.IndexField;
import m2.context.setting.collection.IndexSettingType;
import m2.context.setting.collection.KeywordInfoSettingType;
import m2.core.structure.CharToIntMap;

public class KeywordInfoMakerFactory {

    public static KeywordInfoMaker getKeywordInfoMaker(CollectionSettingType setting, KeywordInfoSettingType s, String baseDir)
            throws NxException {

        if (s.getOption().equalsIgnoreCase("DF")) {
            List<IndexSettingType> indexSettingList = setting.getIndexSetting();
            String id = s.getId();
            String dfFileName = baseDir + "/" + "index." + id + ".df";
            List<IndexField> indexFieldList = s.getIndexField();
            String[] indexFieldArray = new String[indexFieldList.size()];
            // Each listed field must match an index setting id, ignoring case, or construction
            // fails naming the field; with baseDir "/data", id "kw" and field "title", the paths
            // are "/data/index.kw.df" and "/data/index.title.dynamic".
            for (int i = 0; i < indexFieldList.size(); i++) {
                boolean found = false;
                String indexFieldID = indexFieldList.get(i).getId();
                for (int j = 0; j < indexSettingList.size(); j++) {
                    if (indexSettingList.get(j).getId().equalsIgnoreCase(indexFieldID)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new NxException("KeywordInfoMakerFactory", "[ERROR] get keyword info maker", "Index Field [" + indexFieldID
                            + "] does not exist.");
                }
                indexFieldArray[i] = baseDir + "/" + "index." + indexFieldID + ".dynamic";
            }

            return new DFInfoMaker(setting, indexFieldArray, dfFileName);
        }
        return null;
    }

    public static DFInfoManager getKeywordInfoManager(CollectionSettingType setting, KeywordInfoSettingType s, String baseDir,
            boolean create) throws NxException {

        if (s.getOption().equalsIgnoreCase("DF")) {
            String id = s.getId();
            String dfFileName = baseDir + "/" + "index." + id + ".df";
            // The create flag goes to the map opened on the df file; unlike getKeywordInfoMaker,
            // no index-field check is made here.
            return new DFInfoManager(new CharToIntMap(new File(dfFileName), create, 2));
        }

        return null;
    }
}
