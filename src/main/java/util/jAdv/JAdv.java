package util.jAdv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import util.InvalidArgumentException;
import util.LogicalCheckException;

public class JAdv {
	/**
	 * A fixed CR LF separator is used whatever the platform.
	 */
	public static final String WINNL = "\r\n";


	/**
	 * Возвращает короткое название класса данных (short name).
	 * @param ldataType
	 * @return			для примитивных типов -- имя типа (int, long и т.п.);
	 * для byte[] -- "bytes";
	 * для ссылочных типов -- имя класса без пакета.
	 */
	public static String getClassShortName(Class<?> ldataType) {
		// byte[] is checked first because its class name is "[B", which has no readable short
		// form.
		return new byte[0].getClass().equals(ldataType) ? "bytes" :
			ldataType == boolean.class ? "boolean" :
			ldataType == byte.class ? "byte" :
			ldataType == char.class ? "char" :
			ldataType == double.class ? "double" :
			ldataType == float.class ? "float" :
			ldataType == int.class ? "int" :
			ldataType == long.class ? "long" :
			ldataType == short.class ? "short" :
			JAdv.getClassShortName(ldataType.getName());
	}


	public static int lenAdv(String lstr) {
		if (lstr == null)
			return 0;
		else
			return lstr.length();
	}


	/**
	 * Возводит lbase в степень lpower.
	 * @param lbase
	 * @param lpower
	 * @return			lbase в степени lpower
	 */
	public static int pow(int lbase, int lpower) {
		// lpower of 0 or less gives 1. There is no overflow check: pow(3, 5) = 243, but large
		// results wrap around.
		int lv = 1;
		while (lpower > 0) {
			lv *= lbase;
			--lpower;
		}
		return lv;
	}

	
	/**
	 * Преобразует цепочку исключений в строку сообщения (для записи в журнал).
	 * @param ex	исключение, на основе которого получена ошибка.
	 * @return		сообщения всех исключений цепочки (без стека вызова).
	 * Если в цепочке встречается причина типа LogicalCheckException, возвращаются только
	 * сообщение исключения, содержащего её, и сообщение самого LogicalCheckException.
	 * Если сообщений нет совсем, выводится ex.toString() и стек вызова.
	 */
	public static String printStack(Exception ex) {
		Throwable curex = ex;
		String lmessages = "";
		// ex must not be null. The loop stops at the exception whose direct cause is a
		// LogicalCheckException.
		while (!(curex.getCause() instanceof LogicalCheckException)) {
			lmessages += (StrAdv.isEmpty(curex.getMessage()) ? "" : curex.getMessage() + "\n");
			curex = curex.getCause();
			if (curex == null) {
				if (StrAdv.isEmpty(lmessages)) {
					// If there are no messages at all, the full stack text is used so the log
					// entry is not empty.
					lmessages = ex.toString() + "\n" + JAdv.getStringStackTrace(ex);
				}
				return lmessages;
			}
		}
		// Messages collected so far are replaced, not appended. Only the enclosing message and the
		// LogicalCheckException message remain.
		lmessages = StrAdv.isEmpty(curex.getMessage()) ? 
				"" :
				curex.getMessage() + "\n" +
				curex.getCause().getMessage();
		return lmessages;
	}
	
	
	/**
	 * Вывод наименования класса переданного объекта.
	 * При передаче lobj == null -- выводится "null".
	 * @param lobj		объект, для которого выводится наименование класса.
	 * @return			наименование класса.
	 */
	public static String getClassName(Object lobj) {
		return lobj == null ? "null" : lobj.getClass().getName();
	}



	/**
	 * Получает короткое имя класса (без указания пакета).
	 * @param lclassName	имя класса (с указанием пакета);
	 * если lclassName == null -- выводится null
	 * @return		имя класса (строка за последним знаком ".").
	 */
	public static String getClassShortName(String lclassName) {
		String lpd = null;
		if (lclassName != null) {
			// The text after the last dot. "java.util.List" gives "List", a nested "a.B$C" gives
			// "B$C", and a name without dots is returned whole.
			lpd =lclassName.substring(lclassName.lastIndexOf(".") + 1,  lclassName.length());
		}
		return lpd;
	}



	/**
	 * Если принят класс примитивного типа -- возвращается такой же.
	 * В противном случае классы-обёртки преобразуются в соответствующий
	 * класс-примитив.
	 * @param ldataType		(опорный) класс;
	 * может быть null или примитивным классом.
	 * @return		примитивный класс для соответствующего ldataType,
	 * либо просто сам ldataType (если это не классы Boolean, Byte, Character, Double, Float, Integer,
	 * Long, Short);
	 * если в ldataType передан null, то возвращается null.
	 * Например, 
	 * для Boolean вернёт boolean, 
	 * для double вернёт double,
	 * для String вернёт String.
	 */
	public static Class<?> getSimpleClass(Class<?> ldataType) {
		Class<?> lsimpleClass = null;
		if (ldataType != null) {
			// Wrappers are recognised by the full class name, not by identity.
			if (ldataType.isPrimitive())
				lsimpleClass = ldataType;
			else if (ldataType.getName().equals("java.lang.Boolean"))
				lsimpleClass = boolean.class;
			else if (ldataType.getName().equals("java.lang.Byte"))
				lsimpleClass = byte.class;
			else if (ldataType.getName().equals("java.lang.Character"))
				lsimpleClass = char.class;
			else if (ldataType.getName().equals("java.lang.Double"))
				lsimpleClass = double.class;
			else if (ldataType.getName().equals("java.lang.Float"))
				lsimpleClass = float.class;
			else if (ldataType.getName().equals("java.lang.Integer"))
				lsimpleClass = int.class;
			else if (ldataType.getName().equals("java.lang.Long"))
				lsimpleClass = long.class;
			else if (ldataType.getName().equals("java.lang.Short"))
				lsimpleClass = short.class;
			else
				lsimpleClass = ldataType;
		}
		return lsimpleClass;
	}


	public static boolean equals(Class<?> lclass1, Class<?> lclass2) {
		return 
				lclass1 == null && lclass2 == null ||
				lclass1 != null &&
				lclass2 != null &&
				(lclass1 == lclass2 || lclass1.getName().equals(lclass2.getName()));
	}


	/**
	 * Выясняет, является ли класс некоторого объекта суперклассом другого класса (по имени).
	 * @param lobj			объект, класс которого принимается в расчёт;
	 * не может принимать значение null.
	 * @param lsubClassName	наименование класса (с указанием пакета), потенциально
	 * имеющего в суперклассах класс lobj.
	 * @return			true -- если lsubClassName имеет в своих суперклассах класс lobj;
	 * false -- если нет.
	 * @throws ClassNotFoundException		нет такого класса (lsubClassName)
	 */
	public static boolean isSuperClass(Object lobj, String lsubClassName) 
			throws ClassNotFoundException {

		// The walk goes upward from the named class through superclasses only; interfaces are not
		// considered. lobj must not be null.
		Class<?> lClass = Class.forName(lsubClassName);
		while (lClass != null) {
			if (lClass.getName().equals(lobj.getClass().getName()))
				return true;
			lClass = lClass.getSuperclass();
		}
		return false;
	}



	/**
	 * Выясняет, является ли класс объекта подклассом указанного класса.
	 * @param lobj			объект, класс которого принимается в расчёт;
	 * не может принимать значение null.
	 * @param lsuperClassName	наименование суперкласса.
	 * @return			true -- если класс lobj имеет суперклассом lsuperClassName;
	 * false -- если нет.
	 */
	public static boolean isSubClass(Object lobj, String lsuperClassName) {
		Class<?> lClass = lobj.getClass();
		while (lClass != null) {
			if (lClass.getName().equals(lsuperClassName))
				return true;
			lClass = lClass.getSuperclass();
		}
		return false;
	}


	/**
	 * Выясняет, является ли некоторый класс подклассом указанного класса.
	 * @param lclass		некоторый класс, который принимается в расчёт (подкласс).
	 * @param lsuperClassName	наименование суперкласса.
	 * @return			true -- если lclass имеет суперклассом lsuperClassName;
	 * false -- если нет.
	 */
	public static boolean isSubClass(Class<?> lclass, String lsuperClassName) {
		while (lclass != null) {
			if (lclass.getName().equals(lsuperClassName))
				return true;
			lclass = lclass.getSuperclass();
		}
		return false;
	}


	public static void main(String[] args) {
		try {
			System.out.println(pow(3, 0));
			System.out.println(pow(3, 1));
			System.out.println(pow(3, 2));
			System.out.println(pow(3, 5));

			System.out.println("\"" + "012345".substring(1, 1) + "\"");
			System.out.println(testTime());
			TimeZone.setDefault(findTimeZone("Europe, Moscow"));
			getTimeZoneFeatures();
		}
		catch (Exception le) {
			System.out.println(le);
		}
	}


	/**
	 * Метод для специальных сравнений объектов.
	 * @param lo1		
	 * @param lo2
	 * @return			true: 
	 * 1)Если оба объекта равны null;
	 * 2)Если верно сравнение lo1.equals(lo2);
	 * false -- иначе.
	 */

	public static boolean equals(Object lo1, Object lo2) {
		if (lo1 == null) {
			if (lo2 == null)
				return true;
		}
		else {
			if (lo2 != null)
				return lo1.equals(lo2);
		}
		return false;
	}


	public static boolean equals(Long lo1, long lo2) {
		// A null wrapper is never equal to a primitive value.
		return lo1 != null && lo1.longValue() == lo2;
	}

	public static boolean equals(Short lo1, short lo2) {
		return lo1 != null && lo1.longValue() == lo2;
	}

	public static boolean equals(Integer lo1, int lo2) {
		return lo1 != null && lo1.longValue() == lo2;
	}


	/**
	 * Сравнение двух строк без учёта null.
	 * @param lo1		
	 * @param lo2
	 * @return			true: 
	 * 1)Если оба объекта равны null (или пустые строки (""));
	 * 2)Если верно сравнение lo1.equals(lo2);
	 * false -- иначе.
	 */

	public static boolean equalsIgnoreNulls(String lo1, String lo2) {
		// null and "" count as equal. Two non-null strings are compared exactly, so "" and " "
		// differ.
		if (lo1 == null) {
			if (lo2 == null || lo2.equals("")) {
				return true;
			}
		}
		else {
			if (lo2 != null)
				return lo1.equals(lo2);
			else if (lo1.equals(""))
				return true;
		}
		return false;
	}


	public static boolean equals(boolean lo1, boolean lo2) {
		return lo1 == lo2;
	}


	public static boolean equals(Object[] la1, Object[] la2) {
		if (la1 == null)
			if (la2 == null)
				return true;
			else
				return false;
		else if (la2 == null)
			return false;
		else if (la1.length == 0  &&  la2.length == 0)
			return true;
		else {
			if (la1.length == la2.length) {
				// Elements of la1 must not be null; a null element there throws
				// NullPointerException.
				for (int i = 0;  i < la1.length;  i++)
					if (! la1[i].equals(la2[i]))
						return false;
				return true;
			}
			else
				return false;
		}
	}


	public static boolean equalsTop(Object[] la1, Object[] la2) {
		if (la1 == null) {
			if (la2 == null)
				return true;
			else
				return false;
		}
		else {
			if (la2 == null)
				return false;
			else {
				// Only the common prefix is compared. [a, b] against [a] is true, and an empty
				// array equals any non-null array.
				int lminLen = Math.min(la1.length, la2.length);
				for (int i = 0;  i < lminLen;  i++)
					if (! la1[i].equals(la2[i]))
						return false;
				return true;
			}
		}
	}




