package com.melnenix.sync.server.monitor.jmx;

import java.util.Properties;

import javax.management.openmbean.TabularData;

/**
 * MBean interface for the table view of sync records.
 * This MBean allows searching of the SyncRecord table and paged
 * tabular navigation.
 */
public interface SyncRecordTableViewMBean {
    /**
     * Gets the current page of a given table.
     * @return a TabularData of what is currently being viewed
     */
    public TabularData getSyncRecordTable();

    /**
     * Query the SyncRecord table using this MBean. The query is decomposed into
     * the various objects that we need (where clause, values for the statement,
     * order by elements, their ordering (ascending/descending), custom
     * properties, starting index, and ending index). All of these are wrapped
     * into a SearchCriteria object, which is what gets passed to this method.
     *
     * The result is produced as a TabularData object, which is very easy to
     * consume via a web/gui application.
     * @return TabularData - Represents the range that is returned.
     */
    public TabularData getSyncRecordTable(SearchCriteria searchCriteria,
                Integer start, Integer end);

    /**
     * Query the SyncRecord table using this MBean. The query is decomposed into
     * the various objects that we need (where clause, values for the statement,
     * order by elements, their ordering (ascending/descending), custom
     * properties, starting index, and ending index). These are wrapped into a
     * SearchCriteria object that is used for the query.
     *
     * The result is produced as a TabularData object, which is very easy to
     * consume via a web/gui application.
     * @return TabularData - Represents the range that is returned.
     */
    public TabularData getSyncRecordTable(String where, Object[] values,
                String[] orderBy, Boolean[] orderByAscending,
                Properties properties, Integer start, Integer end);

    /**
     * Gets the row count from the database, for the given search criteria
     * @param where the where clause to use
     * @param values the values to pass to the where clause as parameters
     * @param properties a properties collection
     * @return Integer representation of what was found
     */
    public Integer getRowCount(String where, Object[] values,
                               Properties properties);

    /**
     * Gets the row count from the database, for a given SearchCriteria object
     * @param searchCriteria The SearchCriteria object
     * @return Integer representation of what was found
     */
    public Integer getRowCount(SearchCriteria searchCriteria);

    /**
     * Allows the view to scroll to the next page.
     */
    public void nextPage();

    /**
     * Allows the view to scroll to the previous page.
     */
    public void previousPage();

    /**
     * Takes the view to the first page.
     */
    public void firstPage();

    /**
     * Sets the amount of rows to be displayed for a table
     * @param size the number of rows per page. Defaults to 5 rows; values
     * that are not positive are ignored.
     */
    public void setPageSize(int size);

    /**
     * Gets the page size of the tableview.
     * @return int representation of the size
     */
    public int getPageSize();

    /**
     * Gets the current page of the tableview.
     */
    public int getCurrentPage();

}
