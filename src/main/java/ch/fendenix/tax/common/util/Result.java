/*
 * Holds the outcome of an operation as either a success value or an error, never both and never
 * neither. The private constructor is reached only through ok, error and flatMap, each of which
 * passes exactly one non-null argument, so exactly one of the two Optionals is present. The
 * chaining methods branch on isOk, pass the value or error to caller-supplied functions, and build
 * new Results that re-type the side they did not touch. The Try variants turn exceptions from
 * mapping or consuming into Results through a shared handler.
 */
package ch.fendenix.tax.common.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.Contract;

public class Result<@NonNull E, @NonNull T> {

    private final @NonNull Optional<T> value;

    private final @NonNull Optional<E> error;

    private Result(@Nullable T value, @Nullable E error) {
        this.value = Optional.ofNullable(value);
        this.error = Optional.ofNullable(error);
    }

    /**
     * Rejects a null value with a NullPointerException, so an ok Result always has a present
     * value.
     */
    public static <T, E> Result<E, T> ok(@NonNull T value) {
        return new Result<>(Objects.requireNonNull(value), null);
    }

    public static <T, E> Result<E, T> error(@NonNull E error) {
        return new Result<>(null, Objects.requireNonNull(error));
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Exact class comparison keeps a subclass instance from ever equalling a plain Result.
        if (o == null || !Objects.equals(getClass(), o.getClass())) return false;
        Result<?, ?> result = (Result<?, ?>) o;
        return value.equals(result.value) && error.equals(result.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, error);
    }

    public @NonNull Result<E, T> ifOk(@NonNull Consumer<T> consumer) {
        if (isOk()) {
            consumer.accept(get());
        }

        return this;
    }

    public @NonNull Result<E, T> ifError(@NonNull Consumer<E> consumer) {
        if (isError()) {
            consumer.accept(getError());
        }

        return this;
    }

    /**
     * The recovery function runs only on an error Result; returning null from it makes ok() throw.
     */
    public @NonNull Result<E, T> recover(@NonNull Function<E, T> recovery) {
        Objects.requireNonNull(recovery);

        if (isOk()) {
            return this;
        }

        return ok(recovery.apply(getError()));
    }

    /**
     * A null recovery throws a NullPointerException only when this Result is an error.
     */
    public @NonNull Result<E, T> recover(T recovery) {
        if (isOk()) {
            return this;
        }

        return ok(recovery);
    }

    @Contract("null->null; !null->!null")
    public @Nullable T orElse(@Nullable T fallback) {
        if (isOk()) {
            return get();
        }

        return fallback;
    }

    public T orElseGet(@NonNull Function<E, T> supplier) {
        Objects.requireNonNull(supplier);

        if (isOk()) {
            return get();
        }

        return supplier.apply(getError());
    }

    /**
     * On an error Result the mapper is skipped and the same error is re-wrapped under the new
     * value type.
     */
    public <R> @NonNull Result<E, R> map(@NonNull Function<T, R> mapper) {
        if (isOk()) {
            return ok(mapper.apply(get()));
        }

        return error(getError());
    }

    /**
     * Every Exception is caught, not only Ex, so unchecked exceptions thrown by the mapper also
     * reach a handler that takes them. A null mapped value makes ok() throw a NullPointerException
     * that is handled the same way. An unchecked exception that the handler's type refuses is
     * rethrown as it is.
     */
    public <TT, Ex extends Exception> @NonNull Result<E, TT> mapTry(
        @NonNull TryFunction<T, TT, Ex> mapper,
        @NonNull Function<Ex, Result<E, TT>> exceptionHandler) {
        if (isOk()) {
            try {
                return ok(mapper.apply(get()));
            } catch (Exception e) {
                return handle(e, exceptionHandler);
            }
        }

        return error(getError());
    }

    /**
     * If consumer throws and the handler accepts the exception, the handler's Result replaces this
     * one.
     */
    public <Ex extends Exception> @NonNull Result<E, T> ifOkTry(
        @NonNull TryConsumer<T, Ex> consumer,
        @NonNull Function<Ex, Result<E, T>> exceptionHandler) {
        if (isOk()) {
            try {
                consumer.accept(get());
                return this;
            } catch (Exception e) {
                return handle(e, exceptionHandler);
            }
        }

        return this;
    }

    /**
     * Hands e to the handler; an unchecked exception that the handler's type refuses is rethrown
     * as it is instead of the ClassCastException of the handler's cast.
     */
    private static <Ex extends Exception, R> R handle(Exception e, Function<Ex, R> exceptionHandler) {
        // The cast is unchecked, so any ClassCastException raised while the handler runs, even one
        // from the handler's own body, counts as a refusal.
        try {
            return exceptionHandler.apply((Ex) e);
        } catch (ClassCastException cce) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw cce;
        }
    }

    /**
     * A new ok Result is built from the value so that it can carry the new error type EE.
     */
    public <EE> @NonNull Result<EE, T> mapError(@NonNull Function<E, EE> errorMapper) {
        if (isOk()) {
            return ok(get());
        }

        return error(errorMapper.apply(getError()));
    }

    public <R> @NonNull Result<E, R> flatMap(@NonNull Function<T, Result<E, R>> mapper) {
        if (isOk()) {
            return mapper.apply(get());
        }

        // The mapper is skipped and the error is carried over under the new value type.
        return new Result<>(null, getError());
    }

    public boolean isOk() {
        return value.isPresent();
    }

    public boolean isError() {
        return error.isPresent();
    }

    /**
     * Throws NoSuchElementException on an error Result, so check isOk first.
     */
    public @NonNull T get() {
        return value.get();
    }

    /**
     * Throws NoSuchElementException on an ok Result.
     */
    public @NonNull E getError() {
        return error.get();
    }

    public @NonNull Optional<T> toJavaOptional() {
        if (isOk()) {
            return this.value;
        }

        return Optional.empty();
    }

    @Override
    public @NonNull String toString() {
        // For example, ok(42) renders as Result[ok,42], and error("bad") as Result[error,bad].
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append(isOk() ? "ok" : "error")
            .append(String.valueOf(isOk() ? get() : getError()))
            .build();
    }

    @FunctionalInterface
    public interface TryFunction<T, R, E extends Exception> {
        R apply(T input) throws E;
    }

    @FunctionalInterface
    public interface TryConsumer<T, E extends Exception> {
        void accept(T input) throws E;
    }
}
