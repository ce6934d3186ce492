/*
 * Adapts the Jpiana analyzer to MorphAnalyzer. The resource directory defaults to the m2 home plus
 * resources/japanese, and a JPIANA_HOME property overrides it. openImpl creates and initializes
 * the engine, which analyze needs. closeImpl releases it through fine.
 */
package m2.core.index.morpher.japanese;

import aiur.forge.util.M2SEnv;

import com.diquest.jpiana.analyze.Jpiana;

import java.util.Properties;

import m2.core.index.morpher.AbstractMorphAnalyzer;
import m2.core.index.morpher.MorphResult;

public class JpianaMorpher extends AbstractMorphAnalyzer {
	public static final String JPIANA_HOME = "JPIANA_HOME";
	private String jpianaHome = M2SEnv.getHome()+"/resources/japanese";
	private Jpiana extractor;

	public JpianaMorpher(Properties prop) {
		super(prop);
		String property = prop.getProperty(JPIANA_HOME);
		if (property != null) {
			jpianaHome = property;
		}
	}

	protected void closeImpl() {
		extractor.fine();
	}

	protected void openImpl() {
		extractor = new Jpiana();
		extractor.init(jpianaHome, 10);
	}

	@Override
	public MorphResult analyze(char[] contents, int offset, int length) {
		// Copies only the requested slice, so Jpiana's term starts are relative to offset, not to
		// the start of contents.
		return new JpianaMorphResult(extractor.analyze(java.util.Arrays.copyOfRange(contents, offset, offset + length)));
	}
}
