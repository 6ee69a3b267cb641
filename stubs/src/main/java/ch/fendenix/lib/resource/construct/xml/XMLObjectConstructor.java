// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ch.fendenix.lib.resource.construct.ConstructionException;

/**
 * Builds an object from an XML resource: the resource is loaded through the factory's locator, the document
 * is read into {@link Element}s and the root element is handed to the parser registered for its name. No DTD
 * or other external entity is loaded.
 */
public class XMLObjectConstructor {
	private final ParserFactory factory;

	public XMLObjectConstructor(@NonNull ParserFactory factory) {
		this.factory = factory;
	}

	/**
	 * @param resourceName name passed to the locator
	 * @param flag unused
	 * @return the object built by the root element's parser
	 */
	public @Nullable Object construct(@NonNull String resourceName, boolean flag) throws ConstructionException {
		Element root;
		try (InputStream in = factory.getResourceLocator().getResourceAsStream(resourceName)) {
			root = read(in);
		} catch (ResourceNotFoundException | IOException | SAXException | ParserConfigurationException e) {
			throw new ConstructionException("cannot read resource " + resourceName + ": " + e.getMessage(), e);
		}
		try {
			return factory.getParser(root.getName()).parse(root, factory).getObject();
		} catch (ParserNotRegisteredException | ElementParserException | RuntimeException e) {
			throw new ConstructionException("cannot construct " + root + ": " + e.getMessage(), e);
		}
	}

	private static Element read(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(false);
		spf.setValidating(false);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = spf.newSAXParser();
		parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		TreeHandler handler = new TreeHandler();
		parser.parse(new InputSource(in), handler);
		if (handler.root == null) {
			throw new SAXException("no root element");
		}
		return handler.root;
	}

	private static final class TreeHandler extends DefaultHandler {
		private @Nullable Element root;
		private @Nullable Element current;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Element element = new Element(qName, current);
			for (int i = 0; i < attributes.getLength(); i++) {
				element.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
			if (root == null) {
				root = element;
			}
			current = element;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			current = current == null ? null : current.getParent();
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// no external entity is ever loaded
			return new InputSource(new java.io.StringReader(""));
		}
	}
}
