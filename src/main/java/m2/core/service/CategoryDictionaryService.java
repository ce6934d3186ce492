/*
 * Sets up the category dictionaries of one collection. It creates the <baseDirectory>/dic folder
 * and then builds three dictionary managers by reflection through CategoryInstanceFactory. Each
 * manager gets its own .dic file under that folder and the value false, described by the
 * constructor types (File, boolean). The getters hand out these same instances and the setting
 * given to the constructor.
 */
package m2.core.service;

import aiur.nexus.common.NxException;

import java.io.File;

import m2.context.setting.collection.CollectionSetting;
import m2.core.index.category.factory.CategoryInstanceFactory;
import m2.core.service.categoryRecommend.CategoryRecommendDicManager;
import m2.core.service.stopcategory.FieldStopcategoryDicManager;
import m2.core.service.stopcategory.StopcategoryDicManager;

public class CategoryDictionaryService {

    private CollectionSetting setting;

    private String baseDirectory;
    private String dicDirectory;

    private StopcategoryDicManager stopcategory;
    private FieldStopcategoryDicManager fieldStopcategory;
    private CategoryRecommendDicManager categoryRecommend;

    public CategoryDictionaryService(CollectionSetting setting) throws NxException {
        this.setting = setting;

        this.baseDirectory = setting.getBaseDirectory();
        this.dicDirectory = new StringBuilder()
                .append(baseDirectory)
                .append("/dic")
                .toString();

        (new File(dicDirectory)).mkdirs();

        // The arrays are read by index: class name n goes with params row n, and the result of
        // each call is cast to the matching manager type below, so reordering one of them means
        // reordering all.
        String reflector[] = {
                "m2.extension.category.service.StopcategoryManager",
                "m2.extension.category.service.FieldStopcategoryManager",
                "m2.extension.category.service.CategoryRecommendManager"
        };
        Object params[][] = {
                {new File(dicDirectory, "stopcategory.dic"),false},
                {new File(dicDirectory, "fieldStopcategory.dic"),false},
                {new File(dicDirectory, "categoryRecommend.dic"),false},
        };
        // boolean.class is the primitive type, and it describes the autoboxed false in each params
        // row.
        Class paramsTypes[] = {
                File.class, boolean.class
        };
        // The cast throws ClassCastException if the named class is not a StopcategoryDicManager;
        // the same holds for the two lines after it with their own types.
        this.stopcategory = (StopcategoryDicManager) CategoryInstanceFactory.getCategoryInstance(reflector[0], params[0], paramsTypes);
        this.fieldStopcategory = (FieldStopcategoryDicManager) CategoryInstanceFactory.getCategoryInstance(reflector[1], params[1], paramsTypes);
        this.categoryRecommend = (CategoryRecommendDicManager) CategoryInstanceFactory.getCategoryInstance(reflector[2], params[2], paramsTypes);
    }

    public CollectionSetting getSetting() {
        return setting;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public StopcategoryDicManager getStopcategory() {
        return stopcategory;
    }

    public FieldStopcategoryDicManager getFieldStopcategory() {
        return fieldStopcategory;
    }

    public CategoryRecommendDicManager getCategoryRecommend() {
        return categoryRecommend;
    }
}
