/*
 * Fills the first '#' of each model key with the cell index, starting at 90000 unless another
 * start is given. Modules met inside a subsystem are skipped by overReadNext.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import java.io.IOException;

/**
 * SimpleTableContentImporter importiert Tabelleninhalte mit einem Zellenindex,
 * der pro Subsystem erhoeht wird
 *
 */
public class SimpleTableContentImporter extends AbstractImporter
{

	protected int zelleIndex;

	public SimpleTableContentImporter(ImportContext ctx, int zelleIndexStart)
	{
		super(ctx);
		this.zelleIndex = zelleIndexStart;
	}

	public SimpleTableContentImporter(ImportContext ctx)
	{
		this(ctx, 90000);

	}

	@Override
	public void importSubsystem() throws ImportException, IOException
	{
		super.importSubsystem();
		// The increment comes after reading, so every field of one subsystem gets the same index
		// and the next subsystem gets the next one.
		this.zelleIndex++;
	}

	@Override
	protected void importField(int key, String line) throws ImportException, IOException
	{
		doImport(key, line, this.zelleIndex);
	}

	@Override
	protected void importModule(int key) throws ImportException, IOException
	{
		overReadNext();
	}

}
