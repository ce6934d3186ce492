/*
 * Checks the posting operators on small hand-built term postings. The term helper builds a
 * descending posting with a chosen posting weight, and two readers drain an operator either as a
 * bulk ID array or as id:weight pairs. The plain tests compare only the IDs, newest first. The
 * weighted tests pin the arithmetic, where a weight is the children's sum multiplied by the
 * operator's own posting weight when one is set. The last test checks that the term OR's size
 * guess follows the terms that have actually been read.
 */
package m2.core.search.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m2.core.posting.IDWeight;
import m2.core.posting.OperatedPostingIterator;
import m2.core.posting.TermPostingIterator;
import m2.core.posting.dynamic.DescendingPosting;

import org.junit.Test;

public class PostingOperatorsTest {

	/** A term posting of the given IDs (any order) with a posting weight. */
	private static TermPostingIterator term(int weight, int... ids) throws Exception {
		// IDs are sorted ascending before they are added, so callers may list them in any order
		// and the iterator still yields them largest first.
		int[] sorted = ids.clone();
		Arrays.sort(sorted);
		DescendingPosting p = new DescendingPosting();
		for (int id : sorted)
			p.add(id);
		TermPostingIterator it = p.iterator();
		it.setPostingWeight(weight);
		return it;
	}

	private static String ids(OperatedPostingIterator it) throws Exception {
		int[] docs = new int[64];
		// One bulk call reads everything, so each tested result must stay under 64 IDs; the
		// operator writes -1 right after the last ID, which the next line checks.
		int n = it.next(docs, 0, docs.length);
		assertEquals(-1, docs[n]);
		return Arrays.toString(Arrays.copyOf(docs, n));
	}

	private static String weighted(OperatedPostingIterator it) throws Exception {
		List<String> out = new ArrayList<String>();
		IDWeight w = new IDWeight();
		// nextAndWeight signals the end by leaving a negative id in w.
		for (it.nextAndWeight(w); w.id >= 0; it.nextAndWeight(w))
			out.add(w.id + ":" + w.weight);
		return out.toString();
	}

	/** The plain operators give IDs newest first; the n-ary AND also finds matches below a passed head. */
	@Test
	public void plainOperators() throws Exception {
		// AND keeps 1, 5 and 9, the IDs both sides share; NOT below keeps the first side's 3 and
		// 11, which the second side lacks.
		assertEquals("[9, 5, 1]", ids(new AndPostingIterator(term(1, 1, 3, 5, 9, 11), term(1, 1, 2, 5, 9, 10))));
		assertEquals("[11, 10, 9, 5, 3, 2, 1]", ids(new OrPostingIterator(term(1, 1, 3, 5, 9, 11), term(1, 1, 2, 5, 9, 10))));
		assertEquals("[11, 3]", ids(new NotPostingIterator(term(1, 1, 3, 5, 9, 11), term(1, 1, 2, 5, 9, 10))));

		assertEquals("[5]", ids(new SetAndPostingIterator(new OperatedPostingIterator[] { term(1, 10, 5), term(1, 7, 5) })));
		// 12 is in the first and third lists but not the second, so the three-way AND must skip it
		// and still find 4 below it.
		assertEquals("[20, 4]", ids(new SetAndPostingIterator(new OperatedPostingIterator[] {
				term(1, 4, 6, 12, 20, 30), term(1, 2, 4, 8, 20, 25), term(1, 4, 7, 12, 20) })));
		assertEquals("[30, 25, 20, 12, 8, 7, 6, 4, 2]", ids(new SetOrPostingIterator(new OperatedPostingIterator[] {
				term(1, 4, 6, 12, 20, 30), term(1, 2, 4, 8, 20, 25), term(1, 4, 7, 12, 20) })));
		assertEquals("[20, 4]", ids(new TermAndPostingIterator(new TermPostingIterator[] {
				term(1, 4, 6, 12, 20, 30), term(1, 2, 4, 8, 20, 25), term(1, 4, 7, 12, 20) })));
		assertEquals("[30, 25, 20, 12, 8, 7, 6, 4, 2]", ids(new TermOrPostingIterator(new TermPostingIterator[] {
				term(1, 4, 6, 12, 20, 30), term(1, 2, 4, 8, 20, 25), term(1, 4, 7, 12, 20) })));
	}

