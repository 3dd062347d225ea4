package com.ralsalia.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class ReflectUtils {

	/**
	 * Only methods declared directly on o's class are searched, not inherited ones. The arguments
	 * array may be rewritten with the chosen method's converted values before invoke.
	 */
	public static Object invokeMethod(Object o, String methodName, Object... arguments)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method method = findMethod(o.getClass(), methodName, arguments);
		if (method != null) {
			return method.invoke(o, arguments);
		}
		throw new NoSuchMethodException(
				"class " + o.getClass().getCanonicalName() + " cannot find method " + methodName);
	}

	/**
	 * Boxed classes expose their primitive type through a static TYPE field, e.g. Integer gives
	 * int.class. Any other class returns null.
	 */
	public static Class getPrimitiveType(Class cls) {
		Class primitiveClass = null;
		try {
			Field field = cls.getField("TYPE");
			primitiveClass = (Class) field.get(null);
		} catch (Exception ex) { /* ignore */
		}
		return primitiveClass;
	}

	public static Method[] getMethodsByName(Class clazz, String methodName) {
		Method[] methods = null;
		Method[] allMethods = clazz.getDeclaredMethods();

		if (allMethods != null && allMethods.length != 0) {
			List<Method> methodArray = new ArrayList<Method>();
			for (Method method : allMethods) {
				if (method.getName().equals(methodName)) {
					methodArray.add(method);
				}
			}

			if (methodArray.size() != 0) {
				methods = methodArray.toArray(new Method[0]);
			}
		}
		return methods;
	}

	/**
	 * The highest score wins and the first method wins ties. A score of 0 means no match.
	 * scoreMethod returns an even score for a match and one more for a public one, so the low bit
	 * tells public from non-public. Each method is scored on a copy of the arguments; the chosen
	 * one's converted values are written back into the arguments.
	 */
	public static Method findMethod(Class clazz, String methodName, Object... arguments) {
		Method method = null;
		Method[] methods = getMethodsByName(clazz, methodName);
		if (methods != null && methods.length != 0) {
			int score = 0;
			Object[] converted = null;
			for (Method m : methods) {
				Object[] copy = arguments == null ? null : arguments.clone();
				int t = scoreMethod(m, copy);
				if (t > score) {
					score = t;
					method = m;
					converted = copy;
				}
			}
			if (converted != null) {
				System.arraycopy(converted, 0, arguments, 0, converted.length);
			}
			if (score == 0) {
				method = null;
			} else if ((score & 0x00000001) == 0) {
				// Even score means a non-public method
				method.setAccessible(true);
			}
		}
		return method;
	}

	/**
	 * 0 means incompatible, 1 an exact or instance match, 2 a widening primitive conversion such
	 * as Integer to long.
	 */
	private static int scoreArgument(Object obj, Class<?> cls) {
		int score = 0;
		// null can only be passed to a non-primitive parameter
		if (obj == null) {
			if (cls.isPrimitive() == false) {
				score = 1;
			}
			return score;
		}

		if (cls.isPrimitive()) {
			if (cls == void.class) {
				return score;
			}
			Class argCls = getPrimitiveType(obj.getClass());
			if (argCls != null) {
				if (argCls == cls) {
					score = 1;
				} else if (cls == long.class) {
					// int -> long
					if (argCls == int.class) {
						score = 2;
					}
				} else if (cls == double.class) {
					// int, long or float -> double
					if (argCls == float.class || argCls == long.class || argCls == int.class) {
						score = 2;
					}
				} else if (cls == float.class) {
					// int -> float
					if (argCls == int.class) {
						score = 2;
					}
				} else if (cls == int.class) {
					if (argCls == byte.class || argCls == short.class || argCls == char.class) {
						score = 2;
					}
				}
			}
		} else {
			if (cls.isInstance(obj)) {
				score = 1;
			}
		}
		return score;
	}

	/**
	 * Returns 0 when counts or types do not fit, otherwise 4 when no argument needs widening and 2
	 * when some do, plus 1 for public methods. Arguments needing widening are replaced in the given
	 * array, e.g. an Integer for a long parameter becomes a Long.
	 */
	private static int scoreMethod(Method method, Object... arguments) {
		int score = 0;

		Class[] paramCls = method.getParameterTypes();
		int paramCount = ArrayUtils.getLength(paramCls);
		int argCount = ArrayUtils.getLength(arguments);
		int index = 0;

		if (paramCount != argCount) {
			return score;
		}
		if (argCount > 0) {
			int[] indexAry = new int[argCount];
			for (int i = 0; i < argCount; i++) {
				Object arg = arguments[i];
				Class cls = paramCls[i];

				int argScore = scoreArgument(arg, cls);
				if (argScore == 0) {
					return score;
				} else if (argScore == 1) {
					continue;
				}
				// Record the argument to convert
				indexAry[index] = i;
				index++;
			}

			if (index > 0) {
				// Convert all
				for (int i : indexAry) {
					Object arg = arguments[i];
					if (arg instanceof Number) {
						Number number = (Number) arg;
						// We must check the parameter type again before converting
						if (paramCls[i] == int.class) {
							arguments[i] = number.intValue();
						} else if (paramCls[i] == long.class) {
							arguments[i] = number.longValue();
						} else if (paramCls[i] == double.class) {
							arguments[i] = number.doubleValue();
						} else if (paramCls[i] == float.class) {
							arguments[i] = number.floatValue();
						} else if (paramCls[i] == byte.class) {
							arguments[i] = number.byteValue();
						} else if (paramCls[i] == short.class) {
							arguments[i] = number.shortValue();
						}

					} else if (arg instanceof Character) {
						// We must check the parameter type again before converting
						char character = (char) arg;
						if (paramCls[i] == int.class) {
							arguments[i] = (int) character;
						} else if (paramCls[i] == long.class) {
							arguments[i] = (long) character;
						} else if (paramCls[i] == byte.class) {
							arguments[i] = (byte) character;
						} else if (paramCls[i] == short.class) {
							arguments[i] = (short) character;
						}
					}
				}
			}

		}
		score = index > 0 ? 2 : 4;

		if (Modifier.isPublic(method.getModifiers())) {
			score++;
		}
		return score;
	}
}
