/*
 * Reads an XML resource into a DOM document, then maps its root element to an
 * XmlSubsystemDescriptor holding the root's name and description attributes plus one symbolic-name
 * and version range pair per bundle element. Calls flow from parse to readDocument, then
 * parseSubsystemElement, which calls parseBundleElement once per bundle to append to a list it
 * owns. XML read or parse failures surface as KernelException, while a bundle without a symbolic
 * name aborts the whole parse with SubsystemDescriptorParseException, so no partial descriptor is
 * returned.
 */
package com.velrerix.server.kernel.core.internal.install;

import com.velrerix.server.common.math.OrderedPair;
import com.velrerix.server.kernel.core.KernelException;
import com.velrerix.server.kernel.core.diagnostics.KernelLogEvent;
import com.velrerix.server.osgi.manifest.VersionRange;
import com.velrerix.server.serviceability.logging.LogService;
import com.velrerix.server.serviceability.logging.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Simple class that parses a single {@link SubsystemDescriptor} from an xml configuration {@link Resource}.
 * 
 */
public final class XmlSubsystemDescriptorParser {

	private static final String NAME_ATTRIBUTE = "name";

	private static final String DESCRIPTION_ATTRIBUTE = "description";

	private static final String BUNDLE_ELEMENT = "bundle";

	private static final String SYMBOLIC_NAME_ATTRIBUTE = "symbolic-name";

	private static final String VERSION_ATTRIBUTE = "version";

	/** The Logging service */
	private static final LogService LOGGER = LogServiceFactory.getLogService();

	/**
	 * Parse the subsystem descriptor xml resource, <code>xmlResource</code>, into a {@link SubsystemDescriptor}.
	 * 
	 * @param xmlResource underlying resource
	 * @return parsed {@link SubsystemDescriptor}
	 */
	public SubsystemDescriptor parse(Resource xmlResource) throws KernelException {
		Document document = readDocument(xmlResource);
		// The root element is taken as the subsystem element whatever its tag name, since its tag
		// is never checked.
		Element subsystemElement = document.getDocumentElement();

		return parseSubsystemElement(subsystemElement);
	}

	@SuppressWarnings("PMD.ForLoopVariableCount")
	private XmlSubsystemDescriptor parseSubsystemElement(Element subsystemElement) {
		String name = subsystemElement.getAttribute(NAME_ATTRIBUTE);
		String description = subsystemElement.getAttribute(DESCRIPTION_ATTRIBUTE);

		// Matches bundle elements at any depth below the root, in document order, so nested bundle
		// elements also become definitions.
		NodeList bundleNodes = subsystemElement.getElementsByTagName(BUNDLE_ELEMENT);

		// Sized to the node count because each bundle either adds exactly one pair or throws; this
		// list is handed to the descriptor as is.
		List<OrderedPair<String, VersionRange>> bundleDefinitions = new ArrayList<OrderedPair<String, VersionRange>>(
				bundleNodes.getLength());

		for (int i = 0; i < bundleNodes.getLength(); i++) {
			Element bundleElement = (Element) bundleNodes.item(i);
			parseBundleElement(bundleElement, bundleDefinitions);
		}

		return new XmlSubsystemDescriptor(name, description, bundleDefinitions);
	}

	private void parseBundleElement(Element bundleElement,
			List<OrderedPair<String, VersionRange>> bundleDefinitions) {
		String bundleSymbolicName = bundleElement.getAttribute(SYMBOLIC_NAME_ATTRIBUTE);
		// A symbolic name that is absent or only whitespace fails the parse; for example
		// symbolic-name="  " is logged with the offending element and then thrown.
		if (!StringUtils.hasText(bundleSymbolicName)) {
			LOGGER.log(KernelLogEvent.PARSE_DESCRIPTOR_BUNDLE_SYMBOLIC_NAME_MISSING, bundleElement);
			throw new SubsystemDescriptorParseException("Bundle symbolic name is missing");
		}

		String bundleVersion = bundleElement.getAttribute(VERSION_ATTRIBUTE);

		// The version attribute is passed to VersionRange without any check here, so an absent or
		// malformed version is left to VersionRange.
		bundleDefinitions.add(new OrderedPair<String, VersionRange>(bundleSymbolicName, new VersionRange(bundleVersion)));
	}

	private Document readDocument(Resource xmlResource) throws KernelException {
		try {
			DocumentBuilderFactory documentBuilderFactory = createDocumentBuilderFactory();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			return documentBuilder.parse(xmlResource.getInputStream());
		} catch (Exception e) {
			// Any failure building the parser, opening the stream or parsing, including malformed
			// XML, becomes one KernelException with the cause kept.
			throw new KernelException("Exception reading subsystem descriptor", e);
		}
	}

	private DocumentBuilderFactory createDocumentBuilderFactory() {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Refuse external entities so a descriptor cannot pull in local files or remote content
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features; keep its defaults
		}
		// Entity references stay as reference nodes in the tree rather than being replaced by
		// their text.
		documentBuilderFactory.setExpandEntityReferences(false);
		return documentBuilderFactory;
	}
}
