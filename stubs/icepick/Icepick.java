// Stands in for Icepick (frankiesardo/icepick), which no registry serves: it finds the generated
// <Class>$$Icepick injector of an object and lets it save or restore the @State fields.
package icepick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class Icepick {

    private static final String CLASS_SUFFIX = "$$Icepick";
    private static final Injector.Object<Object> DEFAULT_INJECTOR = new Injector.Object<Object>();
    private static final Map<Class<?>, Injector.Object<?>> INJECTORS = new LinkedHashMap<>();

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = getInjector(target.getClass());
        injector.save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = getInjector(target.getClass());
        injector.restore(target, state);
    }

    /**
     * The injector of the class itself, or else of its nearest superclass that has one. Framework
     * classes have none, so the search stops there with an injector that does nothing.
     */
    @SuppressWarnings("unchecked")
    private static synchronized <T> Injector.Object<T> getInjector(Class<?> cls) {
        Injector.Object<?> injector = INJECTORS.get(cls);
        if (injector != null) {
            return (Injector.Object<T>) injector;
        }
        String clsName = cls.getName();
        if (clsName.startsWith("android.") || clsName.startsWith("java.")) {
            return (Injector.Object<T>) DEFAULT_INJECTOR;
        }
        try {
            injector = (Injector.Object<?>) Class.forName(clsName + CLASS_SUFFIX).newInstance();
        } catch (ClassNotFoundException e) {
            injector = getInjector(cls.getSuperclass());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Unable to create " + clsName + CLASS_SUFFIX, e);
        }
        INJECTORS.put(cls, injector);
        return (Injector.Object<T>) injector;
    }
}
