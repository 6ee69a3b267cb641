/*
 * Imports table rows whose model keys carry two indices: a document index for the first '#' and a
 * cell index for the second. Nested modules are skipped by overReadNext.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import java.io.IOException;

public class SimpleSubsystemTableContentImporter extends AbstractImporter
{

	private int dokumentIndex;

	private int zelleIndex;

	private final int zelleIndexStart;

	public SimpleSubsystemTableContentImporter(ImportContext ctx, int zelleIndexStart)
	{
		super(ctx);
		this.zelleIndexStart = zelleIndexStart;
		this.zelleIndex = zelleIndexStart;
	}

	public SimpleSubsystemTableContentImporter(ImportContext ctx)
	{
		this(ctx, 90000);

	}

	public void setDokumentIndex(int dokumentIndex)
	{
		// Switching to another document restarts the cell count. Setting the same index again
		// keeps the running count.
		if (this.dokumentIndex != dokumentIndex)
		{
			this.zelleIndex = zelleIndexStart;
		}
		this.dokumentIndex = dokumentIndex;
	}

	@Override
	public void importSubsystem() throws ImportException, IOException
	{
		super.importSubsystem();
		// The increment runs after the subsystem is read, so all its fields share one cell index.
		// For example, the rows use 90000, then 90001.
		this.zelleIndex++;
	}

	@Override
	protected void importField(int key, String line) throws ImportException, IOException
	{
		doImport(key, line, this.dokumentIndex, this.zelleIndex);
	}

	@Override
	protected void importModule(int key) throws ImportException, IOException
	{
		overReadNext();
	}

}
