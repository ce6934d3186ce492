package m2.context.setting.collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A group index, as listed in a collection setting.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupSetting extends GroupSettingType {
}
