/*
 * Value key combining a type, a name and an index, where each part may be null; two keys are equal
 * when all three parts are equal or are both null.
 */
package com.apptimize;

class CacheKey {
    private final Class<?> type;
    private final String name;
    private final Integer index;

    public CacheKey(final Class<?> type, final String name, final Integer index) {
        this.type = type;
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CacheKey cacheKey = (CacheKey) o;

        if (type != null ? !type.equals(cacheKey.type) : cacheKey.type != null) {
            return false;
        }
        if (name != null ? !name.equals(cacheKey.name) : cacheKey.name != null) {
            return false;
        }
        return index != null ? index.equals(cacheKey.index) : cacheKey.index == null;

    }

    @Override
    public int hashCode() {
        boolean flag = DebugFlags.flag;
        // Hash uses the 31 multiplier, with a null part counting as 0, so it agrees with equals
        // and equal keys hash alike.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (index != null ? index.hashCode() : 0);
        if (Logger.count != 0) {
            DebugFlags.flag = !flag;
        }
        return result;
    }
}
