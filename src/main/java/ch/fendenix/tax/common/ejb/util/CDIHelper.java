/*
 * Resolves a bean instance for a class through whichever dependency injection mechanism the
 * runtime offers. The static initializer picks the mechanism once from the CDI API classes visible
 * to the context class loader and logs it. With CDI 1.1 or later it uses CDI.current(), with CDI
 * 1.0 it looks up the BeanManager in JNDI, and without CDI it takes the first ServiceLoader
 * provider.
 */
package ch.fendenix.tax.common.ejb.util;

import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDIHelper {

	private static final Logger LOG = LoggerFactory.getLogger(CDIHelper.class);

	/**
	 * Assigned only in the static block below and read by every get call afterwards.
	 */
	private static CDISupport CDI_SUPPORT;
	static {
		// The CDI class exists only from CDI 1.1 onwards while BeanManager also exists in 1.0, so
		// testing BeanManager first would treat newer containers as 1.0.
		if(isClassAvailable("javax.enterprise.inject.spi.CDI")){
			CDI_SUPPORT = CDISupport.FULL;
		} else if(isClassAvailable("javax.enterprise.inject.spi.BeanManager")){
			CDI_SUPPORT = CDISupport.CDI_1_0;
		} else {
			CDI_SUPPORT = CDISupport.NO_CDI;
		}
		LOG.info("CDI support level: {}.", CDI_SUPPORT);
	}

	private enum CDISupport{
		FULL,
		CDI_1_0,
		NO_CDI
	}

	private static boolean isClassAvailable(String name){
		assert name != null;
		try {
			// Passing false only locates the class without initializing it; the context class
			// loader of the thread that loads this class decides the outcome.
			Class.forName(name, false, Thread.currentThread().getContextClassLoader());
			return true;
		} catch(ClassNotFoundException e){
			return false;
		}
	}

	/**
	 * Null target fails fast with NullPointerException; qualifiers are used only when some CDI
	 * level is available.
	 */
	public static <T> @NonNull T get(@NonNull Class<T> target, @Nullable Annotation... qualifiers){
		if(target == null){
			throw new NullPointerException("Bean target class cannot be null.");
		}

		switch(CDI_SUPPORT){
			case FULL:
				return CDIResolver.resolve(target, qualifiers);
			case CDI_1_0:
				return CDI10Resolver.resolve(target, qualifiers);
			case NO_CDI:
				// Qualifiers are ignored here, and the first provider the loader finds wins.
				ServiceLoader<T> loader = ServiceLoader.load(target);
				try{
					return loader.iterator().next();
				} catch(NoSuchElementException e){
					// An empty provider list becomes IllegalStateException carrying the original
					// exception as cause.
					throw new IllegalStateException(String.format("No CDI available and no service provider matching " +
							"%s found.", target), e);
				}
			default:
				// Reached only if the enum gains a member that the switch does not handle.
				throw new AssertionError("Unknown enum member: " + CDI_SUPPORT);
		}
	}

	public static ResourceBundleManager getResourceBundleManager(){
		return get(ResourceBundleManager.class);
	}

	private static class CDIResolver{

		static <T> T resolve(@NonNull Class<T> target, @Nullable Annotation... annotations){
			// Instance.get throws when no bean or more than one bean matches the type and
			// qualifiers.
			return CDI.current()
					  .select(target, annotations)
					  .get();
		}
	}

	private static class CDI10Resolver{

		static <T> T resolve(@NonNull Class<T> target, @Nullable Annotation... annotations){
			final BeanManager beanManager;
			try{
				// Standard JNDI name under which a Java EE container binds its BeanManager.
				beanManager = (BeanManager) new InitialContext().lookup("java:comp/BeanManager");
			} catch(NamingException e){
				throw new IllegalStateException("Cannot retrieve ");
			}
			Set<Bean<?>> beans = beanManager.getBeans(target, annotations);
			// resolve yields null for an empty candidate set, which is turned into an
			// IllegalArgumentException below.
			final Bean<?> bean = beanManager.resolve(beans);
			if(bean == null){
				throw new IllegalArgumentException(String.format("Failed to resolve bean for target type %s and " +
						"annotations %s.", target, Arrays.toString(annotations)));
			}
			@SuppressWarnings("unchecked")
			final T instance =
					(T) beanManager.getReference(bean, target, beanManager.createCreationalContext(bean));
			return instance;
		}
	}
}
