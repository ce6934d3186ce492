/*
 * Stand-in for the host server's XML message (aiur.stargate, not to be had): carries a JAXB-bound
 * setting object as XML. Its data is the setting's class name and the XML (an int length, -1 for
 * no setting, then the UTF-8 bytes). The context path names the package of the setting classes;
 * the stand-in binds through the class of the object itself, so it keeps no use for it.
 */
package aiur.stargate.msg.type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import aiur.stargate.msg.Transmitable;

public class XmlT extends Transmitable {
	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private Object setting;

	private XmlT() {
	}

	public XmlT(Object setting, String contextPath) {
		this.setting = setting;
	}

	public Object getSettingObject() {
		return setting;
	}

	protected void writeData(DataOutput out) throws IOException {
		if (setting == null) {
			out.writeUTF("");
			out.writeInt(-1);
			return;
		}
		byte[] xml = toXml(setting);
		out.writeUTF(setting.getClass().getName());
		out.writeInt(xml.length);
		out.write(xml);
	}

	protected void readData(DataInput in) throws IOException {
		String type = in.readUTF();
		int length = in.readInt();
		if (length < 0)
			return;
		byte[] xml = new byte[length];
		in.readFully(xml);
		try {
			setting = fromXml(xml, Class.forName(type));
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown setting type : " + type, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static byte[] toXml(Object setting) throws IOException {
		Class c = setting.getClass();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Object root = setting;
			if (!c.isAnnotationPresent(XmlRootElement.class))
				root = new JAXBElement(new QName(c.getSimpleName()), c, setting);
			context(c).createMarshaller().marshal(root, out);
		} catch (JAXBException e) {
			throw new IOException("Cannot write setting as XML : " + c.getName(), e);
		}
		return out.toByteArray();
	}

	private static Object fromXml(byte[] xml, Class<?> c) throws IOException {
		try {
			return context(c).createUnmarshaller().unmarshal(new StreamSource(new ByteArrayInputStream(xml)), c).getValue();
		} catch (JAXBException e) {
			throw new IOException("Cannot read setting from XML : " + c.getName(), e);
		}
	}

	private static JAXBContext context(Class<?> c) throws JAXBException {
		JAXBContext context = CONTEXTS.get(c);
		if (context == null) {
			context = JAXBContext.newInstance(c);
			CONTEXTS.put(c, context);
		}
		return context;
	}
}
