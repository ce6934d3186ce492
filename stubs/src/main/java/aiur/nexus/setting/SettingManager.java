/*
 * Stand-in for the host server's setting manager (aiur.nexus, not to be had): only the copy of a
 * setting object.
 */
package aiur.nexus.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import aiur.nexus.common.NxException;
import aiur.stargate.msg.Transmitable;
import aiur.stargate.msg.type.XmlT;

public class SettingManager {

	/** A deep copy of a JAXB-bound setting, made through its XML. */
	public static Object copyData(Object setting, String contextPath) throws NxException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlT(setting, contextPath).writeTo(out);
			return ((XmlT) Transmitable.readFrom(new ByteArrayInputStream(out.toByteArray()))).getSettingObject();
		} catch (IOException e) {
			throw new NxException("SettingManager", "[ERROR] copy setting", "Cannot copy setting : " + contextPath, e);
		}
	}
}
