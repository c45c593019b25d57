package com.melnenix.sync.server.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The unique cache key that is used to locate DTOs in the cache.
 * <b>This object is inherently thread safe, and should be treated
 * as singleton-like so that multiple instances of the same key value
 * are NOT created so that memory is not wasted.</b>
 */
public final class DtoCacheKey implements Serializable
{
	private static final long serialVersionUID = 1959383556484473759L;

	/**
     * The type of entity associated with this key.
     */
    private final String entityType;

    /**
     * The entity ID associated with this key.
     */
    private final String entityId;

    /**
     * The sorted arg name-value pairs.  They are stored as follows:
     * <code>
     * [key1]=[val1]:[key2]=[val2]:[key3]=[val3]...
     * </code>
     */
    private final String args;

    /**
     * Whether or not this key has arguments associated with it.
     */
    private final boolean hasArgs;

    /**
     * The pre-calculated hash code for this instance.
     */
    private final int hashCode;

    /**
     * Creates a new instance.
     * @param entityType must not be null, indicates the type of data that is referenced by this instance.
     * @param entityId must not be null, indicates the ID of the data referenced by this instance.
     * @param argMap may be null or empty.  Indicates, if the data element uniquely identified by the type and
     * ID is affected by one or more arguments, such as the case with getEntityAsOf(entityId, effectiveDate), then
     * those arguments should be passed in this map.  IF, the map is not empty, then the data element
     * is not top-level, meaning that there is an associated data element that is not affected by
     * any arguments and for which this data element is one of the possible variances.
     */
    public DtoCacheKey(String entityType, String entityId, Map<String, String> argMap)
    {
        // Type and ID are required because the hash and equals dereference both.
        if (entityType == null || entityId == null)
        {
            throw new IllegalArgumentException("Cannot create a DtoCacheKey with null entity type or entity id.");
        }

        this.entityType = entityType;
        this.entityId = entityId;

        // If there are arguments, create a sorted map
        if (argMap != null && argMap.size() > 0)
        {
            // Sorting by name makes keys built from the same pairs in any order equal: {b=2, a=1}
            // and {a=1, b=2} both give "a=1:b=2:". A null argument name throws from the TreeMap,
            // and a null value is appended as "null".
            SortedMap<String, String> sortedArgEntries = new TreeMap<String, String>();

            for (Map.Entry<String, String> e : argMap.entrySet())
            {
                sortedArgEntries.put(e.getKey(), e.getValue());
            }

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : sortedArgEntries.entrySet())
            {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(':');
            }

            this.args = sb.toString();

            // A non-empty map makes the key non-top-level; null and an empty map are treated
            // alike.
            this.hasArgs = true;
        }
        else
        {
            this.args = "";
            this.hasArgs = false;
        }

        this.hashCode = this.computeHash();
    }

    /**
     * Constructor used to create a top-level key from a full key.
     * @param fullKey a DTO cache key that potentially maps to a sub-map.
     * Its arguments are ignored, and this instance will be considered top-level.
     */
    private DtoCacheKey(final DtoCacheKey fullKey)
    {
        this.entityId = fullKey.entityId;
        this.entityType = fullKey.entityType;
        // Arguments are dropped so this key equals one built with the same type and ID and no
        // arguments. Its hash is recomputed to match.
        this.args = "";
        this.hasArgs = false;
        this.hashCode = this.computeHash();
    }

    /**
     * Returns the top-level key if this key is not top-level.
     * @return the top level key or a reference to this object if there are no arguments.
     */
    public DtoCacheKey getTopLevelKey()
    {
        // Each call on a key with arguments creates a new instance, so lookups rely on value
        // equality, not identity.
        return this.isTopLevel() ? this : new DtoCacheKey(this);
    }

    /**
     * Determines whether the DTO cache instance is a top-level key.
     * @return true if the DTO cache instance is a top-level key, in other words, if
     * the top-level DTO maps to this instance, false otherwise, indicating that
     * this instance should map to a sub-map which maps to the top-level DTO.
     */
    public boolean isTopLevel()
    {
        return !this.hasArgs;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (o instanceof DtoCacheKey)
        {
            DtoCacheKey other = (DtoCacheKey)o;
            // this should be relatively short-circuit so we will call the longer operations
            // last in order to make this more efficient.
            if (other.hashCode == this.hashCode
                    && other.entityId.equals(this.entityId)
                    && other.entityType.equals(this.entityType)
                    && other.args.equals(this.args))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return this.hashCode;
    }

    /**
     * Computes the hash value for this instance.
     * @return the hash code of this instance.
     */
    private int computeHash()
    {
        int hash = 17;
        hash = 37 * hash + this.entityType.hashCode();
        hash = 37 * hash + this.entityId.hashCode();
        hash = 37 * hash + this.args.hashCode();
        return hash;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Type:[").append(this.entityType)
            .append("] Id:[").append(this.entityId)
            .append("] Args:[").append(this.args)
            .append("]");
        return sb.toString();
    }
}
