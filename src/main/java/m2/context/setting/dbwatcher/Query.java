package m2.context.setting.dbwatcher;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One SQL statement, the text of a query element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Query {
	@XmlValue
	private String body;

	public String getBody() {
		return body;
	}
}
