package util.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import util.collections.ArgsList;
import util.jAdv.JAdv;

/**
 * Содержит ряд методов для извлечения информации методами Reflection API.
 */
public class RAdv {

	/**
	 * Ищет конструктор класса с заданными типами аргументов, возвращает найденный конструктор, удовлетворяющий типам, эмулируя выбор компилятора.
	 * @param lclass класс.
	 * @param largTypes типы аргументов.
	 * @return искомый конструктор.
	 * @throws NoSuchMethodException если конструктор не найден.
	 */
	public static Constructor<?> findConstructor(
			Class<?> lclass
		,	Class<?>[] largTypes
	) throws NoSuchMethodException
	{
		// Constructors are not inherited, so only this class's declared ones (public or not) are
		// candidates. Each pass tests one combination of candidate types, and the first
		// constructor for which JAdv.equals holds against that combination wins.
		Constructor<?>[] lcs = lclass.getDeclaredConstructors();
		//получить карту аргументов
		List[] lmap = getArgumentsMap(largTypes); //cardinality = largsTypes.length
		//создать массив счётчиков
		int[] lcounters = new int[largTypes.length];
		for (int i=0; i<largTypes.length; i++) lcounters[i] = 0;
		//заготовить массив эмулируемых для компилятора аргументов
		Class[] lcheckTypes = new Class[largTypes.length];
		//пробовать искать метод, удовлетворяющий аргументам
		boolean leachoneFinished = false;
		// This works like an odometer over the argument map, with the last position moving
		// fastest. With list sizes [2,3] the passes are (0,0),(0,1),(0,2),(1,0),(1,1),(1,2). That
		// is 6 passes, each over every constructor. With no arguments there is exactly one pass,
		// which tests for the no-arg constructor.
		while (!leachoneFinished) {
			//взять текущие классы из карты аргументов
			for (int i=0; i<lcounters.length; i++) lcheckTypes[i] = (Class)lmap[i].get(lcounters[i]);
			//искать метод для текущих рассмотрённых классов
			for (int i=0; i<lcs.length; i++) {
				if (JAdv.equals(lcs[i].getParameterTypes(), lcheckTypes)) {
					//нашли, возвращаем
					return lcs[i];
					}
				}
			//переключить счётчики: младший сам, следующий после законченного закончился
			leachoneFinished = true;
			boolean lprevFinished = true;
			// Once a position advances, lprevFinished is false and the positions to its left are
			// left alone. A position that runs past its last entry is reset to 0 and carries into
			// the next one. When every position wraps, the loop ends.
			for (int i=lcounters.length-1; i>-1; i--) {
				if (lprevFinished) {
					if (lcounters[i] < lmap[i].size()-1) {
						lcounters[i]++;
						lprevFinished = false;
						leachoneFinished = false;
						}
					else {
						lcounters[i] = 0;
						lprevFinished = true;
						}
					}
				}
			}
		//не нашли
		throw new NoSuchMethodException("В классе "+lclass.getName()+" не найден конструктор, подходящий для типов аргументов " + JAdv.toString(largTypes));
		}
	