	/**
	 * Сравнение двух списков без учёта порядка элементов.
	 * Каждый элемент первого списка ищется во втором; найденный элемент
	 * удаляется из второго списка (второй список изменяется!).
	 * @param lo1		
	 * @param lo2
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2;
	 * null'ы считаются меньшими.
	 */

	public static int compareToIgnoreOrder(List<?> lo1, List<?> lo2) {
		if (lo1 == null) {
			if (lo2 == null)
				return 0;
			else
				return -1;
		}
		else if (lo2 == null)
			return 1;
		else if (lo1.size() < lo2.size())
			return -1;
		else if (lo1.size() > lo2.size())
			return 1;

		// Each element of lo1 must find and remove one match in lo2. Removal makes duplicates
		// count: [a, a, b] against [a, b, b] fails on the second a. lo2 is left with only the
		// unmatched elements. Empty lists of equal size give 0.
		int lcmp = -1;
		for (int i = 0;  i < lo1.size();  i++) {
			lcmp = 0;
			int j = 0;
			for (j = 0;  j < lo2.size();  j++) {
				if (lo1.get(i) instanceof Comparable<?>  &&
						lo2.get(j) instanceof Comparable<?>) {
					lcmp = JAdv.compareTo(
							(Comparable) lo1.get(i),
							(Comparable) lo2.get(j));
				}
				else if (equals(lo1.get(i), lo2.get(j)))
					lcmp = 0;
				else
					lcmp = -1;
				// After removal, the break is required; continuing would skip the element that
				// shifted into index j.
				if (lcmp == 0) {
					// такой элемент найден -- удаляем его из второго списка
					lo2.remove(j);
					break;
				}
			}
			// With no match, lcmp holds the result of comparing against the last element still in
			// lo2, so the sign comes from that comparison. For elements that are not Comparable,
			// the result is -1. Comparable elements of different types can throw
			// ClassCastException.
			if (lcmp != 0)
				return lcmp;
		}
		return 0;
	}



	/**
	 * Сравнение двух объектов.
	 * null'ы считаются меньшими.
	 * @param lo1	1ый объект
	 * @param lo2		2ой "  " ...
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2;
	 * null'ы считаются меньшими.
	 */

	public static <T> int compareTo(Comparable<T> lo1, Comparable<T> lo2) {
		// The cast is unchecked. Comparable objects of different types can throw
		// ClassCastException inside compareTo.
		if (lo1 == null  &&  lo2 != null)
			return -1;
		else if (lo1 == null  &&  lo2 == null)
			return 0;
		else if (lo1 != null  &&  lo2 == null)
			return 1;
		else 
			return lo1.compareTo((T) lo2);
	}



	/**
	 * Сравнение двух классов по имени.
	 * null'ы считаются меньшими.
	 * @param <T> 
	 * @param lo1	1ый объект
	 * @param lo2		2ой "  " ...
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2;
	 * null'ы считаются меньшими.
	 */

	public static <T> int compareTo(Class<T> lo1, Class<T> lo2) {
		// The order is by full class name, not by type hierarchy.
		if (lo1 == null  &&  lo2 != null)
			return -1;
		else if (lo1 == null  &&  lo2 == null)
			return 0;
		else if (lo1 != null  &&  lo2 == null)
			return 1;
		else 
			return lo1.getName().compareTo(lo2.getName());
	}



	/**
	 * Сравнение двух значений.
	 * @param lo1	1ое значение
	 * @param lo2		2ое "  " ...
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2.
	 */

	public static int compareTo(long lo1, long lo2) {
		return lo1 < lo2 ? -1 : lo1 == lo2 ? 0 : 1;
	}


	/**
	 * Сравнение двух значений.
	 * @param lo1	1ое значение
	 * @param lo2		2ое "  " ...
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2.
	 */

	public static int compareTo(int lo1, int lo2) {
		return lo1 < lo2 ? -1 : lo1 == lo2 ? 0 : 1;
	}


	/**
	 * Сравнение значений как беззнаковых чисел.
	 * @param lo1	1ое значение
	 * @param lo2	2ое "  " ...
	 * @return		код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2.
	 */
	public static int compareToUnsigned(long lo1, long lo2) {
		int i = -1;
		// старшие (знаковые) биты
		long ls1 = lo1 & 0x8000000000000000l;
		long ls2 = lo2 & 0x8000000000000000l;

		// The top bit decides first. For example, -1 (all bits set) compared with 1 gives 1, where
		// a signed comparison gives -1.
		if ( ls1 != 0   &&  ls2 == 0)
			// у первого числа старший бит 1, у второго 0 -- первое больше
			i = 1;
		else if ( ls1 == 0   &&  ls2 != 0)
			// у первого числа старший бит 0, у второго 1 -- первое меньше
			i = -1;
		else {
			// Старшие биты равны -- сравниваем остальные биты.
			long llow1 = lo1 & 0x7FFFFFFFFFFFFFFFl;
			long llow2 = lo2 & 0x7FFFFFFFFFFFFFFFl;

			if (llow1 < llow2)
				i = -1;
			else if (llow1 == llow2)
				i = 0;
			else
				i = 1;
		}
		return i;
	}


	/**
	 * Сравнение двух значений.
	 * @param lo1	1ое значение
	 * @param lo2		2ое "  " ...
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2.
	 */

	public static int compareTo(boolean lo1, boolean lo2) {
		// false sorts before true.
		if (lo1 == lo2)
			return 0;
		else if (lo1 == false  &&  lo2 == true)
			return -1;
		else
			return 1;
	}


	/**
	 * Сравнение двух объектов.
	 * null'ы считаются меньшими.
	 * @param lo1	1ый объект
	 * @param lo2		2ой "  " ...
	 * @return			код равенства:
	 * -1 -- lo1 меньше lo2;
	 * 0 -- равны;
	 * 1 -- lo1 больше lo2;
	 * null'ы считаются меньшими.
	 */

	public static int compareTo(Boolean lo1, Boolean lo2) {
		if (lo1 == null  &&  lo2 != null)
			return -1;
		else if (lo1 == null  &&  lo2 == null)
			return 0;
		else if (lo1 != null  &&  lo2 == null)
			return 1;
		else 
			return compareTo(lo1.booleanValue(), lo2.booleanValue());
	}



	/**
	 * Получение значения некоторого аргумента из массива строк.
	 * Аргументы склеиваются через пробел; значением считается слово, следующее
	 * за ключом (или текст в кавычках " либо ').
	 * @param lkey		заголовок искомого аргумента
	 * @param largs		массив строк аргументов
	 * @return			значение аргумента; null -- если ключ не найден
	 */

	public static String getArg(String lkey, String[] largs) {
		String line = "";
		for (int i = 0;  i < largs.length;  i++)
			line += largs[i] + " ";

		// The first occurrence of the key followed by a space is used, at any position in the
		// joined line, not only at the start of an argument.
		int lkp = line.indexOf(lkey + " ");
		if (lkp < 0)
			return null;
		String lres = line.substring(
				lkey.length() + lkp + 1, line.length()).trim();
		// Quoted values may contain spaces. ["-f", "\"a b\""] gives "a b". If the closing quote is
		// missing, the value falls through to the space split and keeps the leading quote.
		if (lres.startsWith("\"")) {
			lkp = lres.indexOf("\"", 1);
			if (lkp >= 0)
				return lres.substring(1, lkp);
		}
		else if (lres.startsWith("'")) {
			lkp = lres.indexOf("'", 1);
			if (lkp >= 0)
				return lres.substring(1, lkp);
		}

		// Выделяем до знака space
		lkp = lres.indexOf(" ");
		if (lkp < 0)
			lkp = lres.length();
		return lres.substring(0, lkp);
	}





	/**
	 * Возвращает строку с первым символом в верхнем регистре.
	 */
	
	public static String initCap(String lstr) {
		// lstr must be non-null and non-empty; "" throws StringIndexOutOfBoundsException.
		return lstr.substring(0, 1).toUpperCase() + 
				lstr.substring(1, lstr.length());
	}





	/*****************************************************************************/
	/********* TIME METHODS *****************************************************/
	/*****************************************************************************/


	/**
	 * Получение даты, усечённой до указанного поля.
	 * @param lfrom		текущая дата, на основе которой получается новая дата
	 * @param lupToField		поле Calendar'а 
	 * (YEAR, MONTH, DATE, HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND), 
	 * до которого (включительно) берутся значения из lfrom; остальные поля
	 * принимают значения по умолчанию (месяц 1, день 1, время 0).
	 * @return			новая дата
	 * @throws java.lang.ArrayIndexOutOfBoundsException
	 * 		lupToField лежит за рамками возможных значений
	 */

	public static GregorianCalendar getDate(GregorianCalendar lfrom, int lupToField) throws java.lang.ArrayIndexOutOfBoundsException {
		int ly;
		int lmy = Calendar.JANUARY;
		int ld = 1;
		int lh = 0;
		int lmh = 0;
		int ls = 0;
		int lms = 0;

		// Поля берутся от lupToField до года (сквозной переход по case)
		switch (lupToField) {
		case Calendar.MILLISECOND:
			lms = lfrom.get(Calendar.MILLISECOND);
		case Calendar.SECOND:
			ls = lfrom.get(Calendar.SECOND);
		case Calendar.MINUTE:
			lmh = lfrom.get(Calendar.MINUTE);
		case Calendar.HOUR_OF_DAY:
			lh = lfrom.get(Calendar.HOUR_OF_DAY);
		case Calendar.DATE:
			ld = lfrom.get(Calendar.DATE);
		case Calendar.MONTH:
			lmy = lfrom.get(Calendar.MONTH);
		case Calendar.YEAR:
			ly = lfrom.get(Calendar.YEAR);
			break;
		// Only the listed fields are accepted. DAY_OF_MONTH is accepted because it equals DATE.
		// HOUR, WEEK_OF_YEAR and other fields end up here.
		default:
			throw new ArrayIndexOutOfBoundsException("Значение параметра \"lupToField\" " + lupToField +" не обрабатывается" +
					" методом.");
		}


		// This constructor has no millisecond parameter, so milliseconds are set afterwards. lmy
		// holds the zero-based month exactly as read from lfrom, which is what the constructor
		// expects.
		GregorianCalendar lnewDate = new GregorianCalendar(ly, lmy, ld, lh, lmh, ls);
		lnewDate.set(Calendar.MILLISECOND, lms);
		return lnewDate;
	}



	/**
	 * Получение даты, усечённой до указанного поля (см. getDate()).
	 * @param lfrom		текущая дата, на основе которой получается новая дата
	 * @param lupToField		поле Calendar'а, до которого берутся значения из lfrom
	 * @return			java.sql.Date для YEAR, MONTH, DATE; иначе Timestamp
	 * @throws java.lang.ArrayIndexOutOfBoundsException
	 * 		lupToField лежит за рамками возможных значений
	 */

