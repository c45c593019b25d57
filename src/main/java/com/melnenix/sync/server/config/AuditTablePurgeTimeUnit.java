/*
 * Four time units, declared from shortest to longest: day, week, month, year.
 */
package com.melnenix.sync.server.config;

public enum AuditTablePurgeTimeUnit {
    
    DAY,
    WEEK,
    MONTH,
    YEAR;
    
}
