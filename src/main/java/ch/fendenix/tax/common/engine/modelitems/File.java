/*
 * Models an item whose content is persisted as a file identified by a file id. It uses a file
 * persistence hint instead of the simple value hint. Its default is a touched DTO with a null
 * value, and it always reports an initial green state. The XML factory requires the name, fileId
 * and pKey attributes and accepts only validator children.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.FilePersistenceHint;
import ch.fendenix.tax.common.engine.persistence.FilePersistenceParam;
import ch.fendenix.tax.common.engine.persistence.PersistenceHint;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class File extends LogicModelItem {

	public File(
		@NonNull final String name,
		@NonNull final String fileId,
		@NonNull final String persistenceKeyTemplate,
		final boolean readonly,
		final boolean readonlyIfTransparent) {
		// Import is fixed to "false" and barcode to false. The hint must be built before the base
		// constructor runs, which is why buildHint is static.
		super(name, null, persistenceKeyTemplate, readonly, "false", readonlyIfTransparent, false, buildHint(fileId));
	}

	@Override protected @Nullable ModelItemDTO getDefaultValue(final ProtectedMap dataModel, final String dataModelKey) {
		// Each call builds a new DTO with a null value and the number 1 and marks it touched, so
		// the default object is never shared between entries.
		ModelItemDTO fileDTO = new ModelItemDTO(null, 1);
		fileDTO.setTouched();
		return fileDTO;
	}

	private static @NonNull PersistenceHint<FilePersistenceParam> buildHint(@NonNull final String fileId) {
		// requireNonNull makes a null fileId fail here with NullPointerException, even though the
		// parameter is annotated non-null.
		return new FilePersistenceHint(new FilePersistenceParam(Objects.requireNonNull(fileId)));
	}

	@Override
	public boolean hasAnInitialGreenState() {
		// Returns true regardless of configuration or data.
		return true;
	}

	public static class XMLFactory implements ElementParser {

		public XMLFactory() {
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<Validator> validators = new ArrayList<>();
			List<Element> elements = element.getChildren();

			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					// Any non-validator child, or a child without a registered parser, aborts
					// parsing with ElementParserException.
					if (ref instanceof Validator) {
						validators.add((Validator)ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			Engine.setMandatory(element, validators);

			File result = new File(
				Objects.requireNonNull(element.getAttributeValue("name"), "Attribute 'name' required"),
				Objects.requireNonNull(element.getAttributeValue("fileId"), "Attribute 'fileId' required"),
				Objects.requireNonNull(element.getAttributeValue("pKey"), "Attribute 'pKey' required"),
				Boolean.valueOf(element.getAttributeValue("readonly")),
				Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")));
			for (Validator v : validators){
				result.addValidator(v);
			}
			return new ClassObjectPair(File.class, result);
		}
	}

}