	/**
	 * Ищет метод класса с заданными типами аргументов, возвращает найденный метод, удовлетворяющий типам, эмулируя выбор компилятора.
	 * Метод с модификатором volatile (bridge) возвращается, только если другой не найден.
	 * @param lclass класс.
	 * @param lmethodName имя метода.
	 * @param largTypes типы аргументов.
	 * @return искомый метод.
	 * @throws NoSuchMethodException если метод не найден.
	 */
	public static Method findMethod(
			Class<?> lclass
		,	String lmethodName
		,	Class<?>[] largTypes
		,	boolean ltoLowerCase	//приводить к нижнему регистру
	) throws NoSuchMethodException
	{
		// Subclass methods come before superclass methods. So within one combination an override
		// is found before the method it overrides.
		Method[] lms = getClassHierarchyMethods(lclass);
		Method lfound = null;
		//получить карту аргументов
		List[] lmap = getArgumentsMap(largTypes); //cardinality = largsTypes.length
		//создать массив счётчиков
		int[] lcounters = new int[largTypes.length];
		for (int i=0; i<largTypes.length; i++) lcounters[i] = 0;
		//заготовить массив эмулируемых для компилятора аргументов
		Class[] lcheckTypes = new Class[largTypes.length];
		//сравнение без учёта регистра
		if (ltoLowerCase) {
			lmethodName = lmethodName.toLowerCase();
			}
		//пробовать искать метод, удовлетворяющий аргументам
		boolean leachoneFinished = false;
		while (!leachoneFinished) {
			//взять текущие классы из карты аргументов
			for (int i=0; i<lcounters.length; i++) lcheckTypes[i] = (Class)lmap[i].get(lcounters[i]);
			//искать метод для текущих рассмотрённых классов
			for (int i=0; i<lms.length; i++) {
				String lfmn = lms[i].getName();
				//сравнение без учёта регистра
				if (ltoLowerCase) {
					lfmn = lfmn.toLowerCase();
					}
				if (lmethodName.equals(lfmn) && JAdv.equals(lms[i].getParameterTypes(), lcheckTypes)) {
					//нашли; возвращаем сразу, если нет модификатора 64 (volatile/bridge)
					lfound = lms[i];
					// For methods, bit 0x40 is Modifier.BRIDGE, which shares its value with
					// VOLATILE for fields. A bridge match is remembered and the search goes on, so
					// that any non-bridge match is preferred.
					if (!JAdv.isDefined(lfound.getModifiers(), 64)) {
						return lfound;
						}
					}
				}
			//переключить счётчики: младший сам, следующий после законченного закончился
			leachoneFinished = true;
			boolean lprevFinished = true;
			for (int i=lcounters.length-1; i>-1; i--) {
				if (lprevFinished) {
					if (lcounters[i] < lmap[i].size()-1) {
						lcounters[i]++;
						lprevFinished = false;
						leachoneFinished = false;
						}
					else {
						lcounters[i] = 0;
						lprevFinished = true;
						}
					}
				}
			}
		//не нашли
		if (lfound != null) {
			return lfound;
			}
		throw new NoSuchMethodException("В классе "+lclass.getName()+" не найден метод " + lmethodName + ", подходящий для типов аргументов " + JAdv.toString(largTypes));
		}
	
	/**
	 * Ищет метод класса с заданными типами аргументов, возвращает найденный метод, удовлетворяющий типам, эмулируя выбор компилятора.
	 * Метод с модификатором volatile (bridge) возвращается, только если другой не найден.
	 * @param lclass класс.
	 * @param lmethodName имя метода.
	 * @param largTypes типы аргументов.
	 * @return искомый метод.
	 * @throws NoSuchMethodException если метод не найден.
	 */
	public static Method findMethod(
			Class<?> lclass
		,	String lmethodName
		,	Class<?>[] largTypes
	) throws NoSuchMethodException
	{
		return findMethod(lclass, lmethodName, largTypes, false);
		}

	/**
	 * Ищет метод класса с заданными типами аргументов, возвращает все найденные методы, удовлетворяющие типам, эмулируя выбор компилятора.
	 * @param lclass класс.
	 * @param lmethodName имя метода.
	 * @param largTypes типы аргументов.
	 * @return искомые методы, может быть пустым массивом.
	 */
	public static Method[] findMethods(
			Class<?> lclass
		,	String lmethodName
		,	Class<?>[] largTypes
	)
	{
		Method[] lms = getClassHierarchyMethods(lclass);
		List<Method> lmethods = new ArrayList<Method>();
		//получить карту аргументов
		List[] lmap = getArgumentsMap(largTypes); //cardinality = largsTypes.length
		//создать массив счётчиков
		int[] lcounters = new int[largTypes.length];
		for (int i=0; i<largTypes.length; i++) lcounters[i] = 0;
		//заготовить массив эмулируемых для компилятора аргументов
		Class[] lcheckTypes = new Class[largTypes.length];
		//пробовать искать метод, удовлетворяющий аргументам
		boolean leachoneFinished = false;
		while (!leachoneFinished) {
			//взять текущие классы из карты аргументов
			for (int i=0; i<lcounters.length; i++) lcheckTypes[i] = (Class)lmap[i].get(lcounters[i]);
			//искать метод для текущих рассмотрённых классов
			for (int i=0; i<lms.length; i++) {
				// Unlike findMethod, the name is always compared case-sensitively and bridge
				// methods are kept. Results are in combination order, then hierarchy order.
				if (lmethodName.equals(lms[i].getName()) && JAdv.equals(lms[i].getParameterTypes(), lcheckTypes)) {
					//нашли, добавляем
					lmethods.add(lms[i]);
					}
				}
			//переключить счётчики: младший сам, следующий после законченного закончился
			leachoneFinished = true;
			boolean lprevFinished = true;
			for (int i=lcounters.length-1; i>-1; i--) {
				if (lprevFinished) {
					if (lcounters[i] < lmap[i].size()-1) {
						lcounters[i]++;
						lprevFinished = false;
						leachoneFinished = false;
						}
					else {
						lcounters[i] = 0;
						lprevFinished = true;
						}
					}
				}
			}
		return lmethods.toArray(new Method[lmethods.size()]);
	}

