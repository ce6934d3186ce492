/*
 * Checks the broker-side merge rankers against a plain sort. It feeds 300 hits, with seeded random
 * weights and prices, in as six collections of 50. Each ranker's top 10 must equal the first 10
 * IDs of the whole list sorted by the matching comparator. The weight and price arrays are
 * instance fields so that the comparator lambdas and the expected-list builder read the same
 * values the rankers get. The merged helper also checks that every returned hit carries the
 * collection it was inserted under, and a last block checks that the simple ranker keeps arrival
 * order.
 */
package m2.core.search.broker.ranker.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import m2.core.schema.field.IntegerField;
import m2.core.search.broker.ranker.IMergeRankService;
import m2.core.search.broker.ranker.MergeRankElement;

import org.junit.Test;

public class MergeRankersTest {

	/**
	 * Six collections of 50 hits cover all 300 IDs; K is the length of every top list compared.
	 */
	private static final int N = 300, K = 10, PER_COLLECTION = 50;
	private final int[] weight = new int[N];
	private final int[] price = new int[N];

	private List<Integer> expected(Comparator<Integer> order) {
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < N; i++)
			all.add(i);
		// Ties in the given order fall through to the comparators the caller chained; every order
		// used here ends with newest, so the expected list is fully determined.
		all.sort(order);
		return all.subList(0, K);
	}

	/** Hits of collection c are IDs c*50 .. c*50+49; the merged result keeps each hit's collection. */
	private static List<Integer> merged(IMergeRankService ranker, int[] docs, int[] weights, byte[][] sort) throws Exception {
		// Collection numbers come from the slice start: 0, 50, ... 250 become collections 0 to 5,
		// matching the id / 50 check below; for example ID 137 must come back with collPos 2.
		for (int from = 0; from < N; from += PER_COLLECTION)
			ranker.insert(from / PER_COLLECTION, docs, weights, sort, from, from + PER_COLLECTION);
		List<Integer> ids = new ArrayList<Integer>();
		for (MergeRankElement e : ranker.purgeAndSerialize()) {
			assertEquals(e.id / PER_COLLECTION, e.collPos);
			ids.add(e.id);
		}
		return ids;
	}

	/**
	 * The broker's merge rankers order the collections' hits as the local rankers do, by weight
	 * and the sort field bytes each collection sent; the weight-and-data pair ranks by weight only.
	 */
	@Test
	public void mergedOrders() throws Exception {
		IntegerField field = new IntegerField("PRICE", 9);
		Random r = new Random(3);
		int[] docs = new int[N];
		byte[][] sort = new byte[N][];
		for (int i = 0; i < N; i++) {
			docs[i] = i;
			// Weights 0 to 7 and prices -20 to 19 give many ties, so the newest-first tie-break
			// decides much of each top 10; the fixed seed keeps the data the same on every run.
			weight[i] = r.nextInt(8);
			price[i] = r.nextInt(40) - 20;
			sort[i] = field.toByte(Integer.toString(price[i]).toCharArray());
		}
		// Subtraction comparators work here because IDs, weights and prices differ by at most a
		// few hundred.
		Comparator<Integer> newest = (a, b) -> b - a;
		Comparator<Integer> heavy = (a, b) -> weight[b] - weight[a];
		Comparator<Integer> cheap = (a, b) -> price[a] - price[b];
		Comparator<Integer> dear = (a, b) -> price[b] - price[a];

		List<Integer> byWeight = expected(heavy.thenComparing(newest));
		assertEquals(byWeight, merged(new WeightMergeRanker(K), docs, weight, sort));
		// WeightAddDataRanker and WeightMergeDataRanker receive the same sort bytes but must still
		// give the pure weight order.
		assertEquals(byWeight, merged(new WeightAddDataRanker(K), docs, weight, sort));
		assertEquals(byWeight, merged(new WeightMergeDataRanker(K), docs, weight, sort));
		assertEquals(expected(cheap.thenComparing(newest)), merged(new DataAscMergeRanker(K), docs, weight, sort));
		assertEquals(expected(dear.thenComparing(newest)), merged(new DataDescMergeRanker(K), docs, weight, sort));
		assertEquals(expected(cheap.thenComparing(heavy).thenComparing(newest)),
				merged(new DataAscWeightMergeRanker(K), docs, weight, sort));
		assertEquals(expected(dear.thenComparing(heavy).thenComparing(newest)),
				merged(new DataDescWeightMergeRanker(K), docs, weight, sort));
		assertEquals(expected(heavy.thenComparing(cheap).thenComparing(newest)),
				merged(new WeightDataAscMergeRanker(K), docs, weight, sort));
		assertEquals(expected(heavy.thenComparing(dear).thenComparing(newest)),
				merged(new WeightDataDescMergeRanker(K), docs, weight, sort));

		SimpleTopKMergeRanker simple = new SimpleTopKMergeRanker(K);
		// Ninety-five hits of collection 2, IDs 5 to 99, arrive in one insert; keeping the first K
		// in arrival order leaves IDs 5 to 14, so the last is 14 and the first is tagged 2.
		simple.insert(2, docs, weight, sort, 5, 100);
		MergeRankElement[] first = simple.purgeAndSerialize();
		assertEquals(K, first.length);
		assertEquals(14, first[K - 1].id);
		assertEquals(2, first[0].collPos);
	}
}
