/*
 * Stand-in for the remote web service (part of stubs/server): lenient reading of the request
 * bodies. Requests are read with DOM, not with Simple XML, because the app's request classes
 * reject empty required strings and some cannot be constructed outside the app.
 */
package stubserver;

import com.vellevan.collectlibrary.requests.EGRTErrorCode;
import com.vellevan.rdmscollect.utils.DateMatcher;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.transform.Transform;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: children by name, text, string lists, and filling the app's DTOs field by field
 * from the elements named by their Simple XML annotations. Unknown elements and attributes are
 * ignored.
 */
final class Xml {

	private Xml() {
	}

	/**
	 * Parses a request body; anything that is not XML is GarbledData.
	 */
	static Element parse(byte[] body) throws Service.Fault {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			throw new Service.Fault(EGRTErrorCode.GarbledData, "Request body is not valid XML: " + e.getMessage());
		}
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element child(Element e, String name) {
		for (Element c : children(e)) {
			if (c.getTagName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The text of the named child, or null when there is no such child.
	 */
	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}

	/**
	 * The texts of the entries of the named list element; an absent list gives an empty list.
	 */
	static List<String> strings(Element e, String name) {
		List<String> list = new ArrayList<>();
		Element c = child(e, name);
		if (c != null) {
			for (Element entry : children(c)) {
				list.add(entry.getTextContent());
			}
		}
		return list;
	}

	/**
	 * Sets each annotated field of dto whose element is present, in the form Simple XML would
	 * read it (dates through the app's DateMatcher). A value that does not convert is GarbledData.
	 */
	static <T> T fill(T dto, Element e) throws Service.Fault {
		for (Class<?> c = dto.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				org.simpleframework.xml.Element el = f.getAnnotation(org.simpleframework.xml.Element.class);
				ElementList list = f.getAnnotation(ElementList.class);
				if (el == null && list == null) {
					continue;
				}
				String name = el != null ? el.name() : list.name();
				Element c2 = child(e, name.isEmpty() ? f.getName() : name);
				if (c2 == null) {
					continue;
				}
				try {
					f.setAccessible(true);
					if (list != null) {
						Class<?> type = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
						List<Object> values = new ArrayList<>();
						for (Element entry : children(c2)) {
							values.add(type == String.class || type == Integer.class
								? value(type, entry.getTextContent())
								: fill(type.newInstance(), entry));
						}
						f.set(dto, values);
					} else {
						f.set(dto, value(f.getType(), c2.getTextContent()));
					}
				} catch (Service.Fault fault) {
					throw fault;
				} catch (Exception ex) {
					throw new Service.Fault(EGRTErrorCode.GarbledData, "Bad value for " + f.getName() + ": " + ex.getMessage());
				}
			}
		}
		return dto;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object value(Class<?> type, String text) throws Exception {
		String v = text.trim();
		if (type == String.class) {
			return text;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(v);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(v);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(v);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(v);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(v);
		} else if (type == Date.class) {
			return date(v);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, v);
		}
		throw new IllegalArgumentException("unsupported type " + type.getName());
	}

	/**
	 * Reads a date in the wire format, with the same class the app uses.
	 */
	@SuppressWarnings("unchecked")
	static Date date(String text) throws Exception {
		Transform<Date> t = new DateMatcher().match(Date.class);
		return t.read(text.trim());
	}

	/**
	 * Writes a date in the wire format, with the same class the app uses.
	 */
	@SuppressWarnings("unchecked")
	static String date(Date d) throws Exception {
		Transform<Date> t = new DateMatcher().match(Date.class);
		return t.write(d);
	}
}
