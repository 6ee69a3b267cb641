/*
 * Checks that Result.mapTry and Result.ifOkTry pass a checked IOException from the given function
 * to the handler, whose result becomes the outcome, while an unchecked exception escapes the call.
 */
package ch.fendenix.tax.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ResultTest {

	/**
	 * Turns the exception's message into an error result, so the expected value can be built with
	 * Result.error and compared by assertEquals.
	 */
	private static final Function<IOException, Result<String, Integer>> IO_HANDLER = e -> Result.error(e.getMessage());

	@Test
	void mapTryHandsACheckedExceptionToItsHandlerAndLetsAnUncheckedOneThrough() {
		Result<String, String> ok = Result.ok("12");

		Result<String, Integer> failed = ok.mapTry(s -> {
			throw new IOException("nicht lesbar");
		}, IO_HANDLER);
		assertEquals(Result.error("nicht lesbar"), failed);

		// Integer.valueOf("x") throws the unchecked NumberFormatException, which is not an
		// IOException and so must not reach the handler.
		assertThrows(NumberFormatException.class, () -> Result.<String, String>ok("x").mapTry(Integer::valueOf, IO_HANDLER));
		assertThrows(IllegalStateException.class, () -> ok.ifOkTry(s -> {
			throw new IllegalStateException();
		}, (IOException e) -> Result.error(e.getMessage())));
	}
}
