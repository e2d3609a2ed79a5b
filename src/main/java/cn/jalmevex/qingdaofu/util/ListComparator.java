/*
 * Compares objects for sorting, either directly or by one named field read through reflection,
 * using compareTo and ordering nulls first.
 */
package cn.jalmevex.qingdaofu.util;

import java.lang.reflect.Field;
import java.util.Comparator;

public class ListComparator implements Comparator {
	String fieldName;

	public ListComparator() {
	};

	public ListComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	//通过反射读取字段值
	public Object getValue(Object bean) throws Exception {		
		try {
			// getDeclaredField finds only fields declared on the bean's own class, not inherited
			// ones; a miss prints the trace and yields null.
			Field field = bean.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(bean);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public int compare(Object o1, Object o2) {
		// Stays -1 when reading or comparing values throws, e.g. when compareTo rejects a value of
		// another type.
		int val = -1;
		try {
			if (fieldName == null) {// 不需要按字段排序
				val = this._compare(o1, o2);
			} else {
				val = this._compare(getValue(o1), getValue(o2));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	//通过 compareTo 比较两个值
	public int _compare(Object o1, Object o2) throws Exception {
		// A null value sorts before a non-null one, and two nulls are equal. A non-Comparable
		// o1 gives 0.
		int result = 0;
		if (o1 != null & o2 != null) {
			if (o1 instanceof Comparable) {
				result = ((Comparable) o1).compareTo(o2);
			}
		} else if (o1 != null) {
			result = 1;
		} else if (o2 != null) {
			result = -1;
		}
		return result;
	}
}
