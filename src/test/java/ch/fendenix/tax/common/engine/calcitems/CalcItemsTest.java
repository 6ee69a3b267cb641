/*
 * Checks the calc operations of the logic model against worked numbers. One engine, created before
 * all tests from LOGIC, defines module c, where every calc reads the inputs x, y, s, f and yr. A
 * test writes inputs through update, which recomputes the calcs into the same map, and reads each
 * result back with value. The engine is shared, but every test starts from a new map.
 */
package ch.fendenix.tax.common.engine.calcitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calc items are stack operations in postfix document order; each calc below reads the inputs
 * x, y, s and f of module c.
 */
class CalcItemsTest {

	/**
	 * Operands come before their operator; for example diff pushes c.x and c.y, and minus then
	 * gives x − y.
	 */
	private static final String LOGIC = """
		<module name="c" title="Calc">
		  <value name="x" pKey="X"/><value name="y" pKey="Y"/><text name="s" pKey="S"/><bool name="f" pKey="F"/><value name="yr" pKey="YR"/>
		  <calc name="diff"><abs-ref name="c.x"/><abs-ref name="c.y"/><minus/></calc>
		  <calc name="quot"><abs-ref name="c.x"/><abs-ref name="c.y"/><divide/></calc>
		  <calc name="rounded"><abs-ref name="c.x"/><abs-ref name="c.y"/><divide/><round decimalPlaces="1"/></calc>
		  <calc name="pct"><abs-ref name="c.x"/><abs-ref name="c.y"/><percent/></calc>
		  <calc name="big"><abs-ref name="c.x"/><greater than="10"/></calc>
		  <calc name="bigz"><abs-ref name="c.x"/><greater-null-as-zero than="-1"/></calc>
		  <calc name="range"><abs-ref name="c.x"/><in-range from="0" to="7" to-incl="false"/></calc>
		  <calc name="maxv"><abs-ref name="c.x"/><abs-ref name="c.y"/><max-value/></calc>
		  <calc name="zmin"><abs-ref name="c.x"/><zero-min/></calc>
		  <calc name="pick"><if><test><abs-ref name="c.f"/></test><then><abs-ref name="c.x"/></then><else><abs-ref name="c.y"/></else></if></calc>
		  <calc name="coal"><abs-ref name="c.x"/><abs-ref name="c.y"/><coalesce count="2"/></calc>
		  <calc name="joined"><abs-ref name="c.s"/><abs-ref name="c.x"/><concat separator="-"/></calc>
		  <calc name="part"><abs-ref name="c.s"/><substring start="1" end="3"/></calc>
		  <calc name="yend"><abs-ref name="c.yr"/><year-end/></calc>
		  <calc name="both"><abs-ref name="c.f"/><abs-ref name="c.x"/><not-null/><and/></calc>
		</module>
		""";

	/**
	 * Shared by both tests; each test hands in its own data model map.
	 */
	private static Engine engine;

	@BeforeAll
	static void createEngine() throws Exception {
		TestApplicationConfig.install();
		// The wizard and expert models are empty, so only the logic model defines the items.
		engine = Engine.createEngine("<model-root name=\"calc-items\"><logic-model>" + LOGIC
			+ "</logic-model><wizard-display-model/><expert-display-model/></model-root>", null, false);
	}

