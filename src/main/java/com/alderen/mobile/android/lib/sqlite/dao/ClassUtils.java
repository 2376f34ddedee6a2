package com.alderen.mobile.android.lib.sqlite.dao;

import java.lang.reflect.Field;

public class ClassUtils {

	/**
	 * 获得一个对象中的某个属性
	 * 
	 * @param owner 对象
	 * @param fieldName 字段名称
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked" })
	public static Object getPropertyValue(Object owner, String fieldName) throws Exception {

		Class ownerClass = owner.getClass();
		// Only fields declared on the object's own class are found, not inherited ones. A missing
		// name throws NoSuchFieldException.
		Field field = ownerClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		Object property = field.get(owner);

		return property;
	}
	
	/**在指定对象属性赋值
	 * @param entity
	 * @param propertyName
	 * @param value
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked" })
	public static void setPropertyValue(Object entity, String propertyName,
			Object value) throws Exception {
		@SuppressWarnings("rawtypes")
		Class c = entity.getClass();
		Field field = c.getDeclaredField(propertyName);
		field.setAccessible(true);
		// Setting null on a primitive field, or a value of the wrong type, throws
		// IllegalArgumentException.
		field.set(entity, value);
	}
}
