/*
 * Fills a still-null field of an object with an object looked up through JNDI. The lookup type
 * comes from the DVEJB beanInterface when it is set to something other than Object, and otherwise
 * from the field's declared type. JNDIBindingUtil resolves the binding name, and the
 * InitialContext is created per call and always closed. When the found object does not fit the
 * field, the error message lists its class or, for proxies, its interfaces.
 */
package ch.fendenix.tax.common.ejb.util;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JndiEJBBeanInjector extends AbstractEJBBeanInjector{

	private static final Logger LOG = LoggerFactory.getLogger(JndiEJBBeanInjector.class);

	@Override
	public void instrumentField(Object o, Field field) throws NamingException, IllegalAccessException{
		if(o == null){
			throw new NullPointerException("Target instance 'o' cannot be null.");
		}
		if(field == null){
			throw new NullPointerException("Target field cannot be null.");
		}

		DVEJB annotation = field.getAnnotation(DVEJB.class);
		Class<?> fieldClass = null;
		// An annotation naming Object counts as no interface, so the field type is used.
		if(annotation != null && annotation.beanInterface() != null && !Object.class.equals(annotation.beanInterface())){
			fieldClass = annotation.beanInterface();
		} else{
			fieldClass = field.getType();
		}

		// Access is opened before reading so private fields work; an already set field is left
		// untouched, which makes repeated calls harmless.
		field.setAccessible(true);
		if(field.get(o) != null){
			return;
		}

		Context ctx = new InitialContext();
		try{
		String name = JNDIBindingUtil.getBindingName(ctx, fieldClass);
		LOG.debug("Perform injection with resolved JNDI binding " + name);
		Object toInject = ctx.lookup(name);
		// A null bound value is reported as a naming failure rather than being injected.
		if(toInject == null){
			throw new NamingException("JNDI name bound to null value: " + name);
		}
		try{
			field.set(o, toInject);
		} catch(IllegalArgumentException e){
			StringBuilder sb = new StringBuilder("Cannot inject object ").append(toInject).append(" (");
			if(toInject instanceof Proxy){
				sb.append("proxy of: ");
				// A proxy's class name says little, so all interfaces, including those of
				// superclasses, are listed instead.
				for(Object implInterface : ClassUtils.getAllInterfaces(toInject.getClass())){
					sb.append(((Class) implInterface).getCanonicalName()).append(" ");
				}
			} else{
				sb.append(toInject.getClass().getCanonicalName());
			}
			// The part before the field name is the lookup type, which may differ from the field's
			// declared type shown after it.
			sb.append(") to field ").append(fieldClass.getCanonicalName()).append('.').append(field.getName());
			sb.append(" (").append(field.getType().getCanonicalName()).append(")");
			throw new IllegalArgumentException(sb.toString(), e);
		}
		} finally{
			try{
				// A close failure is only logged so it cannot hide the injection result or an
				// exception already thrown.
				ctx.close();
			} catch(NamingException e){
				LOG.debug("Cannot close JNDI context", e);
			}
		}
	}
}