	/**
	 * Ищет метод класса с заданными типами аргументов, возвращает найденный метод, удовлетворяющий типам, эмулируя выбор компилятора,
	 * методы с модификатором volatile (bridge) не возвращаются.
	 * @param lclass класс.
	 * @param lmethodName имя метода.
	 * @param largTypes типы аргументов.
	 * @return искомый метод.
	 * @throws NoSuchMethodException если метод не найден.
	 */
	public static Method findNonVolatileMethod(
			Class<?> lclass
		,	String lmethodName
		,	Class<?>[] largTypes
	) throws NoSuchMethodException
	{
		Method lm = findMethod(lclass, lmethodName, largTypes);
		// findMethod returns a non-bridge method whenever one matches, so a bridge here means only
		// bridges matched.
		if (JAdv.isDefined(lm.getModifiers(), 64)) {
			throw new NoSuchMethodException("В классе "+lclass.getName()+" не найден метод " + lmethodName + ", подходящий для типов аргументов " + JAdv.toString(largTypes));
			}
		return lm;
		}
	
	/**
	 * Строит список всех интерфейсов, реализованных классом lclass.
	 * Последовательно обходит все суперклассы lclass до Object, не включая его,
	 * перечисляя все реализуемые интерфейсы. Повторения интерфейсов не добавляются.
	 * @param lclass класс, для которого просматривается список интерфейсов.
	 * @return список всех реализованных интерфейсов (без повторений).
	 */
	public static List<Class<?>> getAllInterfaces(
		Class<?> lclass
	)
	{
		return getAllInterfaces(lclass, null);
	}

	/**
	 * Строит (продолжает) список всех интерфейсов, реализованных классом lclass.
	 * Последовательно обходит все суперклассы lclass до Object, не включая его,
	 * перечисляя все реализуемые интерфейсы. Повторения интерфейсов не добавляются.
	 * @param lclass класс, для которого просматривается список интерфейсов.
	 * @param lintList список для продолжения; если null - будет создан новый и возвращён.
	 * @return список всех реализованных интерфейсов (без повторений).
	 */
	public static List<Class<?>> getAllInterfaces(
			Class<?> lclass
		,	List<Class<?>> lintList
	)
	{
		if (lintList == null) {
			lintList = new ArrayList<Class<?>>(10);
			}
		//обойти все суперклассы до Object, не включая его
		Class<?> lcurrent = lclass;
		// Interfaces and primitives have a null superclass, so for them only the given type itself
		// is examined.
		while (lcurrent != null && !lcurrent.equals(Object.class)) {
			//взять его интерфейсы, их суперинтерфейсы рекурсивно - и в список
			Class<?>[] lintArr = lcurrent.getInterfaces();
			for (int i=0; i<lintArr.length; i++) {
				if (!lintList.contains(lintArr[i])) {
					lintList.add(lintArr[i]);
					}
				//его базовые интерфейсы
				getAllInterfaces(lintArr[i], lintList);
				}
			//теперь следующий класс
			lcurrent = lcurrent.getSuperclass();
			}
		return lintList;
	}
	
