/*
 * Binds a search index's settings through JAXB: the extractor name and option, the symbol map
 * flags, weight and max DF rate, an optional user extractor and the indexed fields. Strings and
 * userExtractor are null when their element is absent, the ints are zero and the flags false. The
 * field list starts empty and its getter returns the live list.
 */
package m2.context.setting.collection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A search index: the extractor (FIELD, PHRASE, EPHRASE, USEREXTRACTOR or a term extractor name),
 * its option, symbol maps and the indexed fields (items are IndexField).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexSettingType {
	private String id;
	private String extractor;
	private String extractorOption;
	private boolean useExtractorSymbolMap;
	private boolean useEngMap;
	private boolean useHanjaMap;
	private boolean useSpCharMap;
	private boolean useChinaMap;
	private boolean useJapaneseMap;
	/**
	 * weight and maxDFRate are primitive ints, so a missing element leaves zero and cannot be told
	 * apart from an explicit zero.
	 */
	private int weight;
	private int maxDFRate;
	private String bigramSynonymExtractor;
	private UserExtractorType userExtractor;
	/**
	 * The type attribute makes JAXB create each item as IndexField.
	 */
	@XmlElement(type = IndexField.class)
	private List indexField = new ArrayList();

	public String getId() {
		return id;
	}

	public String getExtractor() {
		return extractor;
	}

	public String getExtractorOption() {
		return extractorOption;
	}

	public boolean isUseExtractorSymbolMap() {
		return useExtractorSymbolMap;
	}

	public boolean isUseEngMap() {
		return useEngMap;
	}

	public boolean isUseHanjaMap() {
		return useHanjaMap;
	}

	public boolean isUseSpCharMap() {
		return useSpCharMap;
	}

	public boolean isUseChinaMap() {
		return useChinaMap;
	}

	public boolean isUseJapaneseMap() {
		return useJapaneseMap;
	}

	public int getWeight() {
		return weight;
	}

	public int getMaxDFRate() {
		return maxDFRate;
	}

	public String getBigramSynonymExtractor() {
		return bigramSynonymExtractor;
	}

	public UserExtractorType getUserExtractor() {
		return userExtractor;
	}

	public List getIndexField() {
		return indexField;
	}
}
