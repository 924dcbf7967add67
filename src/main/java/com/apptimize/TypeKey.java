/*
 * Immutable composite key of a name, owner class, value class and index, each possibly null,
 * compared field by field so it can index hash-based collections.
 */
package com.apptimize;

class TypeKey {
    private final String name;
    private final Class<?> ownerType;
    private final Class<?> valueType;
    private final Integer index;

    public TypeKey(String name, Class<?> ownerType, Class<?> valueType, Integer index) {
        this.name = name;
        this.ownerType = ownerType;
        this.valueType = valueType;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypeKey sharedKey = (TypeKey) o;

        // Each field is compared null-safely: two nulls match, while a null and a non-null do not.
        if (name != null ? !name.equals(sharedKey.name) : sharedKey.name != null) return false;
        if (ownerType != null ? !ownerType.equals(sharedKey.ownerType) : sharedKey.ownerType != null)
            return false;
        if (index != null ? !index.equals(sharedKey.index) : sharedKey.index != null) return false;
        return valueType != null ? valueType.equals(sharedKey.valueType) : sharedKey.valueType == null;

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal keys always hash alike; null fields count
        // as 0, so a key with all four null hashes to 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (ownerType != null ? ownerType.hashCode() : 0);
        result = 37 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        return result;
    }
}