	/**
	 * The weighted operators: AND, OR and the term OR add the weights and apply their posting
	 * weight; NOT keeps the first side's; the set operators add the children's; WeightAdd keeps
	 * the first side's IDs and adds the second side's weight where they meet.
	 */
	@Test
	public void weightedOperators() throws Exception {
		// Weights 1 and 2 sum to 3 and are multiplied by the posting weight 3, giving 9 for both
		// shared IDs 5 and 9.
		OperatedPostingIterator and = new AndWeightedPostingIterator(term(1, 1, 5, 9), term(2, 5, 7, 9));
		and.setPostingWeight(3);
		assertEquals("[9:9, 5:9]", weighted(and));
		OperatedPostingIterator or = new OrWeightedPostingIterator(term(1, 1, 5, 9), term(2, 5, 7, 9));
		or.setPostingWeight(3);
		// In OR an ID on one side only gets that side's weight times 3: 7 gives 2 × 3 = 6 and 1
		// gives 1 × 3 = 3.
		assertEquals("[9:9, 7:6, 5:9, 1:3]", weighted(or));
		OperatedPostingIterator not = new NotWeightedPostingIterator(term(1, 1, 5, 9), term(2, 5, 7, 9));
		not.setPostingWeight(3);
		// NOT ignores the posting weight 3 here: ID 1 keeps the first side's weight 1.
		assertEquals("[1:1]", weighted(not));

		// No posting weight is set on the set operators; ID 20 gets 1 + 2 + 4 = 7.
		assertEquals("[20:7]", weighted(new SetAndWeightedPostingIterator(new OperatedPostingIterator[] {
				term(1, 4, 20, 30), term(2, 2, 20, 25), term(4, 7, 12, 20) })));
		assertEquals("[30:1, 25:2, 20:7, 12:4, 7:4, 4:1, 2:2]", weighted(new SetOrWeightedPostingIterator(
				new OperatedPostingIterator[] { term(1, 4, 20, 30), term(2, 2, 20, 25), term(4, 7, 12, 20) })));
		OperatedPostingIterator termAnd = new TermAndWeightedPostingIterator(new TermPostingIterator[] {
				term(1, 4, 20, 30), term(2, 4, 20, 25), term(4, 4, 12, 20) });
		termAnd.setPostingWeight(2);
		// All three terms hold 4 and 20, so both get (1 + 2 + 4) × 2 = 14.
		assertEquals("[20:14, 4:14]", weighted(termAnd));
		OperatedPostingIterator termOr = new TermOrWeightedPostingIterator(new TermPostingIterator[] {
				term(1, 4, 20, 30), term(2, 2, 20, 25) });
		termOr.setPostingWeight(2);
		// ID 20 is in both terms, (1 + 2) × 2 = 6; the others get their single term's weight
		// doubled.
		assertEquals("[30:2, 25:4, 20:6, 4:2, 2:4]", weighted(termOr));

		OperatedPostingIterator add = new WeightAddPostingIterator(term(1, 3, 6, 9), term(5, 1, 6, 8, 9));
		add.setPostingWeight(2);
		// IDs 1 and 8 occur only on the second side and are dropped; 9 and 6 get (1 + 5) × 2 = 12,
		// and 3 gets 1 × 2 = 2.
		assertEquals("[9:12, 6:12, 3:2]", weighted(add));
	}

	/** The term OR's size estimate leaves out a term not yet read past its first ID. */
	@Test
	public void termOrGuessedSize() throws Exception {
		int[] many = new int[3000];
		for (int i = 0; i < many.length; i++)
			many[i] = 2 * i;
		OperatedPostingIterator or = new TermOrWeightedPostingIterator(new TermPostingIterator[] {
				term(1, many), term(1, 0, 1, 2, 3) });
		IDWeight w = new IDWeight();
		// Reading downward from 5998, 100 reads stay far above 3, so the short term is never read
		// past its first ID and only the large term's 3000 should count in the guess.
		for (int i = 0; i < 100; i++)
			or.nextAndWeight(w);
		assertTrue(String.valueOf(or.guessedSize()), Math.abs(or.guessedSize() - 3000) < 100);
	}
}
