/*
 * Exercises the update paths of an engine built from EngineTestSupport's model. Each test starts
 * from its own empty data model map, feeds touched inputs through update, and then reads the
 * computed values, states, messages, persistence writes and undo information back from the map or
 * the result. Further tests cover importData, recalculate, delete, initializeDefaultValues and
 * touchCompleteModel on the same engine. The last test builds a second engine to check table-max
 * and table-concat.
 */
package ch.fendenix.tax.common.engine;

import static ch.fendenix.tax.common.engine.EngineTestSupport.dataModel;
import static ch.fendenix.tax.common.engine.EngineTestSupport.engine;
import static ch.fendenix.tax.common.engine.EngineTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.transfer.dto.DvbTaxSessionWorkStatus;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceWriteDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EngineUpdateTest {

	/**
	 * Built once for the whole class; each test keeps its data in its own data model map.
	 */
	private static Engine engine;

	@BeforeAll
	static void createEngine() throws Exception {
		engine = engine("update");
	}

	@Test
	void updateComputesCalcsAndTableSumsAndReturnsTheWrites() {
		Map<String, ModelItemDTO> dm = dataModel();
		// The cell keys m.t.1.x and m.t.2.x create rows 1 and 2 of table m.t.
		UpdateResultDTO result = engine.update(dm, values("m.a", 5L, "m.b", 2L, "m.t.1.x", 7L, "m.t.2.x", 8L), true);

		// sum = a + b = 5 + 2 = 7, and tsum = 7 + 8 = 15.
		assertEquals(7.0, num(dm, "m.sum"));
		assertEquals(15.0, num(dm, "m.tsum"));
		// The value of the table item itself is the set of its row ids.
		assertEquals(Set.of("1", "2"), value(dm, "m.t"));
		Map<String, List<PersistenceWriteDTO>> writes = result.getPersistenceWriteDTOs();
		assertEquals("A", writes.get("m.a").get(0).getPersistenceKey());
		// The '#' of "T#X" is replaced by the row index 2, giving "T2X".
		assertEquals("T2X", writes.get("m.t.2.x").get(0).getPersistenceKey());
		assertEquals("TS", writes.get("m.tsum").get(0).getPersistenceKey());
		assertTrue(result.getUndoInformations().containsKey("m.sum"));
		// The undo entry for m.sum exists but holds null, meaning the key must be removed on undo.
		assertNull(result.getUndoInformations().get("m.sum"), "the key did not exist before");

		engine.update(dm, values("m.t.1.x", 1L), true);
		// Row 1 changes from 7 to 1, so tsum = 1 + 8 = 9.
		assertEquals(9.0, num(dm, "m.tsum"));
	}

	@Test
	void validatorsSetStatesAndMessages() {
		Map<String, ModelItemDTO> dm = dataModel();
		// A null input for the mandatory item a gives a missing-data error; -3 breaks b's
		// not-negative rule.
		engine.update(dm, values("m.a", null, "m.b", -3L), true);
		assertMessage(dm, "m.a", "error.missing.data.default");
		assertMessage(dm, "m.b", "error.value.notnegative.default");
		assertEquals(ModelItemDTO.STATE_ERROR, dm.get("m").getState(), "the module takes the worst state");

		engine.update(dm, values("m.a", 1L, "m.b", 300L), true);
		assertEquals(ModelItemDTO.STATE_OK, dm.get("m.a").getState());
		assertMessage(dm, "m.b", "error.value.max.default");
		// The max message carries the limit 100 as its value.
		assertEquals(100, ((Number) dm.get("m.b").getMessages().iterator().next().getValue()).intValue());

		engine.update(dm, values("m.b", 100L), true);
		assertEquals(ModelItemDTO.STATE_OK, dm.get("m.b").getState(), "max is inclusive");

		engine.update(dm, values("m.flag", Boolean.TRUE), true);
		// The disabled-if-true rule on c follows flag in both directions.
		assertEquals(ModelItemDTO.STATE_DISABLED, dm.get("m.c").getState());
		engine.update(dm, values("m.flag", Boolean.FALSE), true);
		assertFalse(dm.get("m.c").getState() == ModelItemDTO.STATE_DISABLED);
	}

	@Test
	void anUpdateWithAnErrorIsUndoneUnlessForced() {
		Map<String, ModelItemDTO> dm = dataModel();
		engine.update(dm, values("m.b", 4L), true);

		// The two calls differ only in the third argument. With false, the erroneous update is
		// rolled back: b stays 4 and nothing is written. With true, -1 is kept and written.
		UpdateResultDTO undone = engine.update(dm, values("m.b", -1L), false, false, null, false, false);
		assertEquals(4L, value(dm, "m.b"));
		assertTrue(undone.getPersistenceWriteDTOs().isEmpty());

		UpdateResultDTO forced = engine.update(dm, values("m.b", -1L), true, false, null, false, false);
		assertEquals(-1L, value(dm, "m.b"));
		assertFalse(forced.getPersistenceWriteDTOs().isEmpty());
	}

	@Test
	void importDataWritesUntouchedValuesAndSkipsUnknownModules() {
		Map<String, ModelItemDTO> imported = dataModel();
		// importData writes values that are not marked touched, and skips keys of the module
		// "other", which the model does not have.
		UpdateResultDTO result = engine.importData(imported,
			Map.of("m.a", new ModelItemDTO(1L), "other.x", new ModelItemDTO("x")), true);
		assertEquals(1L, value(imported, "m.a"));
		assertTrue(result.getPersistenceWriteDTOs().containsKey("m.a"));
		assertFalse(imported.containsKey("other.x"));

		Map<String, ModelItemDTO> updated = dataModel();
		// The same untouched value sent through update produces no write.
		result = engine.update(updated, Map.of("m.a", new ModelItemDTO(1L)), true);
		assertFalse(result.getPersistenceWriteDTOs().containsKey("m.a"), "an untouched update is not persisted");
	}

	@Test
	void recalculateComputesLoadedValuesAndDropsStaleKeys() {
		Map<String, ModelItemDTO> dm = dataModel();
		dm.put("m.a", new ModelItemDTO(5L, ModelItemDTO.STATE_OK));
		dm.put("m.b", new ModelItemDTO(2L, ModelItemDTO.STATE_OK));
		dm.put("m.unknown", new ModelItemDTO("x"));
		// The model has no row 9 in table m.t, so this cell is stale.
		dm.put("m.t.9.x", new ModelItemDTO(1L));

		UpdateResultDTO result = engine.recalculate(dm);

		// The sum is computed from the loaded values, 5 + 2 = 7, and is reported as a write.
		assertEquals(7.0, num(dm, "m.sum"));
		assertTrue(result.getPersistenceWriteDTOs().containsKey("m.sum"));
		assertFalse(dm.containsKey("m.unknown"));
		assertFalse(dm.containsKey("m.t.9.x"), "row 9 does not exist in table m.t");
	}

	@Test
	void deleteRemovesATableEntryAndUpdatesTheSum() {
		Map<String, ModelItemDTO> dm = dataModel();
		engine.update(dm, values("m.t.1.x", 7L, "m.t.2.x", 8L), true);

		// Deleting the row key m.t.1 removes its cells and recomputes the sum to 8.
		Engine.ChangesAndUndoInformations result = engine.delete(dm, "m.t.1");

		assertEquals(Set.of("2"), value(dm, "m.t"));
		assertFalse(dm.containsKey("m.t.1.x"));
		assertEquals(8.0, num(dm, "m.tsum"));
		// The change for the deleted cell carries a null value, and the undo entry keeps the old
		// 7.
		assertNull(result.getChanges().get("m.t.1.x").get(0).getItemValue());
		assertEquals(7L, result.getUndoInformations().get("m.t.1.x").getValue());
	}

	@Test
	void initializeDefaultValuesSetsTheModelDefaults() {
		Map<String, ModelItemDTO> dm = dataModel();
		engine.initializeDefaultValues(dm);
		// String.valueOf makes the check independent of the type in which the select default is
		// stored.
		assertEquals("2", String.valueOf(value(dm, "m.s")));
		assertEquals(Boolean.FALSE, value(dm, "m.flag"));
		// The model text is declared as ISO-8859-1, and the ü must come through unchanged.
		assertEquals("Zürich", value(dm, "m.ort"), "non-ASCII model text survives createEngine");
		assertFalse(dm.containsKey("m.a"), "a has no default");
	}

	@Test
	void touchCompleteModelValidatesEveryItem() {
		Map<String, ModelItemDTO> dm = dataModel();
		// Every item is touched, so validators also run on items that were never entered, and a
		// reports its missing-data error.
		engine.touchCompleteModel(dm);
		assertMessage(dm, "m.a", "error.missing.data.default");
		assertTrue(dm.get("m.b").isTouched());
		assertEquals(ModelItemDTO.STATE_ERROR, dm.get("m").getState());
	}

	@Test
	void touchCompleteModelReportsItsProgressOverTheTouchedItems() throws Exception {
		DvbTaxSessionWorkStatus status = new DvbTaxSessionWorkStatus();
		engine.touchCompleteModel(dataModel(), status);
		// After the call, the status reports the work as 100 percent done.
		assertEquals(100, status.getWorkPercentageDone());
	}

	@Test
	void tableMaxAndTableConcatFollowAChangedCell() throws Exception {
		Engine tables = engine("table-aggregates", """
			<module name="m">
			  <table name="t"><value name="x" pKey="T#X"/><text name="s" pKey="T#S"/></table>
			  <table-max name="tmax" pKey="TM" ref="t.x"/>
			  <table-concat name="all" pKey="ALL" ref="t.s" separator=", "/>
			</module>
			""", "");
		Map<String, ModelItemDTO> dm = dataModel();
		tables.update(dm, values("m.t.1.x", 5L, "m.t.2.x", 8L, "m.t.1.s", "ab", "m.t.2.s", "b"), true);
		// Clearing row 2's x leaves max(5) = 5. Changing s from "b" to "c" turns "ab, b" into "ab,
		// c": only the whole entry is replaced, not the "b" inside "ab".
		tables.update(dm, values("m.t.2.x", null, "m.t.2.s", "c"), true);
		assertEquals(5L, value(dm, "m.tmax"), "a cleared cell leaves the maximum of the others");
		assertEquals("ab, c", value(dm, "m.all"), "only the whole old entry is replaced");

		Map<String, ModelItemDTO> empty = dataModel();
		tables.update(empty, values("m.t.1.s", "", "m.t.2.s", "ab"), true);
		// Row 1 starts as an empty string; the update must finish within five seconds, or
		// assertTimeoutPreemptively fails the test.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> tables.update(empty, values("m.t.1.s", "c"), true));
	}

	private static void assertMessage(Map<String, ModelItemDTO> dm, String key, String messageKey) {
		ModelItemDTO dto = dm.get(key);
		assertEquals(ModelItemDTO.STATE_ERROR, dto.getState(), key);
		// Only the first message the set yields is checked.
		MessageItemDTO message = dto.getMessages().iterator().next();
		assertEquals(messageKey, message.getKey());
	}

	private static Object value(Map<String, ModelItemDTO> dm, String key) {
		return dm.get(key).getValue();
	}

	private static double num(Map<String, ModelItemDTO> dm, String key) {
		// Any Number is converted to a double, so the checks do not depend on the numeric type the
		// engine stores.
		return ((Number) value(dm, key)).doubleValue();
	}
}
