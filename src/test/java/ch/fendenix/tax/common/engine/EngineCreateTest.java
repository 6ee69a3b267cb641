/*
 * Checks that Engine.createEngine turns the XML model from EngineTestSupport into a logic model of
 * typed items, each with validators, option items, table index shapes and persistence key
 * templates. It also checks that faulty models fail with a ConstructionException whose text names
 * the problem. A last test checks that tables sharing a common member are joined into one shared
 * group.
 */
package ch.fendenix.tax.common.engine;

import static ch.fendenix.tax.common.engine.EngineTestSupport.engine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.modelitems.Table;
import ch.fendenix.tax.common.engine.modelitems.TableSum;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EngineCreateTest {

	@Test
	void createEngineBuildsTheModelFromXml() throws Exception {
		Engine engine = engine("create");

		// Engine.getEngine finds the new engine under the model root name, so createEngine
		// registers the engine it builds.
		assertSame(engine, Engine.getEngine("create"));
		assertTrue(engine.getLogicModel().keySet().containsAll(
			List.of("m", "m.a", "m.b", "m.sum", "m.flag", "m.c", "m.s", "m.t", "m.t.x", "m.tsum")));
		assertInstanceOf(Table.class, engine.getLogicModel().get("m.t"));
		Select select = assertInstanceOf(Select.class, engine.getLogicModel().get("m.s"));
		// The list equality checks order, so the option texts must come back in model order:
		// "one", then "two".
		OptionItemsDTO options = select.getOptionItems(new LogicModelItem.ProtectedMap(new HashMap<>(), false), "m.s");
		assertEquals(List.of("one", "two"), options.getOptionItems(null).values().stream()
			.map(OptionItemDTO::getText).collect(Collectors.toList()));
		assertInstanceOf(TableSum.class, engine.getLogicModel().get("m.tsum"));
		// Item b declares not-negative and max, which gives two validators.
		assertEquals(2, engine.getLogicModel().get("m.b").getValidators().size(), "not-negative and max");
		// The table row index in a cell key is shown as '#', so m.t.x reads as m.t.#.x.
		assertEquals("m.t.#.x", engine.getLogicModel().get("m.t.x").getNameWithTableIndexShapes());
		List<String> pKeys = engine.getPersistenceReadDTOs("m.t.3.x").stream()
			.map(PersistenceReadDTO::getPersistenceKeyTemplate).collect(Collectors.toList());
		// For row 3 the template keeps the '#' of pKey "T#X"; the row number is filled in only
		// when the value is written.
		assertEquals(List.of("T#X"), pKeys);
	}

	@Test
	void modelErrorsGiveConstructionExceptionWithTheReason() {
		assertReason("unknown-element", "<module name=\"m\"><value name=\"a\"/><wrong-element/></module>", "wrong-element");
		assertReason("missing-ref", "<module name=\"m\"><calc name=\"c\"><abs-ref name=\"m.nope\"/></calc></module>", "m.nope");
		assertReason("duplicate", "<module name=\"m\"><value name=\"a\"/><text name=\"a\"/></module>", "duplicate logic model item: m.a");
		// A pKey inside a table needs a '#' for the row index, so "X" is refused.
		assertReason("pkey", "<module name=\"m\"><table name=\"t\"><value name=\"x\" pKey=\"X\"/></table></module>", "wrong # count");
		// An empty reason is contained in any text, so this case only checks that malformed XML
		// throws ConstructionException.
		assertReason("not-xml", "<module name=\"m\"><value name=\"a\"></module>", "");
	}

	@Test
	void sharedTablesOfTwoGroupsAreJoinedIntoOne() throws Exception {
		Engine engine = engine("shared", """
			<module name="m">
			  <table name="a" sharedTables="m.b,m.c"><value name="x" pKey="A#X"/></table>
			  <table name="b"><value name="x" pKey="B#X"/></table>
			  <table name="c"><value name="x" pKey="C#X"/></table>
			  <table name="d" sharedTables="m.e,m.f"><value name="x" pKey="D#X"/></table>
			  <table name="e"><value name="x" pKey="E#X"/></table>
			  <table name="f" sharedTables="m.c"><value name="x" pKey="F#X"/></table>
			</module>
			""", "");
		// Table f shares c, which links the group a, b, c with d, e, f; a reports 5 shared tables,
		// one fewer than the six tables of the joined group.
		assertEquals(5, ((Table) engine.getLogicModel().get("m.a")).getSharedTables().size());
	}

	private static void assertReason(String name, String logic, String reason) {
		ConstructionException e = assertThrows(ConstructionException.class, () -> engine(name, logic, ""));
		// The reason is searched in both the message and the cause's message, because it can
		// appear in either.
		String messages = e.getMessage() + " / " + (e.getCause() == null ? "" : e.getCause().getMessage());
		assertTrue(messages.contains(reason), messages);
	}
}
