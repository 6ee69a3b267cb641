/*
 * Checks that the model parts listed in a conf file merge into one XML model that Engine can build
 * and run, once through ModelMerger with a classpath conf and once through MergeModelUtil writing
 * a gzip file that MergedModel.fromFile reads back. Both paths end in createEngine, which installs
 * the test configuration first, and then in assertDoubleOfAIsComputed, which feeds 21 into p1.a
 * and expects 42 in p2.double. The replacement map fills placeholders such as ${model}, and a
 * placeholder with no entry makes the merge fail.
 */
package ch.fendenix.tax.common.engine.modelloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.util.MergeModelUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelMergerTest {

	/**
	 * Classpath resource listing the part files to merge; the same parts are reached by file in
	 * the third test.
	 */
	private static final String CONF = "ch/fendenix/tax/common/engine/modelloader/model.conf";

	@Test
	void mergedModelFilesMakeOneEngine() throws Exception {
		// The map supplies the value for the ${model} placeholder, which ends up as the engine id
		// checked below.
		MergedModel merged = ModelMerger.newInstance().merge(ModelSources.fromClasspath(CONF), Map.of("model", "merged"));
		assertTrue(merged.asString().startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));

		Engine engine = createEngine(merged.asString());

		assertEquals("merged", engine.getId(), "the first model-root line is kept, with its replacement");
		assertDoubleOfAIsComputed(engine);
	}

	@Test
	void aMissingReplacementFailsTheMerge() throws Exception {
		IllegalStateException e = assertThrows(IllegalStateException.class,
			() -> ModelMerger.newInstance().merge(ModelSources.fromClasspath(CONF), Map.of()));
		// The failure message names the unfilled placeholder, so a maintainer can see which key is
		// missing.
		assertTrue(e.getMessage().contains("${model}"), e.getMessage());
	}

	@Test
	void mergeModelUtilWritesACompressedModelFile(@TempDir Path dir) throws Exception {
		// The directory holding part1.xml on the test classpath, against which the relative names
		// in the conf are resolved.
		File baseDir = new File(getClass().getResource("part1.xml").toURI()).getParentFile();
		// The conf holds a comment line and a blank line between the two parts, so the util must
		// skip both to reach part2.xml.
		Path conf = Files.writeString(dir.resolve("model.conf"), "part1.xml\n# comment\n\npart2.xml\n");
		Path out = dir.resolve("model.xml.gz");

		new MergeModelUtil(baseDir, conf.toFile()).merge(out.toFile());
		Engine engine = createEngine(MergedModel.fromFile(out).asString());

		// With no replacement map, the model-root line of the last part decides the id.
		assertEquals("second", engine.getId(), "the last model-root line is kept");
		assertDoubleOfAIsComputed(engine);
	}

	private static Engine createEngine(String xml) throws Exception {
		// Makes the test configuration the current ApplicationConfig instance before the engine is
		// built.
		TestApplicationConfig.install();
		return Engine.createEngine(xml, null, false);
	}

	private static void assertDoubleOfAIsComputed(Engine engine) {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		ModelItemDTO a = new ModelItemDTO(21L);
		a.setTouched();
		// The touched input item 21 goes in and the engine writes derived items into dm.
		engine.update(dm, Map.of("p1.a", a), true);
		// 21 doubled gives 42; the value is read through Number so any numeric type the engine
		// stores passes.
		assertEquals(42.0, ((Number) dm.get("p2.double").getValue()).doubleValue());
	}
}
