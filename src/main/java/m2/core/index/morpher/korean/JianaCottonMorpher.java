/*
 * Wraps the Jiana Cotton analyzer as a morph analyzer. The constructor reads the home directory
 * and the compound-noun option from properties, openImpl builds the extractor and one reusable
 * buffer from them, analyze runs text through that buffer, and closeImpl releases both, so
 * openImpl must run before analyze.
 */
package m2.core.index.morpher.korean;

import aiur.forge.util.M2SEnv;
import aiur.nexus.setting.client.SettingManagerClient;

import com.diquest.jiana.morph.CottonBuffer;
import com.diquest.jiana.morph.JianaCotton;

import java.util.Properties;

import m2.core.index.morpher.AbstractMorphAnalyzer;
import m2.core.index.morpher.MorphResult;

public class JianaCottonMorpher extends AbstractMorphAnalyzer
{
	public final static String JIANA_HOME = "JIANA_HOME";
	public final static String USE_COMPOUND_NOUN = "USE_COMPOUND_NOUN";

	/**
	 * Default home, replaced only when the JIANA_HOME property is present.
	 */
	private String jianaHome = M2SEnv.getHome() + "/resources/korean";
	private JianaCotton extractor;
	private boolean useCompoundNoun = false;
	private CottonBuffer cb;

	@Override
	protected void closeImpl()
	{
		cb = null;
		extractor.fine();
	}

	@Override
	protected void openImpl()
	{
		extractor = new JianaCotton();

		// the analysis option flags differ between Jiana versions
		String jianaVersion = SettingManagerClient.getInstance().getNexusSetting().getBusinessSetting().getJianaVersion();
		// Version "1.5" gets one pair of option bytes and every other version gets the other pair;
		// useCompoundNoun picks within the pair.
		if (jianaVersion.equals("1.5"))
		{			
			extractor.init(jianaHome, useCompoundNoun ? (byte) 33 : (byte) 32);
		}
		else
		{			
			extractor.init(jianaHome, useCompoundNoun ? (byte) 1 : (byte) 0);
		}

		cb = new CottonBuffer();
	}

	public JianaCottonMorpher(Properties prop)
	{
		super(prop);
		
		String property = prop.getProperty(JIANA_HOME);
		if (property != null)
			jianaHome = property;
		property = prop.getProperty(USE_COMPOUND_NOUN);
		// Boolean.parseBoolean gives false for any value except "true" in any case.
		if (property != null)
			useCompoundNoun = Boolean.parseBoolean(property);
	}
	
	public MorphResult analyze(char[] contents, int offset, int length)
	{
		// The slice is copied to an exact-length array so the buffer sees only contents[offset,
		// offset+length); the single buffer is reused on every call.
		char[] input = new char[length];
		System.arraycopy(contents, offset, input, 0, length);
		
		cb.init(input);
		extractor.analyze(cb);
		return new JianaMorphResult(cb);
	}

}