	public static Date sqlGetDate(Date lfrom, int lupToField) throws java.lang.ArrayIndexOutOfBoundsException {
		GregorianCalendar lgcFrom = new GregorianCalendar();
		lgcFrom.setTime(lfrom);

		Date lnewDate;
		// Day-level truncation yields java.sql.Date. Finer fields keep a time part and need a
		// Timestamp.
		if (lupToField == Calendar.YEAR  ||
				lupToField == Calendar.MONTH  ||
				lupToField == Calendar.DATE)
			lnewDate = new java.sql.Date(getDate(lgcFrom, lupToField).getTimeInMillis());
		else
			lnewDate = new java.sql.Timestamp(getDate(lgcFrom, lupToField).getTimeInMillis());

		return lnewDate;
	}



	/**
	 * Получает дату без времени.
	 * @param lfrom		дата, из которой берётся дата (часы и т.п. отсекаются)
	 * @return			дата без часов, минут...
	 */

	public static java.sql.Date sqlGetDate(Date lfrom) throws java.lang.ArrayIndexOutOfBoundsException {
		GregorianCalendar lgcFrom = new GregorianCalendar();
		lgcFrom.setTime(lfrom);

		return new java.sql.Date(getDate(lgcFrom, Calendar.DATE).getTimeInMillis());
	}


	/**
	 * Отсчитывает количество дней между двумя датами (java.sql.Date).
	 * @param lfrom		дата до...
	 * @param lto		дата после...
	 * @return			количество дней (lto - lfrom);
	 * может быть отрицательным.
	 * Округляет до ближайшего целого.
	 */
	public static long sqlDaysAfter(java.sql.Date lfrom, java.sql.Date lto) {
		return JAdv.millisDaysAfter(lfrom.getTime(), lto.getTime());
	}


	/**
	 * Отсчитывает количество секунд между двумя датами.
	 * @param lfrom		дата/время до...
	 * @param lto		дата/время после...
	 * @return			количество секунд (lto - lfrom)
	 */
	public static long sqlSecondsAfter(Date lfrom, Date lto) {
		// Integer division truncates toward zero: 1999 ms gives 1, and -1999 ms gives -1.
		return (lto.getTime() - lfrom.getTime()) / 1000;
	}


	/**
	 * Отсчитывает количество дней между datetime в млсек.
	 * @param lfrom		дата/время до...
	 * @param lto		дата/время после...
	 * @return			количество дней (lto - lfrom);
	 * может быть отрицательным.
	 * Округляет до ближайшего целого.
	 */
	public static long millisDaysAfter(long lfrom, long lto) {
		// Обнулить время
		GregorianCalendar lgcFrom = new GregorianCalendar();
		// Both ends are moved to local midnight in the default time zone first, so only the
		// calendar-day difference counts. For example, 23:59 to 00:01 of the next day gives 1.
		lgcFrom.setTimeInMillis(lfrom);
		lgcFrom.set(GregorianCalendar.MILLISECOND, 0);
		lgcFrom.set(GregorianCalendar.SECOND, 0);
		lgcFrom.set(GregorianCalendar.MINUTE, 0);
		lgcFrom.set(GregorianCalendar.HOUR_OF_DAY, 0);

		GregorianCalendar lgcTo = new GregorianCalendar();
		lgcTo.setTimeInMillis(lto);
		lgcTo.set(GregorianCalendar.MILLISECOND, 0);
		lgcTo.set(GregorianCalendar.SECOND, 0);
		lgcTo.set(GregorianCalendar.MINUTE, 0);
		lgcTo.set(GregorianCalendar.HOUR_OF_DAY, 0);


		// The 4 here is the rounding-mode argument (ROUND_HALF_UP), not a scale. The quotient
		// keeps the dividend's scale of 0, so it is rounded half-up to whole days. This absorbs
		// days of 23 or 25 hours: 82800000 / 86400000 = 0.958 gives 1, and -0.958 gives -1 because
		// half-up rounds away from zero. 24 * 60 * 60 * 1000 = 86400000 still fits in an int.
		return BigDecimal.valueOf(lgcTo.getTimeInMillis() - lgcFrom.getTimeInMillis())
				.divide(
						BigDecimal.valueOf(24 * 60 * 60 * 1000),// количество миллис в дне
						4
				).longValue();
	}


	/**
	 * Получение года из даты.
	 * @param lfrom		текущая дата, из которой получается год
	 * @return			год, полученный из переданной даты
	 */

	public static int sqlYear(Date lfrom) throws java.lang.ArrayIndexOutOfBoundsException {
		GregorianCalendar lgcFrom = new GregorianCalendar();
		lgcFrom.setTime(lfrom);

		return lgcFrom.get(GregorianCalendar.YEAR);
	}



	/**
	 * Формирует дату на основе дня, месяца и года.
	 * @param ld		день (1--31);
	 * можно отрицательные значения и больше 31-го, тогда будет подсчет дня 
	 * от начала/конца месяца...
	 * @param lm			месяц (1--12);
	 * можно < 1 и > 12
	 * @param ly		год
	 * @return			дата
	 */
	public static java.sql.Date sqlDMY(int ld, int lm, int ly) {
		// Months are 1-based here and converted to zero-based. The lenient calendar normalises
		// out-of-range values: sqlDMY(0, 3, 2012) gives 29 Feb 2012, and month 13 gives January of
		// the next year.
		GregorianCalendar lgc = new GregorianCalendar(ly, lm - 1, ld);
		return new java.sql.Date(lgc.getTimeInMillis());
	}



