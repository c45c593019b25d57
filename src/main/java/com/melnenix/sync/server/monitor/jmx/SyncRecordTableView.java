/*
 * Exposes sync records, or their audit entries, over JMX as an open-data table that an admin
 * console can page through or query. A single reader supplies the rows. The no-argument table
 * getter reads the window held in start and stop, and nextPage, previousPage, firstPage and
 * setPageSize move that window. Every fetch, paged or by search criteria, builds an eleven-column
 * TabularData and records whether it returned any rows, which decides whether the next paging call
 * advances or goes back to the first page.
 */
package com.melnenix.sync.server.monitor.jmx;

import com.melnenix.sync.server.SyncRecord;
import com.melnenix.sync.server.dataAccess.SyncRecordAuditDao;
import com.melnenix.sync.server.dataAccess.SyncRecordDao;
import com.melnenix.sync.server.dataAccess.SyncRecordReader;
import com.melnenix.util.aconsole.jmx.AdminConsoleMBeanIntf;
import com.melnenix.util.aconsole.jmx.util.TabularDataBuilder;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

public class SyncRecordTableView implements SyncRecordTableViewMBean, AdminConsoleMBeanIntf {
    public static final String SYNC_RECORD_VIEW_MBEAN_NAME = "SyncRecordTableView";
    public static final String SYNC_AUDIT_VIEW_MBEAN_NAME = "SyncRecordAuditView";

    private final SyncRecordReader reader;
    private final String name;
    /**
     * Paging window: start is the first row index and stop is one past the page, so the defaults
     * cover rows 1 to 5.
     */
    private int pageSize  = 5;
    private int start = 1;
    private int stop = start + pageSize;
    private int currentPage = 1;
    private boolean morePages = true;

    public SyncRecordTableView(SyncRecordReader reader) {
        this.reader = reader;

        // The reader's concrete type picks the MBean name; any other reader is rejected here, so
        // name is always set once construction succeeds.
        if(reader instanceof SyncRecordDao)
            name = SYNC_RECORD_VIEW_MBEAN_NAME;
        else if(reader instanceof SyncRecordAuditDao)
            name = SYNC_AUDIT_VIEW_MBEAN_NAME;
        else
            throw new IllegalArgumentException("Reader must be either a SyncRecordDao or a SyncRecordAuditDao!");
    }
    public String getName() {
        return name;
    }

    public TabularData getSyncRecordTable() {
        // Because stop is one past the page, the request ends at stop - 1; with the defaults this
        // asks for rows 1 to 5.
        return getTableRange(null, start, stop - 1);
    }

    public TabularData getSyncRecordTable(SearchCriteria criteria, Integer start, Integer end) {
        return getTableRange(criteria, start, end);
    }

    public TabularData getSyncRecordTable(String where, Object[] values, String[] orderBy,
                                Boolean[] orderByAscending, Properties properties, Integer start, Integer end) {
        return getSyncRecordTable(new SearchCriteria(where, values, orderBy, orderByAscending, properties),
                start, end);
    }

    public Integer getRowCount(String where, Object[] values, Properties properties) {
        // A row count needs no ordering, so both order arrays are passed as null.
        return getRowCount(new SearchCriteria(where, values, null, null, properties));
    }

    public Integer getRowCount(SearchCriteria criteria) {
        return reader.getRowCount(criteria);
    }

    /**
     * Allows the view to scroll to the next page.
     */
    public void nextPage() {
        // morePages reflects the most recent fetch. After an empty page the next call goes back to
        // the first page instead of advancing. From rows 1-5 with size 5, start becomes 6 and stop
        // 11.
        if(morePages) {
            start = stop;
            stop = start + pageSize;
            currentPage++;
        } else {
            firstPage();
        }
    }

    /**
     * Allows the view to scroll to the previous page.
     */
    public void previousPage() {
        // Steps back one page size, clamped at zero; on page 1, or after an empty fetch, it resets
        // to the first page.
        if(morePages && currentPage > 1) {
            start = Math.max(start - pageSize, 0);
            stop = start + pageSize;
            currentPage--;
        } else {
            firstPage();
        }
    }

    /**
     * Takes the view to the first page.
     */
    public void firstPage() {
        start = 1;
        stop = start + pageSize;
        currentPage = 1;
    }

    /**
     * Sets the amount of rows to be displayed for a table and returns to the first page.
     * @param size the number of rows per page. Defaults to 5 rows; values
     * that are not positive are ignored.
     */
    public void setPageSize(int size) {
      // Non-positive sizes keep the old size, but the view still returns to page 1 so that start
      // and stop match the current size.
      pageSize = (size > 0) ? size : pageSize;
      firstPage();
    }

    /**
     * Gets the page size of the tableview.
     * @return int representation of the size
     */
    public int getPageSize() {
      return pageSize;
    }

    /**
     * Obtains a tabular data table from the reader.
     * @param searchCriteria search criteria to build the query
     * @return TabularData of what the reader returned, or null if the table could not be built
     */
    private TabularData getTableRange(SearchCriteria searchCriteria,
                Integer start, Integer stop) {

        List<SyncRecord> syncRecords;

        // Without criteria the plain paged reader call is used, passing true as its third
        // argument.
        if(searchCriteria != null)
            syncRecords = reader.fetchRecords(searchCriteria, start.intValue(), stop.intValue());
        else
            syncRecords = reader.fetchRecords(start.intValue(), stop.intValue(), true);

        // Set on every fetch, including searches, so a search result can change how the next
        // paging call behaves.
        morePages = syncRecords.size() > 0;

        try {
            // The types, the names and the row values below are matched by position; all three
            // must hold eleven entries in the same order.
            OpenType[] columnTypes = {SimpleType.LONG, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                    SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER, SimpleType.DATE,
                    SimpleType.DATE, SimpleType.STRING};
            String[] columnNames = {"ID", "Entity Type", "Entity Id", "Source Application", "Target Application",
                    "Sync Action", "Status", "Retry Count", "Created", "Last Modified", "Message"};

            TabularDataBuilder tdBuilder = new TabularDataBuilder(columnNames, columnNames, columnTypes,
                    "SyncRequests", "Sync Requests", "Sync Requests", "SyncRequests");

            // Dates are rebuilt from their millisecond values so that each cell is a plain
            // java.util.Date, as the DATE columns expect.
            for(SyncRecord record : syncRecords) {
                tdBuilder.addRow(new Object[]{
                        record.getId(),
                        record.getEntityType(),
                        record.getEntityId(),
                        record.getSourceServer(),
                        record.getTargetClient(),
                        record.getSyncAction().toString(),
                        record.getStatus().toString(),
                        record.getRetryCount(),
                        new Date(record.getCreatedTime().getTime()),
                        new Date(record.getLastModifiedTime().getTime()),
                        record.getMessage()
                });
            }

            return tdBuilder.getTable();
        } catch(OpenDataException ode) {
            // If the table cannot be built, the method returns null rather than an exception, so
            // callers must check for it.
            return null;
        }
    }
    public int getCurrentPage() {
        return currentPage;
    }
}
