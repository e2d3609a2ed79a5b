package cn.jalmevex.qingdaofu.util;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Compares the objects themselves, or the named field read by reflection when fieldName is set.
 */
public class ListComparator implements Comparator {
	String fieldName;

	public ListComparator() {
	};

	public ListComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	//通过反射读取字段值
	public Object getValue(Object bean) throws Exception {		
		// Sees only fields declared on the bean's own class. Any failure is printed and gives
		// null.
		try {
			Field field = bean.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			Object object = field.get(bean);
			return object;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public int compare(Object obj1, Object obj2) {
		int val = -1;
		try {
			if (fieldName == null) {// 不需要按字段排序
				val = this._compare(obj1, obj2);
			} else {
				val = this._compare(getValue(obj1), getValue(obj2));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	//通过 compareTo 比较两个值
	public int _compare(Object obj1, Object obj2) throws Exception {
		// A null value sorts before a non-null one, and two nulls are equal. A non-Comparable
		// obj1 gives 0.
		int i = 0;
		if (obj1 != null & obj2 != null) {
			if (obj1 instanceof Comparable) {
				i = ((Comparable) obj1).compareTo(obj2);
			}
		} else if (obj1 != null) {
			i = 1;
		} else if (obj2 != null) {
			i = -1;
		}
		return i;
	}
}
