/*
 * Tests the sample collection's schema, which is rebuilt from its settings before each test so
 * that the strict-check switches turned on in one test do not carry over to others. roundTrip
 * converts text to a field's bytes and back, so each assertion shows what a field type keeps of
 * its input. The last test builds small schemas from inline XML to check a hidden multi-value
 * field and the rejection of a schema with no ID field or with a name given twice.
 */
package m2.core.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aiur.nexus.common.NxException;
import m2.context.setting.collection.CollectionSetting;
import m2.core.service.TestHome;

/**
 * The sample collection's schema, built from its settings, and what each field type makes of
 * text.
 */
public class DocumentSchemaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DocumentSchema schema;

	@Before
	public void setUp() throws Exception {
		TestHome.open(tmp);
		// The schema is built from the sample settings that TestHome writes under the temporary
		// folder.
		schema = new DocumentSchema(TestHome.sample(tmp.getRoot()));
	}

	private String roundTrip(String field, String text) throws FieldConvertException {
		FieldSetting f = schema.get(field);
		return f.fromByteToString(f.toByte(text.toCharArray()));
	}

	@Test
	public void fieldsFromSettings() {
		assertEquals(8, schema.nField());
		assertEquals(0, schema.getIdIndex());
		// The lookup ignores case, so "title" finds TITLE at position 1.
		assertEquals(1, schema.indexOf("title"));
		assertTrue(schema.get("TAGS") instanceof MultiValueField);
		assertTrue(schema.get("PRICE").isMutable());
		assertEquals(40, schema.get("ID").size());
		assertEquals(4, schema.get("PRICE").size());
		assertEquals(2 + 5 * 20, schema.get("TAGS").size());
	}

	@Test
	public void textToBytesAndBack() throws Exception {
		// The DB watcher writes one space before each value; every type drops it.
		assertEquals("doc-1", roundTrip("ID", " doc-1"));
		assertEquals("Hello\nworld", roundTrip("TITLE", " Hello\nworld"));
		assertEquals("-123456789", roundTrip("PRICE", " -123456789"));
		// VIEWS keeps a value above the 32-bit range, and it gets no leading space.
		assertEquals("123456789012", roundTrip("VIEWS", "123456789012"));
		assertEquals("20240229235959", roundTrip("REGDATE", " 20240229235959"));
		// The spaces at both ends of the TAGS text are dropped.
		assertEquals("a,bb,c", roundTrip("TAGS", " a,bb,c "));
		// -2 is stored as four bytes in two's complement with the highest byte first.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE },
				schema.get("PRICE").toByte("-2".toCharArray()));
		// A longer CHAR value is cut to the precision.
		assertEquals("0123456789", roundTrip("CATEGORY", "0123456789XYZ"));
	}

	@Test
	public void defaultsAndStrictErrors() throws Exception {
		// Each type has its own default, and CATEGORY's default is "ETC", the value seen for doc-1
		// in the repository test.
		assertEquals("ETC", schema.get("CATEGORY").fromByteToString(schema.get("CATEGORY").asDefault()));
		assertEquals("0", schema.get("PRICE").fromByteToString(schema.get("PRICE").asDefault()));
		assertEquals("19700101000000", schema.get("REGDATE").fromByteToString(schema.get("REGDATE").asDefault()));
		try {
			// The ID field allows no null, so it has no default.
			schema.get("ID").asDefault();
			fail("the ID field allows no null");
		} catch (FieldConvertException expected) {
		}
		// Not strict: a bad number gives the default; strict: error 65.
		assertEquals("0", roundTrip("PRICE", "12a"));
		schema.get("PRICE").setStrictCheck(true);
		try {
			roundTrip("PRICE", "12a");
			fail("strict INTEGER");
		} catch (FieldConvertException e) {
			assertEquals(65, e.getErrorCode());
		}
		schema.get("REGDATE").setStrictCheck(true);
		try {
			// Month 13 is not a valid date, so strict checking raises error 67.
			roundTrip("REGDATE", "20241301");
			fail("strict DATE");
		} catch (FieldConvertException e) {
			assertEquals(67, e.getErrorCode());
		}
	}

	@Test
	public void schemaErrorsAndHiddenMultiValue() throws Exception {
		String hidden = "<collectionSetting><id>c</id>"
				+ "<schemaSetting><id>K</id><type>CHAR</type><precision>4</precision><idField>true</idField></schemaSetting>"
				+ "<schemaSetting><id>M</id><type>INT</type><precision>4</precision><hidden>true</hidden>"
				+ "<multiple>true</multiple><deliminator>;</deliminator><multipleValueSize>2</multipleValueSize></schemaSetting>"
				+ "</collectionSetting>";
		DocumentSchema s = new DocumentSchema(JAXB.unmarshal(new StringReader(hidden), CollectionSetting.class));
		assertTrue(s.get("M").isHidden());
		// With multipleValueSize 2, only the first two of the three values separated by ';' are
		// kept.
		assertEquals("1;2", s.get("M").fromByteToString(s.get("M").toByte("1;2;3".toCharArray())));

		// A schema with no field marked as the ID is rejected.
		String noId = hidden.replace("<idField>true</idField>", "");
		try {
			new DocumentSchema(JAXB.unmarshal(new StringReader(noId), CollectionSetting.class));
			fail("no ID field");
		} catch (NxException expected) {
		}
		// Renaming M to k clashes with K, since names are compared without regard to case.
		String twice = hidden.replace("<id>M</id>", "<id>k</id>");
		try {
			new DocumentSchema(JAXB.unmarshal(new StringReader(twice), CollectionSetting.class));
			fail("a name given twice");
		} catch (NxException expected) {
		}
		// Only the M field of this schema was declared multiple.
		assertFalse(s.get("K").isMultiple());
	}
}
