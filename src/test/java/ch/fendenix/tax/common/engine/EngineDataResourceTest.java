/*
 * Checks that calc constants are read through a data resource supplied by the host application.
 * YearConstants reads constants.txt into a map from year to key to value. DataResourceImpl hands
 * that map to the engine. Each constant element looks up "rate" with the year from k.year, so
 * changing only the year changes both calcs, and a year that is not in the file makes the update
 * fail.
 */
package ch.fendenix.tax.common.engine;

import static ch.fendenix.tax.common.engine.EngineTestSupport.dataModel;
import static ch.fendenix.tax.common.engine.EngineTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.util.ClassPathResourceProvider;
import ch.fendenix.tax.common.engine.util.Resource;
import ch.fendenix.tax.common.engine.util.ResourceLineIterator;
import ch.fendenix.tax.common.engine.util.ResourceProvider;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EngineDataResourceTest {

	/**
	 * The host application's data resource: constants.txt next to this class, one constant per line
	 * as year, key and value, looked up by year.
	 */
	private static final class YearConstants extends DataResourceBase {
		YearConstants() {
			super(new ClassPathResourceProvider("", EngineDataResourceTest.class));
		}

		@Override
		protected Resource getResource(String code) {
			return new Resource() {
				@Override
				public Map<?, ?> parse(ResourceProvider provider) throws IOException {
					Map<String, Map<String, String>> byYear = new HashMap<>();
					// The file name is the resource code plus ".txt"; try-with-resources closes
					// the reader even when parsing fails.
					try (Reader reader = provider.getReader(code + ".txt")) {
						ResourceLineIterator lines = new ResourceLineIterator(reader);
						while (lines.hasNext()) {
							// Each line is split into three fields: year, key and value. A later
							// line with the same year and key replaces the earlier value.
							String[] t = lines.splitNext(3);
							byYear.computeIfAbsent(t[0], y -> new HashMap<>()).put(t[1], t[2]);
						}
					}
					return byYear;
				}

				@Override
				public int getIndirectionLevelCount() {
					// One indirection level, matching the single absRef1 attribute that each
					// constant in the test model uses.
					return 1;
				}
			};
		}
	}

	@Test
	void constantsAreReadThroughTheDataResource() throws Exception {
		String logic = """
			<module name="k">
			  <text name="year" pKey="Y"/>
			  <value name="income" pKey="I"/>
			  <calc name="rate" pKey="R"><constant key="rate" class="java.math.BigDecimal" absRef1="k.year"/></calc>
			  <calc name="deduction" pKey="D">
			    <abs-ref name="k.income"/><constant key="rate" class="java.math.BigDecimal" absRef1="k.year"/><multiply/>
			  </calc>
			</module>
			""";
		// The config is installed before createEngine, in the same order as
		// EngineTestSupport.engine.
		TestApplicationConfig.install();
		Engine engine = Engine.createEngine(EngineTestSupport.model("constants", logic, ""),
			new DataResourceImpl(new YearConstants(), null), false);
		Map<String, ModelItemDTO> dm = dataModel();

		// For 2024 the rate is 0.25, so the deduction is 200 * 0.25 = 50.
		engine.update(dm, values("k.year", "2024", "k.income", 200L), true);
		assertEquals(new BigDecimal("0.25"), dm.get("k.rate").getValue());
		assertEquals(50.0, ((Number) dm.get("k.deduction").getValue()).doubleValue());

		// Only the year changes; income 200 stays in dm, and the 2023 rate of 0.10 gives 200 *
		// 0.10 = 20.
		engine.update(dm, values("k.year", "2023"), true);
		assertEquals(new BigDecimal("0.10"), dm.get("k.rate").getValue());
		assertEquals(20.0, ((Number) dm.get("k.deduction").getValue()).doubleValue());

		// constants.txt has no entry for 1999. The update throws, and its cause names the key and
		// the year as "rate/1999".
		RuntimeException e = assertThrows(RuntimeException.class, () -> engine.update(dm, values("k.year", "1999"), true));
		assertEquals("Could not find constant value for: rate/1999", e.getCause().getMessage());
	}
}