	/**
	 * Возвращает карту аргументов для поиска метода, удовлетворяющего указанным аргументам.
	 * Карта аргументов - это массив List-ов. Каждый List содержит классы,
	 * первым в котором идёт класс, указанный в соответствующей позиции в largTypes.
	 * Затем он содержит все его интерфейсы, их базовые интерфейсы и ДАЛЕЕ все суперклассы с их интерфейсами в том же порядке.
	 * @param largTypes типы аргументов, для которых строится карта аргументов.
	 * @return все аргументы, подходящие для эмуляции указанных.
	 */
	public static List<Class<?>>[] getArgumentsMap(
		Class<?>[] largTypes
	)
	{
		ArgsList[] lmap = new ArgsList[largTypes.length];
		for (int i=0; i<largTypes.length; i++) {
			//нулевой - первый аргумент
			lmap[i] = new ArgsList(new Class[]{largTypes[i]});
			//добавить все его интерфейсы и их интерфейсы рекурсивно
			getAllInterfaces(largTypes[i], lmap[i]);
			Class<?> lsuper = largTypes[i].getSuperclass();
			Class<?> lcurrent = largTypes[i];
			while (lsuper != null && !lcurrent.equals(Object.class)) {
				lcurrent = lsuper;
				lmap[i].add(lcurrent);
				//добавить интерфейсы суперкласса
				getAllInterfaces(lcurrent, lmap[i]);
				//обновить суперкласс
				lsuper = lsuper.getSuperclass();
				}
			}
		return lmap;
		}
	
	/**
	 * Получает первый в иерархии (среди базовых классов) метод с заданными типами аргументов,
	 * объявленный в самом классе или его предке.
	 * @param lclass класс, для которого искать метод.
	 * @param lmethodName имя метода.
	 * @param largTypes типы аргументов.
	 * @return искомый метод.
	 * @throws NoSuchMethodException если метод не найден.
	 */
	public static Method getFirstMethod(
			Class<?> lclass
		,	String lmethodName
		,	Class<?>[] largTypes
	) throws NoSuchMethodException
	{
		Class<?> lc = lclass;
		// The loop ends once the parent is null. So Object's own methods are never searched, and
		// an interface passed as lclass throws at once. Only exact parameter types are matched,
		// with no argument-map emulation.
		Class<?> lp = lc.getSuperclass(); //парент
		while (lc != null && lp != null) {
			try {
				//искать здесь; нашли -- возвращаем
				return lc.getDeclaredMethod(lmethodName, largTypes);
				}
			catch (NoSuchMethodException lex) {
				//не нашли, ищем в вышестоящем
				lc = lp;
				lp = lc.getSuperclass();
				}
			}
		//дошли до верха и не нашли
		throw new NoSuchMethodException(
				"В классе " + lclass.getName() +
				", включая его базовые классы, не найден метод \"" + lmethodName + "\""+
				" с аргументами типов: " + JAdv.toString(largTypes)
			);
		}
	
	/**
	 * Проверяет, что класс lclass, или любой из его суперклассов реализует интерфейс linterfaceName.
	 * @param linterfaceName имя интерфейса.
	 * @param lclass класс для проверки.
	 * @return true если implements.
	 */
	public static boolean isImplemented(String linterfaceName, Class<?> lclass) {
		List<Class<?>> lints = getAllInterfaces(lclass);
		// Interfaces are matched by binary name, so same-named interfaces from different class
		// loaders both match. lclass itself is not in the list, so an interface never counts as
		// implementing itself.
		for (int i=0; i<lints.size(); i++) if (lints.get(i).getName().equals(linterfaceName)) return true;
		return false;
		}
	
