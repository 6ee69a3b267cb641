/*
 * Immutable, serializable summary of each logic model item: its name, persistence key templates,
 * direct listeners, transitive listeners, import profile and persistence hint. The static build
 * method creates one summary per item in a name-to-item map. It computes transitive listeners by
 * following listener names recursively through that same map. The private constructor wraps the
 * collections in unmodifiable views and checks that the direct listeners are a subset of the
 * transitive ones.
 */
package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.LogicModelItem.ImportProfile;
import ch.fendenix.tax.common.engine.persistence.PersistenceHint;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class LogicModelItemInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> persistenceKeyTemplates;
	private final Set<String> listeners;
	private final Set<String> transitiveListeners;
	private final ImportProfile importProfile;
	private final PersistenceHint persistenceHint;

	private LogicModelItemInfoDTO(@NonNull final String name,
	                              @NonNull final List<String> persistenceKeyTemplates,
	                              @NonNull final Set<String> listeners,
	                              @NonNull final Set<String> transitiveListeners,
	                              @NonNull final ImportProfile importProfile,
	                              @NonNull final PersistenceHint persistenceHint) {
		this.name = Objects.requireNonNull(name);
		// These are unmodifiable views, not copies; build passes freshly created sets for both
		// listener fields, but the template list is the item's own.
		this.persistenceKeyTemplates = Collections.unmodifiableList(Objects.requireNonNull(persistenceKeyTemplates));
		this.listeners = Collections.unmodifiableSet(Objects.requireNonNull(listeners));
		// Every direct listener must also be a transitive one, otherwise Validate throws
		// IllegalArgumentException; gatherTransitiveListeners satisfies this because it adds each
		// direct listener before recursing.
		Validate.isTrue(transitiveListeners.containsAll(listeners));
		this.transitiveListeners = Collections.unmodifiableSet(Objects.requireNonNull(transitiveListeners));
		this.importProfile = Objects.requireNonNull(importProfile);
		this.persistenceHint = Objects.requireNonNull(persistenceHint);
	}

	public @NonNull String getName() {
		return name;
	}

	public @NonNull List<String> getPersistenceKeyTemplates() {
		return persistenceKeyTemplates;
	}

	public @NonNull Set<String> getListeners() {
		return listeners;
	}

	public @NonNull Set<String> getTransitiveListeners() {
		return transitiveListeners;
	}

	public @NonNull ImportProfile getImportProfile() {
		return importProfile;
	}

	public @NonNull PersistenceHint getPersistenceHint() {
		return persistenceHint;
	}

	static Map<String, LogicModelItemInfoDTO> build(final Map<String, LogicModelItem> logicModel) {
		assert logicModel != null;
		// The result is keyed by each item's own name, not by the input map's keys, so if two
		// items share a name, the one iterated later replaces the earlier.
		final Map<String, LogicModelItemInfoDTO> infoMap = new HashMap<>(logicModel.size());
		for (LogicModelItem item : logicModel.values()) {
			final Set<String> transitiveListeners = new HashSet<>();
			gatherTransitiveListeners(item, transitiveListeners, logicModel);

			final LogicModelItemInfoDTO info = new LogicModelItemInfoDTO(
				item.getName(),
				item.getPersistenceKeyTemplates(),
				new HashSet<>(item.getListenersNames()),
				transitiveListeners,
				item.getImportProfile(),
				item.getPersistenceHint());
			infoMap.put(item.getName(), info);
		}
		return infoMap;
	}

	/**
	 * Depth-first closure over listener names. If A is listened to by B and B by C, A's set ends
	 * up as {B, C}. The contains check ends cycles: if B also listens back to A, A's set becomes
	 * {B, A}, so an item can appear among its own transitive listeners.
	 */
	private static void gatherTransitiveListeners(final LogicModelItem item,
	                                              final Set<String> transitiveListeners,
	                                              final Map<String, LogicModelItem> model) {
		for (String listener : item.getListenersNames()) {
			if (!transitiveListeners.contains(listener)) {
				transitiveListeners.add(listener);
				// The name is already in the set when this check runs; a listener name absent from
				// the model fails with NullPointerException carrying that name.
				final LogicModelItem listeningItem = Objects.requireNonNull(
					model.get(listener), "Unknown listener: " + listener);
				gatherTransitiveListeners(listeningItem, transitiveListeners, model);
			}
		}
	}
}
