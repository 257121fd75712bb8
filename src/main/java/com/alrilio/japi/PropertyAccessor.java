/*
 * Binds a property name to one public getter and one public setter by matching method names
 * case-insensitively against a regular expression. It then reads and writes that property through
 * reflection.
 */
package com.alrilio.japi;

import com.alrilio.japi.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <pre>
 * 다음의 내용을 사용하지 않음
 * 1. Introspection API를 이용한 접근 방식을 사용하지 않음 (when using java.beans package)
 * 2. Introspection에서 제공하는 명칭 규칙 일치 여부 파악법을 사용하지 않음.
 * </pre>
 */
class PropertyAccessor {
	/**
	 * Set to java.lang.Object on the first matching method and reused after that by every
	 * instance.
	 */
	static Class objectClass;

	private Method setter = null, getter = null;
	
	PropertyAccessor(Object obj, String propertyName) {
		// A null object gives a null class, so no accessors are searched and isReady stays false.
		this(obj != null ? obj.getClass() : null, propertyName);
	}

	PropertyAccessor(Class clazz, String propertyName) {
		if (clazz != null && propertyName != null) {
			Method methods[] = clazz.getMethods();
			this.findAccessors(methods, propertyName);
		}
	}
	
	boolean isReady() {
		return this.setter != null && this.getter != null ? true : false;
	}
	
	Object readProperty(Object obj) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// A null argument array counts as no arguments. A null result can mean there is no getter
		// or that the getter returned null.
		return this.getter != null ? this.getter.invoke(obj, null) : null;
	}
	
	void writeProperty(Object obj, Object value)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// Without a setter the write is silently skipped.
		if (this.setter != null) {
			this.setter.invoke(obj, new Object[] { value });
		}
	}
	
	// 이름이 get/set + 속성명(대소문자 무시)인 public 메서드를 getter/setter로 찾는다.
	private void findAccessors(Method methods[], String propertyName) {
		// Names are compared in lower case, so "Name" gives the pattern ((get)|(set))name$.
		// matches needs the whole name, so getName fits but getFullName does not.
		propertyName = StringUtil.null2void(propertyName).toLowerCase();
		String regExp = new StringBuffer().append("((get)|(set))")
				.append(propertyName).append('$').toString();

		Method m;
		String mname, prefix;
		Class params[], retClass;
		
		for (int i = 0; i < methods.length; i++) {
			m = methods[i];
			mname = m.getName().toLowerCase();
			
			if (mname.matches(regExp)) {
				params = m.getParameterTypes();
				retClass = m.getReturnType();
				prefix = mname.replaceAll(regExp, "$1");

				// A getter needs no parameters and a return type that Object accepts, so primitive
				// return types such as int are skipped.
				if ((params.length == 0) // getter
						&& (objectClass != null ? objectClass : (objectClass = lookupClass("java.lang.Object"))).isAssignableFrom(retClass)
						) {
					
					if ("get".equalsIgnoreCase(prefix)) {
						// If several methods qualify, the last one in getMethods order wins; the
						// same holds for the setter.
						this.getter = m;
					}
				} else if ((retClass.isAssignableFrom(Void.TYPE)) // setter
						&& (params.length == 1)
						&& (objectClass != null ? objectClass : (objectClass = lookupClass("java.lang.Object"))).isAssignableFrom(params[0])
						) {
					
					if ("set".equalsIgnoreCase(prefix)) {
						this.setter = m;
					}
				}
			}
		}
	}
	
	private Class lookupClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
