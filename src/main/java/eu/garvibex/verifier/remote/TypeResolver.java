package eu.garvibex.verifier.remote;

import java.lang.reflect.ParameterizedType;

public final class TypeResolver {
    /**
     * Walks up the class hierarchy of {@code subClass} looking for a parameterized
     * {@code superClass} and returns its actual type arguments, or null if none is found.
     */
    @SuppressWarnings("rawtypes")
    public static java.lang.reflect.Type[] resolveTypeArguments(Class subClass, Class superClass) {
        while (true) {
            // Only interfaces declared directly on the current class are checked, before its
            // superclass.
            for (java.lang.reflect.Type get : subClass.getGenericInterfaces()) {
                java.lang.reflect.Type[] arg = matchTypeArguments(get, superClass);
                if (arg != null) {
                    return arg;
                }
            }

            java.lang.reflect.Type[] arg = matchTypeArguments(subClass.getGenericSuperclass(), superClass);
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
    private static java.lang.reflect.Type[] matchTypeArguments(java.lang.reflect.Type get, Class superClass) {
        // Raw and plain class types carry no arguments.
        if (!(get instanceof ParameterizedType)) return null;

        ParameterizedType parameterizedGetType = (ParameterizedType) get;
        // A returned argument may still be a type variable if this level binds it to its own
        // parameter.
        if (parameterizedGetType.getRawType() == superClass)
            return parameterizedGetType.getActualTypeArguments();

        return null;
    }
}
