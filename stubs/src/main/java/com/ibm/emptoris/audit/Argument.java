// Stand-in for the audit library's com.ibm.emptoris.audit.Argument (not served by any registry).
package com.ibm.emptoris.audit;

/**
 * One argument of an audited call: its name from {@link Audit#parameters()} (or null), its declared
 * type and its value.
 */
public class Argument {
    private final String name;
    private final Class<?> type;
    private final Object value;

    public Argument(String name, Class<?> type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
