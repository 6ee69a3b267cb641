/*
 * Finds the JNDI name under which an object usable as a given class is bound, caching each hit by
 * class name for later calls. The public lookup searches under java:global/<ear name> first and
 * then under the bare ear name. It keeps the first NamingException so that a total failure reports
 * it, and wraps any failure in ApplicationException. The private search walks the naming tree
 * depth first and has three ways to match: an instance of the class, a JBoss stateful proxy
 * factory whose bean class fits, or a binding named "local-" plus the class name. The reflective
 * field readers serve only the JBoss case.
 */
package ch.fendenix.tax.common.ejb.util;

import ch.fendenix.tax.common.integration.conf.AbstractOnlineApplicationConfig;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JNDIBindingUtil{

	private static final String JBOSS_SFSB_FACTORY_NAME = "org.jboss.ejb3.stateful.StatefulLocalProxyFactory";
	/**
	 * Maps a class name to its found binding name; synchronized because injectors on several
	 * threads share it, and two threads missing at once both search and store the same key.
	 */
	private static Map<String, String> bindingNames = Collections.synchronizedMap(new HashMap<>());

	private JNDIBindingUtil(){
	}

	private static final Logger LOG = LoggerFactory.getLogger(JNDIBindingUtil.class);

	public static @NonNull String getBindingName(@NonNull Context context, @NonNull Class<?> field){
		String bindingName = bindingNames.get(field.getName());
		if(bindingName == null){
			try{
				String earName=AbstractOnlineApplicationConfig.getInstance().getEarName();
				NamingException ne = null;
				// Without an ear name the java:global attempt is skipped and only the bare-name
				// search runs.
				if(earName!=null){
					try{
						// For ear name "tax" the search root is "java:global/tax".
						bindingName = getBindingName(context, "java:global/"+earName, field);
					} catch (NamingException e){
						ne=e;
					}
				}
				if(bindingName==null){
					try{
						bindingName = getBindingName(context, earName, field);
					} catch (NamingException e){
						// Keeping only the first error means the java:global failure is reported
						// when both attempts fail.
						if(ne==null) ne=e;
					}
				}
				if(bindingName==null){
					// A search that ends without a match and without errors is reported as a
					// NamingException naming the class.
					if(ne!=null)throw ne;
					else throw new NamingException("No object bound for class " + field.getName());
				}
			} catch(Exception e){
				throw new ApplicationException(e);
			}
			// Only successful lookups are cached, so a failed class is searched again on the next
			// call.
			bindingNames.put(field.getName(), bindingName);
		}
		return bindingName;
	}

	/**
	 * Returns the first match in enumeration order or null when the subtree holds none.
	 */
	private static @Nullable String getBindingName(@NonNull Context ctx, @NonNull String prefix, @NonNull Class<?> field) throws NamingException{
		StringBuilder sb = new StringBuilder(prefix);
		NamingEnumeration<Binding> bindings = ctx.listBindings(sb.toString());
		try{
		while(bindings.hasMore()){
			Binding binding = bindings.next();
			// With prefix "java:global/tax" and binding "ejb" this gives "java:global/tax/ejb",
			// which also becomes the prefix when recursing.
			String n = prefix + "/" + binding.getName();
			Object boundObject = binding.getObject();
			if(field.isInstance(boundObject)){
				return n;
			} else if(boundObject != null && JBOSS_SFSB_FACTORY_NAME.equals(boundObject.getClass().getName())){
				// JBoss stateful proxy factory: match via the bean class name of its container
				try{
					// Reads the private container.beanClassName fields by reflection; on a match
					// the factory's own jndiName is returned rather than the walked path, and any
					// failure is only logged so the walk goes on.
					Object sfsbName = getField(getField(boundObject, "container"), "beanClassName");
					if(field.isAssignableFrom(Class.forName(sfsbName.toString()))){
						return getField(boundObject, "jndiName").toString();
					}
				} catch(Exception t){
					LOG.warn("error binding JBoss SFSB", t);
				}
			} else if(boundObject instanceof Context){
				try{
					// A sub-context that cannot be listed is skipped instead of ending the whole
					// search.
					String p = getBindingName(ctx, n, field);
					if(p != null){
						return p;
					}
				} catch(NamingException e){
					// sub-context not searchable, continue with the next binding
				}
			} else if (binding.getName().equals("local-"+field.getName())){
				// Matches by name alone, for example "local-ch.x.Foo" for class ch.x.Foo, even
				// when the bound object is not an instance.
				return n;
			}
		}
		} finally{
			// Closes the enumeration on every exit, including the early returns inside the loop.
			bindings.close();
		}
		return null;
	}

	private static @Nullable Object getField(@NonNull Object o, @NonNull String name) throws IllegalAccessException, NoSuchFieldException{
		return getField(o, o.getClass(), name);
	}

	/**
	 * Walks up the superclass chain until the field is found; the search fails once Object has
	 * been searched without finding it.
	 */
	private static @Nullable Object getField(@NonNull Object o, @NonNull Class<?> c, @NonNull String name) throws IllegalAccessException, NoSuchFieldException{
		try{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch(NoSuchFieldException nsfe){
			if(!c.equals(Object.class)){
				return getField(o, c.getSuperclass(), name);
			} else{
				throw nsfe;
			}
		}
	}
}
