/*
 * Wraps an ordered list of query elements; the list is empty, not null, when none are given, and
 * the getter returns it live.
 */
package m2.context.setting.dbwatcher;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * SQL statements run in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QuerySetType {
	private List<Query> query = new ArrayList<Query>();

	public List<Query> getQuery() {
		return query;
	}
}
