package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A field of a sort index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SortField extends SortFieldType {
}
