package com.melnenix.util.aconsole.jmx.util;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Builds an open MBean table row by row. The first column is the table's index, so its values
 * must be unique; other values may be null.
 */
public class TabularDataBuilder {
    private final String[] itemNames;
    private final CompositeType rowType;
    private final TabularDataSupport table;

    /**
     * @param itemNames column names
     * @param itemDescriptions column descriptions, in the same order
     * @param itemTypes column types, in the same order
     * @param rowTypeName name of the row (composite) type
     * @param rowTypeDesc description of the row type
     * @param tableTypeName name of the table (tabular) type
     * @param tableTypeDesc description of the table type
     * @throws OpenDataException if the types cannot be built from these arguments
     */
    public TabularDataBuilder(String[] itemNames, String[] itemDescriptions, OpenType<?>[] itemTypes,
            String rowTypeName, String rowTypeDesc, String tableTypeName, String tableTypeDesc)
            throws OpenDataException {
        this.itemNames = itemNames;
        rowType = new CompositeType(rowTypeName, rowTypeDesc, itemNames, itemDescriptions, itemTypes);
        table = new TabularDataSupport(
                new TabularType(tableTypeName, tableTypeDesc, rowType, new String[] { itemNames[0] }));
    }

    /**
     * @param values one value per column, in column order; each must be of its column's type
     * @throws OpenDataException if a value does not match its column's type
     */
    public void addRow(Object[] values) throws OpenDataException {
        table.put(new CompositeDataSupport(rowType, itemNames, values));
    }

    public TabularData getTable() {
        return table;
    }

    /**
     * @return a table with one STRING column "Message" and one row holding the message
     */
    public static TabularData getSimpleMessageTable(String message) throws OpenDataException {
        String[] names = { "Message" };
        TabularDataBuilder builder = new TabularDataBuilder(names, names, new OpenType<?>[] { SimpleType.STRING },
                "Message", "Message", "Message", "Message");
        builder.addRow(new Object[] { message });
        return builder.getTable();
    }
}