	/**
	 * Возвращает первый день месяца заданной даты.
	 * @param ldate		дата, в месяце которой ищется первый день
	 * @return			первое число месяца даты ldate
	 */
	public static java.sql.Date sqlFirstDateOfMonth(java.sql.Date ldate) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);
		GregorianCalendar lgcFmd = new GregorianCalendar(
				lgc.get(GregorianCalendar.YEAR),
				lgc.get(GregorianCalendar.MONTH),
				1);
		return new java.sql.Date(lgcFmd.getTimeInMillis());
	}


	/**
	 * Возвращает первый день года заданной даты.
	 * @param ldate		дата, в году которой ищется первый день
	 * @return			1 января года даты ldate
	 */
	public static java.sql.Date sqlFirstDateOfYear(java.sql.Date ldate) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);
		GregorianCalendar lgcFmd = new GregorianCalendar(
				lgc.get(GregorianCalendar.YEAR),
				GregorianCalendar.JANUARY,
				1);
		return new java.sql.Date(lgcFmd.getTimeInMillis());
	}


	/**
	 * Возвращает последний день месяца заданной даты.
	 * @param ldate		дата, в месяце которой ищется последний день
	 * @return			последнее число месяца даты ldate
	 */
	public static java.sql.Date sqlLastDateOfMonth(java.sql.Date ldate) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);
		// The calculation starts from the 1st, so adding a month never clamps the day. Starting
		// from 31 Jan would give 29 Feb, then 28 Feb.
		GregorianCalendar lgcLmd = new GregorianCalendar(
				lgc.get(GregorianCalendar.YEAR),
				lgc.get(GregorianCalendar.MONTH),
				1);
		// В начале -- первое число этого месяца.
		// Добавляем 1 месяц и вычитаем один день. 
		lgcLmd.add(GregorianCalendar.MONTH, 1);
		// For any date in February 2012: 1 Feb, then 1 Mar, then 29 Feb.
		lgcLmd.add(GregorianCalendar.DATE, -1);

		return new java.sql.Date(lgcLmd.getTimeInMillis());
	}


	/**
	 * Возвращает последний день года заданной даты.
	 * @param ldate		дата, в году которой ищется последний день
	 * @return			31 декабря года даты ldate
	 */
	public static java.sql.Date sqlLastDateOfYear(java.sql.Date ldate) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);
		GregorianCalendar lgcFmd = new GregorianCalendar(
				lgc.get(GregorianCalendar.YEAR),
				GregorianCalendar.DECEMBER, 31);
		return new java.sql.Date(lgcFmd.getTimeInMillis());
	}


	/**
	 * Возвращает N-ый день месяца заданной даты.
	 * @param ldate		дата, в месяце которой ищется день
	 * @param lN		номер дня месяца (отсчёт от 1)
	 * @return			lN-ое число месяца даты ldate
	 */
	public static java.sql.Date sqlNDateOfMonth(java.sql.Date ldate, int lN) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);
		GregorianCalendar lgcLmd = new GregorianCalendar(
				lgc.get(GregorianCalendar.YEAR),
				lgc.get(GregorianCalendar.MONTH),
				1);
		// lN past the month's length moves into the next month; lN = 0 gives the last day of the
		// previous month.
		lgcLmd.add(GregorianCalendar.DATE, lN - 1);
		return new java.sql.Date(lgcLmd.getTimeInMillis());
	}


	/**
	 * Формирует datetime на основе года.
	 * @param ly		год
	 * @return			datetime (первое число первого месяца указанного года без учета времени)
	 */
	public static Timestamp sqlDateTime(int ly) {
		GregorianCalendar lgc = new GregorianCalendar(ly, GregorianCalendar.JANUARY, 1);
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}


	/**
	 * Формирует datetime на основе месяца и года.
	 * @param lmy		месяц (1--12)
	 * @param ly		год
	 * @return			datetime (первое число указанного месяца и года)
	 */
	public static Timestamp sqlDateTime(int ly, int lmy) {
		GregorianCalendar lgc = new GregorianCalendar(ly, lmy - 1, 1);
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}


	/**
	 * Формирует datetime на основе дня, месяца и года.
	 * @param ld		день (1--31)
	 * @param lmy		месяц (1--12)
	 * @param ly		год
	 * @return			datetime
	 */
	public static Timestamp sqlDateTime(int ly, int lmy, int ld) {
		GregorianCalendar lgc = new GregorianCalendar(ly, lmy - 1, ld);
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}


	/**
	 * Формирует datetime на основе часа, дня, месяца и года.
	 * @param lh		час (0-23)
	 * @param ld		день (1--31)
	 * @param lmy		месяц (1--12)
	 * @param ly		год
	 * @return			datetime
	 */
	public static Timestamp sqlDateTime(int ly, int lmy, int ld, int lh) {
		GregorianCalendar lgc = new GregorianCalendar(ly, lmy - 1, ld, lh, 0);
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}


	/**
	 * Формирует datetime на основе минуты, часа, дня, месяца и года.
	 * @param lmh		минута (0-59)
	 * @param lh		час (0-23)
	 * @param ld		день (1--31)
	 * @param lmy		месяц (1--12)
	 * @param ly		год
	 * @return			datetime
	 */
	public static Timestamp sqlDateTime(int ly, int lmy, int ld, int lh, int lmh) {
		GregorianCalendar lgc = new GregorianCalendar(ly, lmy - 1, ld, lh, lmh);
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}



	/**
	 * Формирует datetime на основе секунды, минуты, часа, дня, месяца и года.
	 * @param ls		секунда (0-59)
	 * @param lmh		минута (0-59)
	 * @param lh		час (0-23)
	 * @param ld		день (1--31)
	 * @param lmy		месяц (1--12)
	 * @param ly		год
	 * @return			datetime
	 */
	public static Timestamp sqlDateTime(int ly, int lmy, int ld, int lh, int lmh, int ls) {
		GregorianCalendar lgc = new GregorianCalendar(ly, lmy - 1, ld, lh, lmh, ls);
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}




	/**
	 * Формирует datetime на основе текущего момента.
	 * @return			datetime (сейчас)
	 */
	public static Timestamp sqlNow() {
		GregorianCalendar lgc = new GregorianCalendar();
		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}


	/**
	 * Получает значение sqlNow(), сдвинутое на смещение текущей временной зоны (UTC).
	 * @return			текущее значение (NOW)
	 */
	public static Timestamp sqlNowUTC() {
		GregorianCalendar lgc = new GregorianCalendar();
		// наш временной сдвиг
		long loffset = lgc.getTimeZone().getOffset(lgc.getTimeInMillis());
		// The result is shifted by the zone offset so that its local rendering shows the UTC wall
		// clock. At +3h, a local 15:00 gives a Timestamp that prints 12:00.
		return new java.sql.Timestamp(lgc.getTimeInMillis() - loffset);
	}



	/**
	 * Преобразует локальное время в его "UTC" значение.
	 * @param ldateTime	время по локальной временной зоне
	 * @return			значение в "UTC"	 
	 */
	public static Timestamp sqlDateTimeToUTC(Timestamp ldateTime) {
		// наш временной сдвиг
		long loffset = TimeZone.getDefault().getOffset(ldateTime.getTime());
		// The offset is taken at the input instant, not at the result. Near a daylight-saving
		// switch, this and sqlDateTimeUTCtoCurrent can differ by the DST amount, so they are not
		// exact inverses.
		return new java.sql.Timestamp(ldateTime.getTime() - loffset);
	}


	/**
	 * Преобразует UTC время в локальное значение.
	 * @param ldateTime		время UTC
	 * @return			в тек. time zone
	 */
	public static Timestamp sqlDateTimeUTCtoCurrent(Timestamp ldateTime) {
		// наш временной сдвиг
		long loffset = TimeZone.getDefault().getOffset(ldateTime.getTime());
		return new java.sql.Timestamp(ldateTime.getTime() + loffset);
	}



	/**
	 * Формирует datetime на основе даты и текущего времени (time).
	 * @param ldate		дата, на основе которой формируется datetime.
	 * В дате выделяются значения лет, месяцев, дней;
	 * время не берется из этого аргумента.
	 * @return			datetime (дата ldate с текущим временем)
	 */
	public static Timestamp sqlNow(Date ldate) {
		GregorianCalendar lgc = new GregorianCalendar();
		GregorianCalendar lgcT = new GregorianCalendar();
		lgc.setTime(ldate);

		lgc.set(GregorianCalendar.HOUR_OF_DAY, lgcT.get(GregorianCalendar.HOUR_OF_DAY));
		// The time of day comes from the current moment, in the default zone. The date comes from
		// ldate.
		lgc.set(GregorianCalendar.MINUTE, lgcT.get(GregorianCalendar.MINUTE));
		lgc.set(GregorianCalendar.SECOND, lgcT.get(GregorianCalendar.SECOND));
		lgc.set(GregorianCalendar.MILLISECOND, lgcT.get(GregorianCalendar.MILLISECOND));

		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}



	/**
	 * Формирует datetime на основе даты и времени (time).
	 * @param ldate		дата, на основе которой формируется datetime.
	 * В дате выделяются значения лет, месяцев, дней;
	 * время не берется из этого аргумента.
	 * @param ltime		время, из которого берутся часы, минуты, секунды и миллисекунды
	 * @return			datetime (дата ldate со временем ltime)
	 */
	public static Timestamp sqlDateTime(java.sql.Date ldate, Timestamp ltime) {
		GregorianCalendar lgc = new GregorianCalendar();
		GregorianCalendar lgcT = new GregorianCalendar();
		lgc.setTime(ldate);
		lgcT.setTimeInMillis(ltime.getTime());

		lgc.set(GregorianCalendar.HOUR_OF_DAY, lgcT.get(GregorianCalendar.HOUR_OF_DAY));
		lgc.set(GregorianCalendar.MINUTE, lgcT.get(GregorianCalendar.MINUTE));
		lgc.set(GregorianCalendar.SECOND, lgcT.get(GregorianCalendar.SECOND));
		lgc.set(GregorianCalendar.MILLISECOND, lgcT.get(GregorianCalendar.MILLISECOND));

		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}


	/**
	 * Формирует datetime на основе даты и времени.
	 * @param ldate		дата, на основе которой формируется datetime.
	 * В дате выделяются значения лет, месяцев, дней;
	 * время не берется из этого аргумента.
	 * @param lh		час (0-23)
	 * @param lmh		минута (0-59)
	 * @param ls		секунда (0-59)
	 * @return			datetime
	 */
	public static Timestamp sqlDateTime(java.sql.Date ldate, int lh, int lmh, int ls) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);

		// Milliseconds are not reset, so any millisecond part of ldate stays in the result.
		lgc.set(GregorianCalendar.HOUR_OF_DAY, lh);
		lgc.set(GregorianCalendar.MINUTE, lmh);
		lgc.set(GregorianCalendar.SECOND, ls);

		return new java.sql.Timestamp(lgc.getTimeInMillis());
	}



	/**
	 * Выделяет datetime на основе принятой даты. Время в datetime будет конечное: 23:59:59.
	 * @param ldate		дата.
	 * @return	время с тем же значением даты, но с временем 23:59:59.
	 */
	public static Timestamp sqlEndOfDate(java.sql.Date ldate) {
		// The result is 23:59:59 plus whatever milliseconds ldate carries, not the end of the last
		// millisecond of the day.
		return sqlDateTime(ldate, 23, 59, 59);
	}

	
	/**
	 * Выделяет datetime на основе принятой даты. Время в datetime будет начальное: 0:0:0.
	 * @param ldate		дата.
	 * @return	время с тем же значением даты, но с временем 0:0:0.
	 */
	public static Timestamp sqlStartOfDate(java.sql.Date ldate) {
		return sqlDateTime(ldate, 0, 0, 0);
	}


	/**
	 * Формирует TIME на основе значений часа, минуты и секунды.
	 * @param lh		час (0-23)
	 * @param lmh		минута (0-59)
	 * @param ls		секунда (0-59)
	 * @return			time
	 */
	public static Time sqlTime(int lh, int lmh, int ls) {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.clear();	// иначе обнулить время не получается
		lgc.set(GregorianCalendar.HOUR_OF_DAY, lh);
		lgc.set(GregorianCalendar.MINUTE, lmh);
		lgc.set(GregorianCalendar.SECOND, ls);

		// The date part is 1 Jan 1970 in the default time zone, so the millisecond value depends
		// on that zone.
		return new java.sql.Time(lgc.getTimeInMillis());
	}



	/**
	 * Возвращает datetime = ldate + ltimeInterval (hour, min, sec).
	 * Годы, месяцы, дни ltimeInterval не учитываются.
	 * @param ldate			дата-время
	 * @param ltimeInterval	интервал времени (часы, минуты, секунды)
	 */
	public static Timestamp sqlAddTime(Date ldate, Date ltimeInterval) {
		GregorianCalendar lgcD = new GregorianCalendar();
		GregorianCalendar lgcTi = new GregorianCalendar();

		lgcD.setTimeInMillis(ldate.getTime());
		lgcTi.setTimeInMillis(ltimeInterval.getTime());

		// The interval's hours, minutes and seconds are read as wall-clock fields in the default
		// zone. A Time of 01:30:00 adds 1 h 30 min. Its date part is ignored.
		lgcD.add(GregorianCalendar.HOUR_OF_DAY, lgcTi.get(GregorianCalendar.HOUR_OF_DAY));
		lgcD.add(GregorianCalendar.MINUTE, lgcTi.get(GregorianCalendar.MINUTE));
		lgcD.add(GregorianCalendar.SECOND, lgcTi.get(GregorianCalendar.SECOND));
		return new Timestamp(lgcD.getTimeInMillis());
	}


	/**
	 * Возвращает datetime = ldate - ltimeInterval (hour, min, sec).
	 * Годы, месяцы, дни ltimeInterval не учитываются.
	 * @param ldate			дата-время
	 * @param ltimeInterval	интервал времени (часы, минуты, секунды)
	 */
	public static Timestamp sqlSubTime(Date ldate, Date ltimeInterval) {
		GregorianCalendar lgcD = new GregorianCalendar();
		GregorianCalendar lgcTi = new GregorianCalendar();

		lgcD.setTimeInMillis(ldate.getTime());
		lgcTi.setTimeInMillis(ltimeInterval.getTime());

		lgcD.add(GregorianCalendar.HOUR_OF_DAY, -lgcTi.get(GregorianCalendar.HOUR_OF_DAY));
		lgcD.add(GregorianCalendar.MINUTE, -lgcTi.get(GregorianCalendar.MINUTE));
		lgcD.add(GregorianCalendar.SECOND, -lgcTi.get(GregorianCalendar.SECOND));
		return new Timestamp(lgcD.getTimeInMillis());
	}


	/**
	 * Возвращает datetime = ldate + ltimeInterval
	 * (годы, месяцы, дни, часы, минуты, секунды).
	 * @param ldate			дата-время
	 * @param ltimeInterval	интервал времени
	 */
	public static Timestamp sqlAdd(Date ldate, TimeInterval ltimeInterval) {
		GregorianCalendar lgcD = new GregorianCalendar();
		lgcD.setTimeInMillis(ldate.getTime());
		// The order is fixed: years, months, then days, then time. Months are clamped to the
		// month's length before days are added. 30 Jan 2012 + (1 month, 1 day) gives 29 Feb, then
		// 1 Mar. Adding the days first would give 31 Jan, then 29 Feb.
		lgcD.add(GregorianCalendar.YEAR, ltimeInterval.getYears());
		lgcD.add(GregorianCalendar.MONTH, ltimeInterval.getMonths());
		lgcD.add(GregorianCalendar.DATE, ltimeInterval.getDays());
		lgcD.add(GregorianCalendar.HOUR_OF_DAY, ltimeInterval.getHours());
		lgcD.add(GregorianCalendar.MINUTE, ltimeInterval.getMinutes());
		lgcD.add(GregorianCalendar.SECOND, ltimeInterval.getSeconds());
		return new Timestamp(lgcD.getTimeInMillis());
	}


	/**
	 * Возвращает datetime = ldate - ltimeInterval
	 * (годы, месяцы, дни, часы, минуты, секунды).
	 * @param ldate			дата-время
	 * @param ltimeInterval	интервал времени
	 */
	public static Timestamp sqlSubtract(Date ldate, TimeInterval ltimeInterval) {
		GregorianCalendar lgcD = new GregorianCalendar();
		lgcD.setTimeInMillis(ldate.getTime());
		// The same order as sqlAdd, so this is not always its exact inverse. 1 Mar 2012 - (1
		// month, 1 day) gives 1 Feb, then 31 Jan, not 30 Jan.
		lgcD.add(GregorianCalendar.YEAR, -ltimeInterval.getYears());
		lgcD.add(GregorianCalendar.MONTH, -ltimeInterval.getMonths());
		lgcD.add(GregorianCalendar.DATE, -ltimeInterval.getDays());
		lgcD.add(GregorianCalendar.HOUR_OF_DAY, -ltimeInterval.getHours());
		lgcD.add(GregorianCalendar.MINUTE, -ltimeInterval.getMinutes());
		lgcD.add(GregorianCalendar.SECOND, -ltimeInterval.getSeconds());
		return new Timestamp(lgcD.getTimeInMillis());
	}


	/**
	 * Получает сегодняшнюю дату с нулевыми часом, минутой, секундой, миллисекундой.
	 * @return			сегодняшнее значение java.sql.Date
	 */

	public static java.sql.Date sqlToday() {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		lgc.set(GregorianCalendar.MINUTE, 0);
		lgc.set(GregorianCalendar.SECOND, 0);
		lgc.set(GregorianCalendar.MILLISECOND, 0);
		return new java.sql.Date(lgc.getTimeInMillis());
	}



	/**
	 * Добавление к дате указанного значения для заданного поля.
	 * @param ldate			дата, которая принимается в расчет
	 * @param lgcField		поле даты (Calendar)
	 * @param lvalue		значение, которое добавляется
	 * @return			созданная дата: java.sql.Date, если ldate -- java.sql.Date и поле
	 * YEAR, MONTH, WEEK_OF_YEAR или DATE; иначе Timestamp
	 */

	public static Date sqlAdd(Date ldate, int lgcField, int lvalue) throws InstantiationException, IllegalAccessException {
		GregorianCalendar lgc = new GregorianCalendar();
		lgc.setTime(ldate);
		lgc.add(lgcField, lvalue);

		Date lnewDate;
		// A java.sql.Date is kept only for day-level or coarser fields with a java.sql.Date input.
		// Every other combination, including a Timestamp input with DATE, yields a Timestamp.
		if ((lgcField == Calendar.YEAR  ||  lgcField == Calendar.MONTH  ||  lgcField == Calendar.WEEK_OF_YEAR  ||  lgcField == Calendar.DATE)  &&  
				ldate instanceof java.sql.Date) {
			lnewDate = new java.sql.Date(lgc.getTimeInMillis());
		}
		else
			lnewDate = new Timestamp(lgc.getTimeInMillis());

		return lnewDate;
	}




	/**
	 * Определяет SQL тип (java.sql.Types) на основе Java класса.
	 * @param ljType		java type;
	 * @return			sql тип; для неизвестных классов -- Types.BLOB
	 */


	public static int sqlType(Class<?> ljType) throws SQLException {
		if (ljType == boolean.class)
			return Types.BOOLEAN;
		else if (ljType == byte.class)
			return Types.TINYINT;
		else if (ljType == char.class)
			return Types.CHAR;
		else if (ljType == double.class)
			return Types.DOUBLE;
		else if (ljType == float.class)
			return Types.REAL;
		else if (ljType == int.class)
			return Types.INTEGER;
		else if (ljType == long.class)
			return Types.NUMERIC;
		else if (ljType == short.class)
			return Types.SMALLINT;

		else {
			// Matching is by short name only, so any class named Date, such as java.util.Date or
			// java.sql.Date, maps to DATE. The same holds for the other names. A null ljType
			// throws NullPointerException.
			String lname = JAdv.getClassShortName(ljType.getName());
			if (lname.equals("Boolean"))
				return Types.SMALLINT;

			else if (lname.equals("Byte"))
				return Types.TINYINT;
			else if (lname.equals("BigDecimal"))
				return Types.DECIMAL;
			else if (lname.equals("Character"))
				return Types.CHAR;
			else if (lname.equals("Double"))
				return Types.DOUBLE;
			else if (lname.equals("Float"))
				return Types.REAL;
			else if (lname.equals("Integer"))
				return Types.INTEGER;
			else if (lname.equals("Long"))
				return Types.NUMERIC;
			else if (lname.equals("Short"))
				return Types.SMALLINT;
			else if (lname.equals("String"))
				return Types.VARCHAR;
			else if (lname.equals("Date"))
				return Types.DATE;
			else if (lname.equals("Time"))
				return Types.TIME;
			else if (lname.equals("Timestamp"))
				return Types.TIMESTAMP;
			else
				return Types.BLOB;
		}
	}



	/**********************/
	/***  СТРОКОВЫЕ Методы  ******/


	/**
	 * Преобразование объекта lval в строку с учётом null.
	 * @param lval		объект для преобразования
	 * @return			"null" -- для null, иначе lval.toString()
	 */
	public static String toString(Object lval) {
		return lval == null ? "null" : lval.toString();
	}


	/**
	 * Устанавливает в наборе флагов lwhere флаги lwhat.
	 * @param lwhere		набор флагов
	 * @param lwhat		устанавливаемые флаги
	 * @return			lwhere с установленными флагами lwhat.
	 */
	public static long define(long lwhere, long lwhat) {
		return lwhat | lwhere;
	}


	/**
	 * Устанавливает в наборе флагов lwhere флаги lwhat.
	 * @param lwhere		набор флагов
	 * @param lwhat		устанавливаемые флаги
	 * @return			lwhere с установленными флагами lwhat.
	 */
	public static int define(int lwhere, int lwhat) {
		return lwhat | lwhere;
	}


	/**
	 * Сбрасывает в наборе флагов lwhere флаги lwhat.
	 * @param lwhere		
	 * @param lwhat		сбрасываемые флаги.
	 * @return			lwhere без флагов lwhat.
	 */
	public static long unDefine(long lwhere, long lwhat) {
		// Example: lwhere 0b0111 with lwhat 0b0101 gives 0b0010.
		return lwhere & ~lwhat;
	}


	/**
	 * Сбрасывает в наборе флагов lwhere флаги lwhat.
	 * @param lwhere		
	 * @param lwhat		сбрасываемые флаги.
	 * @return			lwhere без флагов lwhat.
	 */
	public static int unDefine(int lwhere, int lwhat) {
		return lwhere & ~lwhat;
	}



	/**
	 * Проверяет, установлены ли в наборе флагов lwhere все флаги lwhat.
	 * @param lwhere		набор флагов
	 * @param lwhat		проверяемые флаги
	 * @return			true -- все флаги lwhat установлены в lwhere.
	 */
	public static boolean isDefined(long lwhere, long lwhat) {
		// True only when every bit of lwhat is already in lwhere. lwhere 0b0110 with lwhat 0b0100
		// gives true; with lwhat 0b1100 it gives false. lwhat 0 always gives true.
		return lwhere == (lwhere | lwhat);
	}


	/**
	 * Проверяет, установлены ли в наборе флагов lwhere все флаги lwhat.
	 * @param lwhere		набор флагов
	 * @param lwhat		проверяемые флаги
	 * @return			true -- все флаги lwhat установлены в lwhere.
	 */
	public static boolean isDefined(int lwhere, int lwhat) {
		return lwhere == (lwhere | lwhat);
	}



	/************************/
	/***   Types changing methods   **********/



	/**
	 * Преобразует short в Boolean.
	 * @param lval		значение
	 * @return			false для 0, true -- иначе
	 */
	public static Boolean toBoolean(short lval) {
		return new Boolean(toboolean(lval));
	}


	/**
	 * Преобразует short в boolean.
	 * @param lval		значение
	 * @return			false для 0, true -- иначе
	 */
	public static boolean toboolean(short lval) {
		return lval != 0;
	}


	/**
	 * Преобразует Short в Boolean.
	 * @param lval		значение
	 * @return			null для null, false для 0, true -- иначе
	 */
	public static Boolean toBoolean(Short lval) {
		return lval == null  ? null : new Boolean(toboolean(lval.shortValue()));
	}


	/**
	 * Преобразует Short в boolean.
	 * @param lval		значение
	 * @return			false для null и 0; true -- иначе.
	 */
	public static boolean toboolean(Short lval) {
		return lval == null  ? false : toboolean(lval.shortValue());
	}


	public static boolean toboolean(String lval) {
		boolean z = false;
		if (lval != null) {
			// The comparison ignores case but not surrounding spaces. Every other value, including
			// "1", gives false.
			if (lval.equalsIgnoreCase("yes"))
				z = true;
			else if (lval.equalsIgnoreCase("да"))
				z = true;
			else if (lval.equalsIgnoreCase("true"))
				z = true;
			else if (lval.equalsIgnoreCase("истина"))
				z = true;
		}
		return z;
	}


	/**
	 * Получаем логическое значение из строки (yes, true или их аналоги).
	 * @param lval		переменная для преобразования
	 * @return		null для null;
	 * true для "yes", "да", "true", "истина" (без учёта регистра);
	 * false -- иначе.
	 */
	public static Boolean toBoolean(String lval) {
		return lval == null  ? null : Boolean.valueOf(toboolean(lval));
	}


	/**
	 * Превращает Boolean в Short: 0 -- 'нет'; 1 -- 'да'.
	 * @param lval		значение
	 * @return		null для null
	 */
	public static Short toShort(Boolean lval) {
		return lval == null  ?  null  :  new Short(toshort(lval.booleanValue()));
	}



	/**
	 * Превращает Boolean в short: 0 -- 'нет'; 1 -- 'да'.
	 * @param lval		значение
	 * @return			1 если true и 0 в противном случае (false, null)
	 */
	public static short toshort(Boolean lval) {
		return lval == null  ?  0  :  toshort(lval.booleanValue());
	}



	/**
	 * Превращает boolean в Short: 0 -- 'нет'; 1 -- 'да'.
	 * @param lval		значение
	 * @return			
	 */
	public static Short toShort(boolean lval) {
		return new Short(toshort(lval));
	}



	/**
	 * Превращает boolean в short: 0 -- 'нет'; 1 -- 'да'.
	 * @param lval		значение
	 * @return			1 если true и 0 в противном случае (false)
	 */
	public static short toshort(boolean lval) {
		return lval  ?  (short) 1  :  (short) 0;
	}



	/************************/
	/********   JAVA СТРОКИ     **********/


	/**
	 * Выводит строку из значений (в шестнадцатеричном виде) и имён всех
	 * публичных static final полей типа long класса.
	 * @param lclass		класс, константы long которого нас интересуют
	 * @return		строка из всех значений
	 */

	public static String listLongConstants(Class<?> lclass) throws IllegalAccessException {
		// getFields returns only public fields, inherited ones included.
		Field[] lfields = lclass.getFields();
		String lList = "";
		int i = 0;
		for (i = 0;  i < lfields.length;  i++) {
			if (Modifier.isStatic(lfields[i].getModifiers())  &&
					Modifier.isFinal(lfields[i].getModifiers())  &&
					lfields[i].getType() == long.class) {
				if (lList.length() > 0)
					lList += WINNL;
				lfields[i].setAccessible(true);
				// A long has at most 16 hex digits, so padding to 18 right-aligns the values with
				// at least two spaces before each.
				lList += JAdv.extendLeft
							(
									Long.toHexString(lfields[i].getLong(null)),
									18,
									' '
							)
						+ " " + lfields[i].getName();
			}
		}

		return lList;
	}




	/**
	 * Дополняет строку lwhat слева символами lwith до длины ltoLength.
	 * Если размер lwhat не меньше ltoLength, возвращает lwhat.
	 * @param lwhat	строка, которая выравнивается
	 * @param ltoLength		размер до которого выравнивается строка
	 * @param lwith		символ, которым выравниваем
	 */

	public static String extendLeft(String lwhat, int ltoLength, char lwith) {
		// A lwhat that is already long enough is returned unchanged, never cut.
		return lwhat.length() < ltoLength ?
				JAdv.fillString
				(
						lwith,
						ltoLength - lwhat.length()
				) + lwhat
				:
					lwhat;
	}




	/**
	 * Формирует строку длиной ltoLength, заполненную символами lwith.
	 * @param lwith	символ заполнения
	 * @param ltoLength		требуемая длина
	 * @return		полученная строка
	 */

	public static String fillString(char lwith, int ltoLength) {
		// ltoLength 0 gives "".
		StringBuffer lsb = new StringBuffer(ltoLength);
		for (int i = 0;  i < ltoLength;  i++)
			lsb.append(lwith);
		return new String(lsb);
	}



	/*********** Обёртки примитивов       ********/


	public static Long newLong(Long lvalue) {
		// Always a new instance, never a cached one, so == against another Long is false.
		return lvalue == null ? null : new Long(lvalue.longValue());
	}

	public static Long newLong(long lvalue) {
		return new Long(lvalue);
	}

	public static Integer newInteger(Integer lvalue) {
		return lvalue == null ? null : new Integer(lvalue.intValue());
	}

	public static Integer newInteger(int lvalue) {
		return new Integer(lvalue);
	}



	/*****************************************************************************/
	/*************     Списки    ***********************/
	/*****************************************************************************/


	/**
	 * Возвращает первый объект списка.
	 * @param <T>		тип объектов в списке
	 * @param lList		список, из которого берется объект
	 * @return			первый объект списка; null для null или пустого списка
	 */
	public static <T> T getFirst(List<T> lList) {
		if (lList == null  ||  lList == Collections.EMPTY_LIST  ||  lList.isEmpty())
			return null;
		else
			return lList.get(0);
	}




	/**
	 * Возвращает последний объект списка.
	 * @param <T>		тип объектов в списке
	 * @param lList		список, из которого берется объект
	 * @return			последний объект списка; null для null или пустого списка
	 */
	public static <T> T getLast(List<T> lList) {
		if (lList == null  ||  lList == Collections.EMPTY_LIST  ||  lList.isEmpty())
			return null;
		else
			return lList.get(lList.size() - 1);
	}




	/**
	 * Возвращает второй объект списка.
	 * @param <T>		тип объектов в списке
	 * @param lList		список, из которого берется объект
	 * @return			второй объект списка; null, если элементов меньше двух
	 */
	public static <T> T getSecond(List<T> lList) {
		if (lList == null  ||  lList == Collections.EMPTY_LIST  ||  lList.size() < 2)
			return null;
		else
			return lList.get(1);
	}


	/**
	 * Поиск в списке lsource всех объектов, равных (по компаратору)
	 * объекту lobjToCompare.
	 * @param <T>		тип объектов
	 * @param lsource		список, в котором ищутся объекты
	 * @param lobjToCompare		объект, с которым сравниваются элементы списка lsource.
	 * @param lcomparator	способ сравнения объектов
	 * @return			список найденных объектов; null, если lsource == null
	 */
	public static <T> List<T> findEqualTo(List<T> lsource, T lobjToCompare, Comparator<T> lcomparator) {
		List<T> lfound;
		if (lsource == null)
			lfound = null;
		else {
			lfound = new ArrayList<T>();
			for (int i = 0;  i < lsource.size();  i++)
				if (lcomparator.compare(lsource.get(i), lobjToCompare) == 0)
					lfound.add(lsource.get(i));
		}
		return lfound;
	}


	/**
	 * Поиск в коллекции lsource первого объекта, равного (по компаратору)
	 * объекту lobjToCompare.
	 * @param <T>		тип объектов
	 * @param lsource		коллекция, в которой ищется объект
	 * @param lobjToCompare		объект, с которым сравниваются элементы lsource.
	 * @param lcomparator	способ сравнения объектов
	 * @return			найденный объект или null
	 */
	public static <T> T findFirstEqualTo(Collection<T> lsource, T lobjToCompare, Comparator<T> lcomparator) {
		if (lsource != null) {
			Iterator<T> iterator = lsource.iterator();
			while (iterator.hasNext()) {
				T lobj = iterator.next();
				if (lcomparator.compare(lobj, lobjToCompare) == 0)
					return lobj;
			}
		}
		return null;
	}


	/*==================================================================
	 * Indentation 
	 *==================================================================*/


	/**
	 * Сдвигает строки текста lwhat вправо, добавляя в начало каждой строки lwith.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @param lineDelimiter	разделитель строк
	 * @param lshiftFirst	сдвигать ли первую строку
	 * @return			новая строка; lwhat, если любой из строковых аргументов null
	 */
	public static String shiftLines(String lwhat, String lwith, String lineDelimiter, boolean lshiftFirst) {
		if (lwhat == null  ||  lwith == null  ||  lineDelimiter == null)
			return lwhat;

		String lnew = "";
		int lpdp = 0;
		int ldp = lwhat.indexOf(lineDelimiter, 0);
		while (ldp > -1) {
			if (lshiftFirst)
				lnew += lwith;
			// From here on, every following line is shifted, whatever lshiftFirst was.
			lshiftFirst = true;
			// The delimiter stays at the end of each copied line. lwith is inserted after every
			// delimiter, including a trailing one. "a\r\nb" with "\t" and lshiftFirst false gives
			// "a\r\n\tb".
			lnew += (lwhat.substring
						(
								lpdp,
								ldp + lineDelimiter.length()
						));
			lpdp =  ldp + lineDelimiter.length();
			ldp = lwhat.indexOf(lineDelimiter, ldp + lineDelimiter.length());
		}

		if (lshiftFirst)
			lnew += lwith;
		lwhat = lnew + lwhat.substring(lpdp, lwhat.length());

		return lwhat;
	}


	/**
	 * Сдвигает строки текста lwhat вправо, начиная со второй строки.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @param lineDelimiter	разделитель строк
	 * @return			новая строка
	 */
	public static String shiftLines(String lwhat, String lwith, String lineDelimiter) {
		// String.valueOf turns null into the text "null". This wrapper therefore never returns
		// null, unlike the four-argument form.
		return JAdv.shiftLines(String.valueOf(lwhat), lwith, lineDelimiter, false);
	}


	/**
	 * Сдвигает строки текста lwhat вправо, начиная со второй строки.
	 * Разделитель строк -- WINNL.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @return			новая строка
	 */
	public static String shiftLines(String lwhat, String lwith) {
		return JAdv.shiftLines(String.valueOf(lwhat), lwith, JAdv.WINNL);
	}


	/**
	 * Сдвигает строки текста lwhat вправо.
	 * Разделитель строк -- WINNL.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @param lshiftFirstLine	сдвигать ли первую строку
	 * @return			новая строка
	 */
	public static String shiftLines(String lwhat, String lwith, boolean lshiftFirstLine) {
		return JAdv.shiftLines(String.valueOf(lwhat), lwith, JAdv.WINNL, lshiftFirstLine);
	}


	/**
	 * Сдвигает строки текста lwhat вправо на табуляцию, начиная со второй строки.
	 * Разделитель строк -- WINNL.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @return			новая строка
	 */
	public static String shiftLines(String lwhat) {
		return JAdv.shiftLines(String.valueOf(lwhat), "\t");
	}


	/**
	 * Сдвигает строки текста lwhat вправо на табуляцию.
	 * Разделитель строк -- WINNL.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lshiftFirst	сдвигать ли первую строку
	 * @return			новая строка
	 */
	public static String shiftLines(String lwhat, boolean lshiftFirst) {
		return JAdv.shiftLines(String.valueOf(lwhat), "\t", JAdv.WINNL, lshiftFirst);
	}



	/**
	 * Сдвигает строки текстового представления объекта lwhat вправо.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @param lineDelimiter	разделитель строк
	 * @param lshiftFirst	сдвигать ли первую строку
	 * @return			новая строка
	 */
	public static String shiftLines(Object lwhat, String lwith, String lineDelimiter, boolean lshiftFirst) {
		return shiftLines(String.valueOf(lwhat), lwith, lineDelimiter, lshiftFirst);
	}


	/**
	 * Сдвигает строки текстового представления объекта lwhat вправо, начиная со второй строки.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @param lineDelimiter	разделитель строк
	 * @return			новая строка
	 */
	public static String shiftLines(Object lwhat, String lwith, String lineDelimiter) {
		return shiftLines(String.valueOf(lwhat), lwith, lineDelimiter, false);
	}


	/**
	 * Сдвигает строки текстового представления объекта lwhat вправо, начиная со второй строки.
	 * Разделитель строк -- WINNL.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @param lwith		чем сдвигают каждую строку.
	 * @return			новая строка
	 */
	public static String shiftLines(Object lwhat, String lwith) {
		return shiftLines(String.valueOf(lwhat), lwith, JAdv.WINNL);
	}


	/**
	 * Сдвигает строки текстового представления объекта lwhat вправо на табуляцию,
	 * начиная со второй строки. Разделитель строк -- WINNL.
	 * @param lwhat		что сдвигают (каждую строку)
	 * @return			новая строка
	 */
	public static String shiftLines(Object lwhat) {
		return JAdv.shiftLines(String.valueOf(lwhat), "\t");
	}


	/**
	 * Выводит многострочное представление коллекции.
	 * @param llist		коллекция
	 * @return			многострочная строка: класс, размер и пронумерованные элементы
	 */
	public static String toString(Collection<?> llist) {
		String lstr;

		if (llist == null)
			lstr = "null";
		else {
			lstr = llist.getClass().getName() + " size = " + llist.size();
			if (llist.size() != 0) {
				lstr += " items: ";
				Iterator<?> li = llist.iterator();
				int i = 0;
				while (li.hasNext()) {
					Object lv = li.next();
					// The prefix is a tab plus the index right-aligned to the width of the size.
					// With 12 items, indices run " 0" to "11". Continuation lines of an item get
					// the same prefix, so multi-line items line up.
					String liSh ="" + '\t'	// tabulation
						+ JAdv.extendLeft(
							String.valueOf(i), 
							String.valueOf(llist.size()).length(), 
							' ') + " ";

					try {
						lstr += JAdv.WINNL + liSh + JAdv.shiftLines(String.valueOf(lv), liSh, JAdv.WINNL, false);
					}
					catch (Exception le) {
						// If an item's toString throws, only the exception class is recorded and
						// the listing goes on.
						lstr += liSh + "exceptioned: " + le.getClass().getName();
					}

					i++;
				}
			}
		}
		return lstr;
	}


	/**
	 * Выводит многострочное представление массива объектов.
	 * @param llist		массив
	 * @return			многострочная строка с пронумерованными элементами
	 */
	public static String toString(Object[] llist) {
		String lstr;

		if (llist == null)
			lstr = "null";
		else {
			lstr = "";
			if (llist.length != 0) {
				for (int i = 0;  i < llist.length;  i++) {
					String liSh ="" + '\t'	// tabulation
						+ JAdv.extendLeft(String.valueOf(i), String.valueOf(llist.length).length(), ' ') + " ";

					try {
						lstr += JAdv.WINNL + liSh + JAdv.shiftLines(String.valueOf(llist[i]), liSh, JAdv.WINNL, false);
					}
					catch (Exception le) {
						lstr += liSh + "exceptioned: " + le.getClass().getName();
					}
				}
			}
		}
		return lstr;
	}


	/**
	 * Вывод значения long в шестнадцатеричном формате.
	 * @param lv		значение long
	 * @return			строковое представление lv в шестнадцатеричном формате.
	 */
	public static String toHexString(long lv) {
		return Long.toHexString(lv);
	}


	/**
	 * Вывод значения Long в шестнадцатеричном формате.
	 * @param lv		значение long
	 * @return			строковое представление lv в шестнадцатеричном формате.
	 * Если lv == null -> "null".
	 */
	public static String toHexString(Long lv) {
		return lv == null ? "null" : Long.toHexString(lv.longValue());
	}


	/**
	 * Вывод значения Integer в шестнадцатеричном формате.
	 * @param lv		значение integer
	 * @return			строковое представление lv в шестнадцатеричном формате.
	 * Если lv == null -> "null".
	 */
	public static String toHexString(Integer lv) {
		return lv == null ? "null" : Integer.toHexString(lv.intValue());
	}


	/**
	 * Выводит стек исключения (со всеми причинами) в виде строки.
	 * @param le		исключение
	 * @return			строка: класс и сообщение исключения, стек вызова, затем "Caused by: " для каждой причины
	 */
	public static String getStringStackTrace(Throwable le) {
		String ltrace = "";
		while (le != null) {
			// Each cause starts with "Caused by: " and prints its whole stack; common frames are
			// not shortened.
			if (ltrace.length() > 0)
				ltrace += "\nCaused by: ";
			ltrace += le.getClass().getName() + ": ";
			if (le.getMessage() != null)
				ltrace += le.getMessage();
			StackTraceElement[] lstack = le.getStackTrace();
			String file;
			String line;
			for (int i = 0;  i < lstack.length;  i++) {
				if (ltrace.length() > 0)
					ltrace += "\n";
				file = lstack[i].getFileName();
				if (lstack[i].getLineNumber() == -2) {
				}
				// -1 means the line number is unknown. The file name is then dropped as well.
				if (lstack[i].getLineNumber() == -1) {
					line = "Unknown source";
					file = "";
				}
				else
					line = String.valueOf(lstack[i].getLineNumber());
				ltrace += "\t" + "at "
					+ lstack[i].getClassName()
					+ "." + lstack[i].getMethodName() + "(" + file + ":" + line + ")";
			}
			le = le.getCause();
		}
		return ltrace;
	}




	/**
	 * Собирает непустые сообщения всех исключений цепочки причин через пробел.
	 * @param le	исключение
	 * @return		общее сообщение
	 */
	public static String getEntireMessage(Throwable le) {
		String lmsg = "";
		while (le != null) {
			if (! StrAdv.isEmpty(le.getMessage())) {
				lmsg += (lmsg.length() > 0 ? " " : "") + le.getMessage();
			}
			le = le.getCause();
		}
		return lmsg;
	}





	/*****************************************************************************/
	/******** Методы Java for Arrays                   ***********************/
	/*****************************************************************************/



	/**
	 * Поиск в массиве байт source первого вхождения части массива target.
	 *
	 * @param   source       массив, в котором ищут.
	 * @param   fromIndex    индекс, с которого начинается поиск.
	 * @param   target       массив, часть которого ищется.
	 * @param   targetOffset начало искомой части target.
	 * @param   targetLast   индекс за концом искомой части target.
	 * @return  индекс вхождения или -1.
	 */
	public static int indexOf(byte[] source, int fromIndex,
			byte[] target, int targetOffset, int targetLast) {
		if (source == null  ||  target == null)
			return -1;
		// A negative or empty range of target gives -1 here, before any source byte is looked at.
		if (targetOffset >= target.length  ||  targetOffset >= targetLast)
			return -1;
		if (targetLast > target.length)
			return -1;

		int targetCount = targetLast - targetOffset;
		int sourceOffset = 0;
		int sourceCount = source.length;

		if (fromIndex >= sourceCount) {
			return (targetCount == 0 ? sourceCount : -1);
		}
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (targetCount == 0) {
			return fromIndex;
		}

		byte first = target[targetOffset];
		// max is the last start index at which the part still fits. For a 10-byte source and a
		// 3-byte part, max is 7.
		int max = sourceOffset + (sourceCount - targetCount);

		for (int i = sourceOffset + fromIndex; i <= max; i++) {
			/* Look for first byte. */
			if (source[i] != first) {
				while (++i <= max && source[i] != first);
			}

			/* Found first byte, now look at the rest */
			if (i <= max) {
				int j = i + 1;
				// end is one past the last source byte to compare. The first byte already matched
				// at i, so only targetCount - 1 bytes remain to check.
				int end = j + targetCount - 1;
				for (int k = targetOffset + 1; j < end && source[j]
						== target[k]; j++, k++);

				if (j == end) {
					/* Found whole target part. */
					return i - sourceOffset;
				}
			}
		}
		return -1;
	}


	/**
	 * Поиск в массиве байт source последнего вхождения части массива target.
	 *
	 * @param   source       массив, в котором ищут.
	 * @param   fromIndex    индекс, с которого начинается поиск (назад).
	 * @param   target       массив, часть которого ищется.
	 * @param   targetOffset начало искомой части target.
	 * @param   targetLast   индекс за концом искомой части target.
	 * @return  индекс вхождения или -1.
	 */
	public static int lastIndexOf(byte[] source, int fromIndex,
			byte[] target, int targetOffset, int targetLast) {
		if (source == null  ||  target == null)
			return -1;
		if (targetOffset >= target.length  ||  targetOffset >= targetLast)
			return -1;
		if (targetLast > target.length)
			return -1;

		int targetCount = targetLast - targetOffset;
		int sourceOffset = 0;
		int sourceCount = source.length;

		int rightIndex = sourceCount - targetCount;
		if (fromIndex < 0) {
			return -1;
		}
		// fromIndex is clamped so the whole part still fits. When source is shorter than the part,
		// rightIndex is negative, i falls below min, and -1 is returned.
		if (fromIndex > rightIndex) {
			fromIndex = rightIndex;
		}
		/* Empty part always matches. */
		if (targetCount == 0) {
			return fromIndex;
		}

		int strLastIndex = targetOffset + targetCount - 1;
		byte strLastChar = target[strLastIndex];
		int min = sourceOffset + targetCount - 1;
		// i is the index of the last byte of the window that starts at fromIndex. For a part of 3
		// bytes and fromIndex 5, min = 2 and i = 7, so the window is 5..7. The search runs
		// backwards from there.
		int i = min + fromIndex;

		startSearchForLastChar:
			while (true) {
				while (i >= min && source[i] != strLastChar) {
					i--;
				}
				if (i < min) {
					return -1;
				}
				int j = i - 1;
				int start = j - (targetCount - 1);
				int k = strLastIndex - 1;

				while (j > start) {
					if (source[j--] != target[k--]) {
						i--;
						continue startSearchForLastChar;
					}
				}
				// j has stopped one before the window, so start + 1 is the first index of the
				// match.
				return start - sourceOffset + 1;
			}
	}




	/**************************************/
	/********   BOOLEAN маски ****************/
	/**************************************/



	/**
	 * Маска из единиц от старшего бита до младшего установленного бита lvalue
	 * включительно (для 0 -- 0).
	 */
	public static long getMaskLeft(long lvalue) {
		// размер long в битах
		int lsize = Long.SIZE;
		long lone = 1;

		int i = 1;
		// Walks up from bit 0 until a set bit is hit; i stops at 65 if no bit is set.
		while (i <= lsize  &&  (lone & lvalue) == 0) {
			lone <<= 1;
			i++;
		}

		// The first loop left i as the 1-based position of the lowest set bit, or 65 when lvalue
		// is 0. This loop sets the top 65 - i bits. Because >>= is an arithmetic shift, lone gains
		// extra high bits as it moves, but they are already in lmask. Example: lvalue 8 gives i =
		// 4, 61 bits, mask 0xFFFFFFFFFFFFFFF8; lvalue 0 gives 0.
		lone = Long.MIN_VALUE;
		long lmask = 0;
		int j = i;
		while (j <= lsize) {
			lmask |= lone;
			lone >>= 1;
			j++;
		}
		return lmask;
	}


	/************************************/
	/************ EXCEPTIONS ******************/
	/************************************/

	/**
	 * Выясняет, есть ли в цепочке исключений исключения указанных классов (или их подклассов).
	 * @param le		исключение
	 * @param lexceptions		набор классов исключений
	 * @return		есть они или нет
	 */
	public static boolean areExceptionsInStack(Throwable le, Class<? extends Exception>[] lexceptions) {
		if (lexceptions == null)
			return false;

		for (;  le != null;  le = le.getCause()) {
			int i = 0;
			while (i < lexceptions.length) {
				try {
					// asSubclass throws ClassCastException when le is not assignable to the class,
					// so the catch is the "no match" path. The chain is checked from le itself
					// down through its causes.
					le.getClass().asSubclass(lexceptions[i]);
					return true;
				}
				catch (ClassCastException lcce) {
					i++;
				}
			}
		}

		return false;
	}


	public static boolean areExceptionsInStack(Throwable le, List<Class<? extends Exception>> lexceptions) {
		// The array is sized to the list, so toArray fills it in place.
		Class<? extends Exception>[] les = JAdv.newClassArray(lexceptions.size());
		les = lexceptions.toArray(les);

		return areExceptionsInStack(le, les);
	}


	/**
	 * Проверяет наличие в цепочке исключений исключения указанного класса.
	 * @param le		исключение
	 * @param lexception		класс исключения
	 * @return		true и для подклассов lexception
	 */
	public static boolean isExceptionInStack(Throwable le, Class<? extends Exception> lexception) {
		// A generic array cannot be created directly, so a raw Class array is cast through
		// fakeCast.
		Class<? extends Exception>[] lexs = JAdv.fakeCast(new Class[]{lexception});

		return areExceptionsInStack(le, lexs);
	}



	/**
	 * Ищет в цепочке исключений первое исключение указанного класса (или его подкласса).
	 * @param <T>		класс исключения
	 * @param le		исключение
	 * @param lexception		класс исключения
	 * @return		найденное исключение или null
	 */
	public static <T extends Exception> T getExceptionFromStack(Throwable le, Class<T> lexception) {
		while (le != null) {
			try {
				// Returns the match nearest to le in the chain, not the deepest one.
				Class<? extends T> lte = le.getClass().asSubclass(lexception);
				return lte.cast(le);
			}
			catch (ClassCastException lcce) {
				le = le.getCause();
			}
		}

		return null;
	}




	/**************************/
	/******** Arrays ****************/
	/**************************/


	/**
	 * Копирует элементы массива lfrom в lto (сколько поместится).
	 * @param lfrom		откуда
	 * @param lto		куда
	 * @throws NullPointerException		любой null аргумент
	 */
	public static <T> void copy(T[] lfrom, T[] lto) {
		copy(lfrom, lfrom.length, lto, lto.length);
	}



	/**
	 * Копирует элементы массива lfrom в lto;
	 * копируется не более минимального из размеров.
	 * @param lfrom		откуда брать информацию
	 * @param lsizeFrom		размер откуда
	 * @param lto		массив, в который идёт информация
	 * @param lsizeTo		размер, по которому заполняется элементами
	 * @throws NullPointerException		любой null аргумент
	 */
	public static <T> void copy(T[] lfrom, int lsizeFrom, T[] lto, int lsizeTo) {
		int lmin = Math.min(lsizeFrom, lsizeTo);
		lmin = Math.min(lmin, lfrom.length);
		lmin = Math.min(lmin, lto.length);

		for (int i = 0;  i < lmin;  i++)
			lto[i] = lfrom[i];
	}


	/**
	 * Копирует часть массива lfrom в часть массива lto.
	 * @param lfrom		откуда брать информацию
	 * @param lfromFrom		начальный индекс в lfrom
	 * @param lsizeFrom		размер копируемой части
	 * @param lto		массив, в который идёт информация
	 * @param lfromTo		начальный индекс в lto
	 * @param lsizeTo		размер заполняемой части
	 * @throws NullPointerException		любой null аргумент
	 * @throws IndexOutOfBoundsException		отрицательные lfromFrom, lfromTo
	 */
	public static <T> void copy(T[] lfrom, int lfromFrom, int lsizeFrom, T[] lto, int lfromTo, int lsizeTo) {
		// A negative size gives no copy. A negative start index throws IndexOutOfBoundsException.
		// Copying stops at the end of either array.
		int lmin = Math.min(
				Math.min(lsizeFrom, lfrom.length - lfromFrom), 
				Math.min(lsizeTo, lto.length - lfromTo));

		for (int i = 0;  i < lmin;  i++)
			lto[lfromTo + i] = lfrom[lfromFrom + i];
	}




	/**
	 * Создаёт массив классов (в Java нельзя создать массив параметризованного типа напрямую).
	 * @param lsize		размер массива
	 * @return		массив классов
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<? extends T>[] newClassArray(int lsize) {
		return new Class[lsize];
	}




	public static <T> void addAll(List<T> lto, T[] lfrom) {
		if (lfrom != null)
			for (int i = 0;  i < lfrom.length;  i++)
				lto.add(lfrom[i]);
	}




	/*****************************************************************************/
	/****************            СЕРВИС      ****************/
	/*****************************************************************************/


	/**
	 * Непроверяемое приведение объекта к требуемому типу.
	 * @param lo		объект
	 * @return		тот же объект, приведённый к T
	 */
	public static <T> T fakeCast(Object lo) {
		return (T) lo;
	}



	/**
	 * Создаёт массив int из списка Integer.
	 * @param lL		список Integer'ов
	 * @return		массив примитивных значений
	 */
	public static int[] tointArray(List<Integer> lL) {
		int[] lres = new int[lL.size()];
		// Elements must be non-null; unboxing a null throws NullPointerException.
		for (int i = 0;  i < lL.size();  i++)
			lres[i] = lL.get(i);
		return lres;
	}



	/**
	 * Создаёт массив byte из списка Byte.
	 * @param lL		список Byte'ов
	 * @return		массив примитивных значений
	 */
	public static byte[] tobyteArray(List<Byte> lL) {
		byte[] lres = new byte[lL.size()];
		for (int i = 0;  i < lL.size();  i++)
			lres[i] = lL.get(i);
		return lres;
	}



	/*****************************************************************************/
	/****************    СПЕЦРАБОТА WITH OBJECTS         ****************/
	/*****************************************************************************/


	/**
	 * Клонирует объект, вызывая его публичный метод clone() через рефлексию.
	 * @param <T>	тип обрабатываемого класса
	 * @param lobj		объект для клонирования
	 * @return		клон lobj; null, если lobj == null
	 * @throws InvalidArgumentException		ошибка при клонировании
	 */
	@SuppressWarnings("unchecked")
	public static <T> T clone(T lobj) throws InvalidArgumentException {
		Object o = null;
		if (lobj != null) {
			try {
				// getMethod finds only public methods. A class that keeps Object's protected
				// clone() fails here, and that failure is wrapped in InvalidArgumentException.
				Method lcloneM = lobj.getClass().getMethod("clone", (Class<?>[]) null);
				if (lcloneM == null) {
					throw new CloneNotSupportedException("Не найден метод clone() для класса " + JAdv.getClassName(lobj));
				}

				o = lcloneM.invoke(lobj, (Object[]) null);
			}
			catch (Exception le) {
				throw new InvalidArgumentException("Ошибка при копировании объекта типа " + JAdv.getClassName(lobj), le);
			}
		}

		return (T) o;
	}




	/**
	 * Checks if passed lists contain share elements.
	 * @param firstList
	 * @param secondList
	 * @return true if two lists share elements
	 */
	public static boolean shareElements(List<?> firstList, List<Object> secondList) {
		// Every pair is checked, so the cost is size × size. Equality uses the element of
		// firstList.
		if (firstList != null  &&  secondList != null)
			for (Object first : firstList)
				for (Object second : secondList)
					if (first.equals(second))
						return true;
		return false;
	}


	/**
	 * Checks if passed lists contain share elements.
	 * @param firstList
	 * @param secondListAsArray
	 * @return true if two lists share elements
	 */
	public static boolean shareElements(List<?> firstList, Object[] secondListAsArray) {
		if (firstList != null  &&  secondListAsArray != null) {
			ArrayList<Object> secondList = new ArrayList<Object>();
			for (int i = 0;  i < secondListAsArray.length;  i++)
				secondList.add(secondListAsArray[i]);
			return shareElements(firstList, secondList);
		}
		else
			return false;
	}



	/*****************************************************************************/
	/********        Файлы                   **********/
	/*****************************************************************************/


	/**
	 * Получает имя файла из полного пути.
	 * @param lcompleteFileName		полное имя файла (с путём)
	 * @return		имя файла без пути
	 */
	public static String getRealFileName(String lcompleteFileName) {
		// A backslash takes precedence: the forward slash is searched for only when the name has
		// no backslash at all. "a/b\\c/d" gives "c/d".
		int lp = lcompleteFileName.lastIndexOf("\\");
		if (lp < 0)
			lp = lcompleteFileName.lastIndexOf("/");
		return lp >= 0 ? lcompleteFileName.substring(lp + 1) : lcompleteFileName;
	}




	/**************************/
	/*********** COMMON *****************/
	/**************************/


	public static boolean isEmpty(Collection<?> lcollection) {
		return lcollection == null || lcollection.isEmpty();
	}


	/**
	 * Содержит ли массив нужный элемент
	 * @param larr	массив предметов
	 * @param lv	предмет поиска
	 * @return	true - есть в массиве
	 */
	public static boolean contains(Object[] larr, Object lv) {
		// Uses JAdv.equals, so a null in the array matches a null lv.
		if (larr != null) {
			for (Object lo: larr)
				if (JAdv.equals(lo, lv))
					return true;
		}
		return false;
	}



	/*****************************************************************************/
	/********        Тесты времени           ***********/
	/*****************************************************************************/


	public static String testTime() {
		// 1 Sep and 1 Nov 2012 are 61 calendar days apart. An offset change in the default zone
		// between them shows up as a fractional day count.
		java.sql.Date ldate1 = JAdv.sqlDMY(1, 9, 2012);
		java.sql.Date ldate2 = JAdv.sqlDMY(1, 11, 2012);
		return testTime(ldate1, ldate2);
	}


	public static String testTime(java.sql.Date ldate1, java.sql.Date ldate2) {
		String lres = "Time test: ";
		BigDecimal ld1 = new BigDecimal(ldate1.getTime());
		String ls = ldate1.toString() + " = " + ld1.toString();
		System.out.println(ls);
		lres += WINNL + "\t" + ls;

		BigDecimal ld2 = new BigDecimal(ldate2.getTime());
		ls = ldate2.toString() + " = " + ld2.toString();
		System.out.println(ls);
		lres += WINNL + "\t" + ls;

		BigDecimal ldif = ld2.subtract(ld1);	// leave miliseconds
		ls = ldif.toString();
		System.out.println(ls);
		lres += WINNL + "\t" + ls;

		MathContext lmc = new MathContext(20, RoundingMode.HALF_UP);
		ldif = ldif.divide(new BigDecimal(1000), lmc);		// leave seconds
		ls = ldif.toString();
		System.out.println(ls);
		lres += WINNL + "\t" + ls;

		ldif = ldif.divide(new BigDecimal(3600), lmc);		// leave hours
		ls = ldif.toString();
		System.out.println(ls);
		lres += WINNL + "\t" + ls;

		ldif = ldif.divide(new BigDecimal(24), lmc);		// leave days
		ls = ldif.toString();
		System.out.println(ls);
		lres += WINNL + "\t" + ls;

		System.out.println();
		return lres;
	}



	/**
	 * Выводит (и печатает) базовые параметры текущей временной зоны. 
	 */
	public static String getTimeZoneFeatures() {
		String lstr = "Time Zone Features: ";
		TimeZone tz = TimeZone.getDefault();
		String ls = "TimeZone: " + tz.getDisplayName() + ", " + tz.getID();
		lstr += WINNL + "\t" + ls;
		System.out.println(ls);
		ls = "DaylightSavings: " + tz.getDSTSavings() + " ms";
		lstr += WINNL + "\t" + ls;
		System.out.println(ls);
		ls = "RawOffset: " + tz.getRawOffset() + " ms";
		lstr += WINNL + "\t" + ls;
		System.out.println(ls);
		// 28 Oct 2008 was a Tuesday. This form takes local standard time by fields; the next call
		// takes the instant of local midnight.
		ls = "Offset for 2008.10.28: " + tz.getOffset(GregorianCalendar.AD, 2008, GregorianCalendar.OCTOBER, 28, GregorianCalendar.TUESDAY, 0) + " ms";
		lstr += WINNL + "\t" + ls;
		System.out.println("Offset for 2008.10.28: " + tz.getOffset(GregorianCalendar.AD, 2008, GregorianCalendar.OCTOBER, 28, GregorianCalendar.TUESDAY, 0) + " ms");

		ls = "Offset for 2008.10.28: " + tz.getOffset(new GregorianCalendar(2008, GregorianCalendar.OCTOBER, 28).getTimeInMillis()) + " ms";
		lstr += WINNL + "\t" + ls;
		System.out.println(ls);
		GregorianCalendar lgcd = new GregorianCalendar(2008, GregorianCalendar.OCTOBER, 28);
		ls = "Millis for 2008.10.28 = " + lgcd.getTimeInMillis();
		lstr += WINNL + "\t" + ls;
		System.out.println(ls);

		ls = "Offset for now: " + tz.getOffset(new GregorianCalendar().getTimeInMillis()) + " ms";
		lstr += WINNL + "\t" + ls;
		System.out.println(ls);
		System.out.println();
		return lstr;
	}


	/**
	 * Поиск временной зоны, ID которой содержит все указанные строки.
	 * @param ltzParams		массив строк, которые должен содержать ID зоны,
	 * напр. ["Cairo", "Africa"]; порядок строк не важен
	 * @return			первая подходящая TimeZone или null
	 */
	public static TimeZone findTimeZone(String[] ltzParams) {
		String[] ltzs = TimeZone.getAvailableIDs();
		if (ltzs != null) {
			String ltzId = null;
			for (String ltmpId: ltzs) {
				// проверка всех ltzParams
				boolean lthisIsIt = true;
				for (int i = 0;  i < ltzParams.length  &&  lthisIsIt;  i++) {
					// The match is a case-sensitive substring test against every word. The first
					// zone in getAvailableIDs order that contains all of them wins. An empty array
					// matches the first ID.
					lthisIsIt = ltmpId.indexOf(ltzParams[i]) > -1 ? 
							true : false;
				}

				if (lthisIsIt) {
					ltzId = ltmpId;
					break;
				}
			}
			if (ltzId != null) {
				return TimeZone.getTimeZone(ltzId);
			}
		}
		return null;
	}


	/**
	 * Поиск временной зоны по словам (страна, город...).
	 * @param ltzWords		слова, разделённые пробелами, '/', ',' или ';'
	 * @return			первая подходящая TimeZone или null
	 */
	public static TimeZone findTimeZone(String ltzWords) {
		List<String> lwL = new ArrayList<String>(2);
		// Words are split on space, '/', ',' and ';'. For example, "Europe, Moscow" yields two
		// words.
		WordIterator lwi = new WordIterator(ltzWords, true, " /,;");
		while (lwi.hasNext()) {
			lwL.add(lwi.next());
		}
		String[] la = new String[lwL.size()];
		return findTimeZone(lwL.toArray(la));
	}

}