	/**
	 * Форматирует сигнатуру метода опосредованно,
	 * выводится имя метода и типы аргументов
	 * в формате: print(java.lang.String, int)
	 * @param lmethod объект метода, сигнатуру которого 
	 * нужно записать.
	 * @return строку сигнатуры метода.
	 */
	public static String formatMethodSignature(
		Method lmethod
	)
	{
		return formatMethodSignature(
					lmethod.getName()
				,	lmethod.getParameterTypes()
			);
	}
	
	
	/**
	 * Форматирует сигнатуру метода непосредственно,
	 * выводится имя метода и типы аргументов
	 * в формате: print(java.lang.String, int)
	 * @param lmethodName имя метода.
	 * @param largs массив классов аргументов.
	 * @return строку сигнатуры метода.
	 */
	public static String formatMethodSignature(
			String lmethodName
		,	Class<?>[] largs
	) {
		String lstr = lmethodName + "(";
		// A null or empty array gives "name()". Array types print in getName form, for example
		// String[] as "[Ljava.lang.String;".
		if (largs != null) {
			if (largs.length > 0) {
				for (int i=0; i<largs.length; i++) {
					if (i > 0) {lstr += ", ";}
					lstr += largs[i].getName();
					}
				}
			}
		lstr += ")";
		return lstr;
	}
	/**
	 * Находит вложенный класс lclass с данным именем или его базовом.
	 * @param lclass класс для поиска вложенного.
	 * @param linnerClassName имя вложенного класса.
	 * @throws NoSuchClassException если вложенный класс не найден.
	 */
	public static Class<?> getInnerClass(
			Class<?> lclass
		,	String linnerClassName
	) throws NoSuchClassException
	{
		Class<?> lsub = lclass;
		Class<?> lsuper = lsub.getSuperclass();
		// lclass never changes inside the loop, so the walk ends when lsub becomes null. The name
		// is compared with getName(), so linnerClassName must be the binary name, such as
		// "pkg.Outer$Inner".
		while (lclass != Object.class && lsub != null) {
			//вложенные классы
			Class<?>[] lins = lsub.getDeclaredClasses();
			if (lins != null && lins.length > 0) {
				for (int i=0; i<lins.length; i++) {
					if (lins[i].getName().equals(linnerClassName)) {
						return lins[i];
						}
					}
				}
			lsub = lsuper;
			lsuper = (lsub != null) ? lsub.getSuperclass() : null;
			}
		throw new NoSuchClassException("В классе "+lclass.getName()+" и его предках не найден внутренний класс с именем "+linnerClassName);
		}
	/**
	 * Возвращает все методы, определённые в заданном классе и всех
	 * его предках.
	 */
	public static Method[] getClassHierarchyMethods(Class<?> lclass) {
		// Overridden, private and static methods of every ancestor are all kept, and Object's are
		// included. Methods declared only in interfaces are not listed.
		List<Method> lmethods = new ArrayList<Method>(20);
		Class<?> lc = lclass;
		while (lc != null) {
			Method[] lms = lc.getDeclaredMethods();
			JAdv.addAll(lmethods, lms);
			lc = lc.getSuperclass();
			}
		//преобразовать к массиву
		return lmethods.toArray(new Method[lmethods.size()]);
		}
	
	public static <T> T invoke(
			Object lobject
		,	Method lmethod
		,	Object[] largs)
		throws InvocationTargetException, IllegalAccessException
	{
		// Because of erasure this cast is not checked here. A wrong T only fails as a
		// ClassCastException where the caller uses the result. Primitive results arrive boxed, and
		// a void method yields null.
		@SuppressWarnings("unchecked")
		T retT = (T)lmethod.invoke(lobject, largs);
		return retT;
	}
	
