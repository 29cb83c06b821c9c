package eu.garvibex.verifier.remote;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class TypeResolver {
    /**
     * Walks up the class hierarchy of {@code subClass} looking for a parameterized
     * {@code superClass} and returns its actual type arguments, or null if none is found.
     */
    @SuppressWarnings("rawtypes")
    public static Type[] resolveTypeArguments(Class subClass, Class superClass) {
        while (true) {
            // Only interfaces declared directly on the current class are checked, before its
            // superclass.
            for (Type type : subClass.getGenericInterfaces()) {
                Type[] arg = matchTypeArguments(type, superClass);
                if (arg != null) {
                    return arg;
                }
            }

            Type[] arg = matchTypeArguments(subClass.getGenericSuperclass(), superClass);
            if (arg != null) {
                return arg;
            } else {
                // Climb one level, e.g. C extends B where B extends AsyncChecker<Foo>.
                subClass = subClass.getSuperclass();
                if (subClass == null) return null;
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private static Type[] matchTypeArguments(Type type, Class superClass) {
        // Raw and plain class types carry no arguments.
        if (!(type instanceof ParameterizedType)) return null;

        ParameterizedType parameterizedType = (ParameterizedType) type;
        // A returned argument may still be a type variable if this level binds it to its own
        // parameter.
        if (parameterizedType.getRawType() == superClass)
            return parameterizedType.getActualTypeArguments();

        return null;
    }
}
