/*
 * Checks the local top-k rankers by inserting 300 hits with seeded random weights and prices in
 * bulks of 50. Each ranker's top 10 must equal the first 10 IDs of the full list sorted by the
 * matching comparator. The first test writes each price's bytes straight into a data file keyed by
 * ID, which the data rankers read. The second builds a real sort index from a collection setting
 * parsed from XML and fed through SortInfoService, then opens its sort.P file for the rankers that
 * combine weight and price. The weight and price arrays are instance fields shared with the
 * comparator lambdas, and each test fills them before sorting.
 */
package m2.core.search.ranker.impl;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.xml.bind.JAXB;

import m2.context.setting.collection.CollectionSetting;
import m2.context.setting.collection.SortSettingType;
import m2.core.index.sort.SortInfoService;
import m2.core.repository.document.Document;
import m2.core.schema.DocumentSchema;
import m2.core.schema.field.IntegerField;
import m2.core.search.symbolmap.SymbolMapHome;
import m2.core.search.ranker.IRankService;
import m2.core.search.ranker.RankElement;
import m2.core.structure.IntToFixedByteMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RankersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int N = 300, K = 10, BULK = 50;
	private final int[] weight = new int[N];
	private final int[] price = new int[N];

	/**
	 * Sorts all IDs 0 to N - 1 by the chained order and keeps the first K; each order used ends in
	 * newest first, so no ties remain.
	 */
	private List<Integer> expected(Comparator<Integer> order) {
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < N; i++)
			all.add(i);
		all.sort(order);
		return all.subList(0, K);
	}

	private static List<Integer> ranked(IRankService ranker, int[] docs, int[] weights) throws Exception {
		for (int from = 0; from < N; from += BULK)
			ranker.insert(docs, weights, from, Math.min(N, from + BULK));
		List<Integer> ids = new ArrayList<Integer>();
		// Only IDs are collected, so order and membership are checked but not the weights the
		// ranker reports.
		for (RankElement e : ranker.purgeAndSerialize())
			ids.add(e.id);
		return ids;
	}

	/**
	 * Each top-k ranker returns the best k hits first: by weight, by the sort field (signed int
	 * bytes from the sort data file) ascending or descending, or by one then the other; equal
	 * hits go newest (largest ID) first. The simple ranker keeps the first k in arrival order.
	 */
	@Test
	public void topKOrders() throws Exception {
		IntegerField field = new IntegerField("PRICE", 9);
		// The map is keyed by document ID, and each price is stored in the byte form
		// IntegerField.toByte produces, which the data rankers compare.
		IntToFixedByteMap data = new IntToFixedByteMap(tmp.getRoot() + "/sort.PRICE", true, 4, 1024);
		// A fixed seed keeps the data, and so the expected top lists, the same on every run;
		// weights 0 to 7 tie often, so the newest-first tie-break matters.
		Random r = new Random(3);
		int[] docs = new int[N];
		for (int i = 0; i < N; i++) {
			docs[i] = i;
			weight[i] = r.nextInt(8);
			price[i] = r.nextInt(40) - 20;
			data.put(i, field.toByte(Integer.toString(price[i]).toCharArray()));
		}
		// newest puts the larger ID first, heavy the larger weight, cheap the lower price, dear
		// the higher.
		Comparator<Integer> newest = (a, b) -> b - a;
		Comparator<Integer> heavy = (a, b) -> weight[b] - weight[a];
		Comparator<Integer> cheap = (a, b) -> price[a] - price[b];
		Comparator<Integer> dear = (a, b) -> price[b] - price[a];

		assertEquals(expected(heavy.thenComparing(newest)), ranked(new WeightRanker(K), docs, weight));
		assertEquals(expected(cheap.thenComparing(newest)), ranked(new DataAscRanker(K, data, BULK), docs, weight));
		assertEquals(expected(dear.thenComparing(newest)), ranked(new DataDescRanker(K, data, BULK), docs, weight));
		assertEquals(expected(cheap.thenComparing(heavy).thenComparing(newest)),
				ranked(new DataAscWeightRanker(K, data, BULK), docs, weight));
		assertEquals(expected(dear.thenComparing(heavy).thenComparing(newest)),
				ranked(new DataDescWeightRanker(K, data, BULK), docs, weight));
		assertEquals(expected(heavy.thenComparing(cheap).thenComparing(newest)),
				ranked(new WeightDataAscRanker(K, data, BULK), docs, weight));
		assertEquals(expected(heavy.thenComparing(dear).thenComparing(newest)),
				ranked(new WeightDataDescRanker(K, data, BULK), docs, weight));

		SimpleTopKRanker simple = new SimpleTopKRanker(K);
		// Hits 5 to 99 arrive in one call; kept in arrival order, the first K are 5 to 14.
		simple.insert(docs, weight, 5, 100);
		assertEquals(K, simple.purgeAndSerialize().length);
		// purgeAndSerialize is called a second time and still returns the same list, so the first
		// call leaves the ranker's contents in place.
		assertEquals(14, simple.purgeAndSerialize()[K - 1].id);
		data.close();
	}

	/**
	 * The rankers that fold an integer sort field into the weight, over a sort index kept in
	 * descending order (stored inverted): one multiplies weight by the value, the other adds it.
	 */
	@Test
	public void weightTimesAndPlusSortField() throws Exception {
		// The previous m2s.home returned here is put back in the finally block, even when an
		// assertion fails.
		String home = SymbolMapHome.install(tmp.newFolder("home"));
		try {
			String base = tmp.newFolder("collection").getPath();
			// The setting holds a CHAR ID field, an INTEGER PRICE of precision 9, and sort setting
			// P ordering PRICE descending, whose file is opened below as sort.P.
			CollectionSetting cs = JAXB.unmarshal(new StringReader("<collectionSetting><id>c</id>"
					+ "<bTreePageSize>1K</bTreePageSize><largeFileChunksize>1G</largeFileChunksize>"
					+ "<schemaSetting><id>ID</id><type>CHAR</type><precision>8</precision><idField>true</idField></schemaSetting>"
					+ "<schemaSetting><id>PRICE</id><type>INTEGER</type><precision>9</precision></schemaSetting>"
					+ "<sortSetting><id>P</id><sortField><id>PRICE</id><order>DESC</order></sortField></sortSetting>"
					+ "</collectionSetting>"), CollectionSetting.class);
			DocumentSchema schema = new DocumentSchema(cs);
			// The sort file is opened for reading only after sort.close(), once all 300 documents
			// have been added under their IDs.
			SortInfoService sort = new SortInfoService(cs, (SortSettingType) cs.getSortSetting().get(0), schema, true, base);
			int[] docs = new int[N];
			// A different seed from the first test gives a fresh set of weights and prices,
			// overwriting the shared arrays.
			Random r = new Random(5);
			for (int i = 0; i < N; i++) {
				docs[i] = i;
				weight[i] = r.nextInt(8);
				price[i] = r.nextInt(40) - 20;
				Document d = new Document(schema);
				char[] value = Integer.toString(price[i]).toCharArray();
				d.setField(schema.get("PRICE"), schema.indexOf("PRICE"), value, 0, value.length);
				sort.addDocument(i, d);
			}
			sort.close();
			IntToFixedByteMap data = new IntToFixedByteMap(base + "/sort.P", false, 4, 1024);
			Comparator<Integer> newest = (a, b) -> b - a;
			// Negating the product puts the largest weight × price first: weight 7 at price 19
			// (key -133) beats weight 7 at price 18 (-126), and a positive weight with a negative
			// price sinks below weight-0 hits, whose product is 0.
			assertEquals(expected(Comparator.<Integer> comparingInt(i -> -weight[i] * price[i]).thenComparing(newest)),
					ranked(new WeightMergeDataRanker(sort, K, data, BULK), docs, weight));
			// Here the key is -(weight + price), so weight 7 with price 19 (sum 26) leads, and one
			// point of weight counts as much as one point of price.
			assertEquals(expected(Comparator.<Integer> comparingInt(i -> -weight[i] - price[i]).thenComparing(newest)),
					ranked(new WeightAddDataRanker(sort, K, data, BULK), docs, weight));
			data.close();
		} finally {
			SymbolMapHome.restore(home);
		}
	}
}