	/**
	 * @param lm метод, GenericReturnType которого должен
	 * описывать параметризованный тип, из которого следует
	 * выделить один из типов как actual param.
	 * @param lreturnTypeArgumentNumber 0-based номер фактического параметра типа, который нужно извлечь и возвратить.
	 * 
	 * @return фактический параметр GenericReturnType с номером lreturnTypeArgumentNumber;
	 * если он сам параметризован - его raw-тип.
	 * @throws NoGenericArgumentsException если возвращаемый тип не параметризован
	 * или параметров меньше, чем требуется.
	 */
	public static Type getReturnTypeActualParameterType(
			Method lm 
		,	int lreturnTypeArgumentNumber 
		) 
		throws NoGenericArgumentsException
	{
		Type lgrt = lm.getGenericReturnType();
		if (lgrt == null){
			throw new NoGenericArgumentsException(
					 "Для метода " + RAdv.formatMethodSignature(lm) 
					+ " не определён GenericReturnType."
				);
			}
		//lgrt - ParameterizedType
		if (! (lgrt instanceof ParameterizedType)) {
			throw new NoGenericArgumentsException(
					"Для метода " + RAdv.formatMethodSignature(lm) 
					+ " возвращаемое значение не является" 
					+ " параметризованным типом."
				);
			}
		
		Type[] latas = ((ParameterizedType)lgrt).getActualTypeArguments();
			
		// Only the upper bound is checked. A negative number fails with
		// ArrayIndexOutOfBoundsException instead of NoGenericArgumentsException.
		if (latas == null || latas.length <= lreturnTypeArgumentNumber){
			throw new NoGenericArgumentsException(
				"Для типа возвращаемого значения метода " + RAdv.formatMethodSignature(lm) 
				+ " кол-во параметров меньше "+(lreturnTypeArgumentNumber+1));
			}
		
		// For Map<String, List<Integer>>, index 0 gives String.class and index 1 gives List.class.
		// A type variable or wildcard argument is returned as a TypeVariable or WildcardType, not
		// as a Class.
		return 	(latas[lreturnTypeArgumentNumber] instanceof ParameterizedType) ?
					//для параметризованных типов, например List<T>, возвращать raw type
					( (ParameterizedType)latas[lreturnTypeArgumentNumber] ).getRawType() 
				:
					//иначе - сам фактический параметр
					latas[lreturnTypeArgumentNumber];
		}
	
	/**
	 * Wraps findMethod(lclass, lmethodName, largTypes, lowerCase) into 
	 * try&catch handling {@link NoSuchMethodException}, returning null.
	 * @param lclass
	 * @param lmethodName
	 * @param largTypes
	 * @param lowerCase compare names ignoring case.
	 */
	public static Method getMethod(
			Class<?> lclass
		,	String lmethodName
		,	Class<?>[] largTypes
		,	boolean lowerCase
	)
	{
		Method lm = null;
		try {
			// Every failure to find a method, including one where only the name's case differs,
			// comes back as null.
			lm = findMethod(lclass, lmethodName, largTypes, lowerCase);
			}
		catch (NoSuchMethodException nsmex) {
			//не нашли - вернуть null
			}
		return lm;
	}

	/**
	 * Находит вложенный класс, объявленный непосредственно в lclass, с данным именем.
	 * @param lclass класс для поиска вложенного.
	 * @param linnerClassName имя вложенного класса.
	 * @param lowerCase сравнивать ли имена без учёта регистра символов.
	 * @throws NoSuchClassException если вложенный класс не найден.
	 */
	public static Class<?> getInnerClass(
			Class<?> lclass
		,	String linnerClassName
		,	boolean lowerCase
	) throws NoSuchClassException
	{
		if (lowerCase) linnerClassName = linnerClassName.toLowerCase();
		Class<?> lsub = lclass;
		//вложенные классы
		Class<?>[] lins = lsub.getDeclaredClasses();
		if (lins != null && lins.length > 0) {
			for (int i=0; i<lins.length; i++) {
				// The text after the first '$' is kept. "pkg.Outer$Inner" gives "Inner", but a
				// class declared in Outer$Mid gives "Mid$Inner", so the caller must pass that
				// form.
				String classname = lins[i].getName().substring( lins[i].getName().indexOf("$")+1);
				if (lowerCase && (lins[i].getName() != null) && classname.toLowerCase().equals(linnerClassName)) {
					//считаем сравнением без учёта регистра
					return lins[i];
					}
				if (classname.equals(linnerClassName)) {
					return lins[i];
					}
				
				}
			}
		// With lowerCase set, the message shows the lowered name.
		throw new NoSuchClassException("В классе "+lclass.getName()+" не найден внутренний класс с именем "+linnerClassName);
		}


	public static void main(String[] largs) {
		// Without lowerCase, "Replace" does not match String.replace, so this prints null.
		System.out.println(RAdv.getMethod(String.class, "Replace", new Class[]{String.class, String.class}, false));
		System.out.println(RAdv.getMethod(String.class, "Replace", new Class[]{String.class, String.class}, true));
		System.out.println(RAdv.getMethod(String.class, "Replace", new Class[]{CharSequence.class, String.class}, true));
		}
	} //class RAdv