	@Test
	void calcItemsComputeFromTheInputs() {
		// Inputs are x = 7, y = 3, s = "abcdef", f = true and yr = 2024.
		Map<String, ModelItemDTO> dm = update(new HashMap<>(), "c.x", 7L, "c.y", 3L, "c.s", "abcdef", "c.f", true, "c.yr", 2024L);

		assertEquals(4L, value(dm, "diff"));
		assertEquals(7.0 / 3, (Double) value(dm, "quot"), 1e-9);
		// 7 / 3 = 2.333…, which rounds to 2.3 at one decimal place; pct is 7 · 3 / 100 = 0.21.
		assertEquals(2.3, value(dm, "rounded"));
		assertEquals(0.21, value(dm, "pct"));
		assertEquals(false, value(dm, "big"));
		// bigz gives 7 > −1, so true; range gives false because 7 is not below the exclusive upper
		// limit 7.
		assertEquals(true, value(dm, "bigz"));
		assertEquals(false, value(dm, "range"), "the upper limit is exclusive");
		assertEquals(7L, value(dm, "maxv"));
		assertEquals(7L, value(dm, "zmin"));
		assertEquals(7L, value(dm, "pick"));
		assertEquals(7L, value(dm, "coal"));
		// s and x are joined with "-"; substring from 1 to 3 of "abcdef" gives "bc", so the start
		// is included and the end is not.
		assertEquals("abcdef-7", value(dm, "joined"));
		assertEquals("bc", value(dm, "part"));
		assertEquals(true, value(dm, "both"));
		// yend is the last millisecond of 2024 in the application time zone.
		Calendar end = Calendar.getInstance(ApplicationConfig.TIMEZONE);
		end.clear();
		end.set(2024, Calendar.DECEMBER, 31, 23, 59, 59);
		end.set(Calendar.MILLISECOND, 999);
		assertEquals(end.getTime(), value(dm, "yend"));

		// 6 / 2 = 3 divides exactly, so quot stays a Long, and 6 lies inside [0, 7).
		update(dm, "c.x", 6L, "c.y", 2L);
		assertEquals(3L, value(dm, "quot"), "an exact division of Longs stays a Long");
		assertEquals(true, value(dm, "range"));
	}

	@Test
	void nullInputsFollowEachItemsRule() {
		// With y = −4, the results below show which input each item fell back to once x becomes
		// null.
		Map<String, ModelItemDTO> dm = update(new HashMap<>(), "c.x", 7L, "c.y", -4L, "c.s", "a", "c.f", false);
		update(dm, "c.x", null);

		// Null x counts as 0: diff = 0 − (−4) = 4 and quot = 0 / −4 = 0.
		assertEquals(4L, value(dm, "diff"), "a single null counts as 0");
		assertEquals(0L, value(dm, "quot"));
		assertNull(value(dm, "big"), "a comparison with null gives null");
		// bigz treats null as 0, and 0 > −1.
		assertEquals(true, value(dm, "bigz"));
		assertNull(value(dm, "range"));
		assertEquals(-4L, value(dm, "maxv"), "max-value ignores nulls");
		assertNull(value(dm, "zmin"));
		// f is false, so pick takes y; coalesce skips the null x; joined drops the null x together
		// with its separator and gives "a"; both is false because f is false.
		assertEquals(-4L, value(dm, "pick"));
		assertEquals(-4L, value(dm, "coal"));
		assertEquals("a", value(dm, "joined"));
		assertEquals(false, value(dm, "both"));

		// y = 0 forces a division by zero.
		update(dm, "c.x", 5L, "c.y", 0L);
		assertNull(value(dm, "quot"), "division by zero gives null");
	}

	/**
	 * Arguments alternate key and value; every value is wrapped in a touched DTO, and the map
	 * passed in is returned so that calls can be chained.
	 */
	private static Map<String, ModelItemDTO> update(Map<String, ModelItemDTO> dm, Object... keysAndValues) {
		Map<String, ModelItemDTO> values = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			ModelItemDTO dto = new ModelItemDTO(keysAndValues[i + 1]);
			dto.setTouched();
			values.put((String) keysAndValues[i], dto);
		}
		engine.update(dm, values, true);
		// c.x stays in the map even after it is set to null, so the check holds after every call
		// in this class.
		assertTrue(dm.containsKey("c.x"));
		return dm;
	}

	/**
	 * The calc name is looked up inside module c; an unknown name finds no entry in the map.
	 */
	private static Object value(Map<String, ModelItemDTO> dm, String calc) {
		return dm.get("c." + calc).getValue();
	}
}
