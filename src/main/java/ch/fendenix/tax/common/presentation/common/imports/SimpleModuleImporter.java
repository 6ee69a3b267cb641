package ch.fendenix.tax.common.presentation.common.imports;

import java.io.IOException;

/**
 * SimpleModuleImporter verneint die Abhaengigkeit von dem Index und importiert
 * nur die einmaligen Objekte, das heisst ohne Index
 *
 */
public class SimpleModuleImporter extends AbstractImporter
{

	public SimpleModuleImporter(ImportContext ctx)
	{
		super(ctx);
	}

	/**
	 * Fields are stored without index substitution.
	 */
	@Override
	protected void importField(int key, String line) throws ImportException, IOException
	{
		doImport(key, line);
	}

	/**
	 * Nested modules are skipped completely up to their end tag.
	 */
	@Override
	protected void importModule(int key) throws ImportException, IOException
	{
		overReadNext();
	}

}
