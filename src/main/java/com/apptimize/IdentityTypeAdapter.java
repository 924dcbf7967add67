package com.apptimize;

/**
 * Type performing no conversion between the supplied class.
 *
 * @param <T> the type to adapt.
 */
public class IdentityTypeAdapter<T> implements ValueConverter<T, T> {

	private Class<T> type;
    public static int instanceCount;

	private IdentityTypeAdapter(Class<T> type) {
		this.type = type;
	}

    /**
     * Generate an IdentityTypeAdapter for the given class.
     *
     * @param type  The type of class to adapt.
     * @param <T>   The class for which to generate an adapter.
     *
     * @return An IdentityTypeAdapter object.
     */
    public static <T> IdentityTypeAdapter<T> of(Class<T> type) {
        return new IdentityTypeAdapter<T>(type);
    }


    /**
     * Reverse adapts the value, doing no conversion.
     *
     * @param jsonData the T value to adapt.
     *
     * @return the same value.
     */
    @Override
    public T toViewValue(T jsonData) {
        return jsonData;
    }

    /**
     * Adapts the value, doing no conversion.
     *
     * @param value the original value to adapt.
     *
     * @return the same value.
     */
    @Override
    public T fromViewValue(T value) {
        return value;
    }

    /**
     * @return the supported type of this adapter.
     */
    @Override
    public Class<T> getSourceType() {
        return type;
    }

    /**
     * @return the target type of this adapter, the same as the source type.
     */
    @Override
    public Class<T> getTargetType() {
        return type;
    }

}
