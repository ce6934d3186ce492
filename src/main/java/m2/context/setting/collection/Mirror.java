package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A mirror server, by name, and whether it keeps its own repository.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Mirror {
	private String name;
	private boolean hasRepository;

	public String getName() {
		return name;
	}

	public boolean isHasRepository() {
		return hasRepository;
	}
}
