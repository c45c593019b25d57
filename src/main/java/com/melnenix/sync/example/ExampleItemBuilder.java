/*
 * Loads one ExampleItem by id from the EXAMPLE_ITEM table through a JdbcTemplate. setDataSource
 * must run before getDTO, which maps the ID, NAME and DESCRIPTION columns onto a new item.
 */
package com.melnenix.sync.example;

import com.melnenix.sync.service.DtoBuilder;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds an {@link ExampleItem} from its EXAMPLE_ITEM row; null when there is no row for the id.
 */
public class ExampleItemBuilder implements DtoBuilder<ExampleItem> {

    private JdbcTemplate jdbc;

    /**
     * Until this is called, jdbc stays null and getDTO throws a NullPointerException.
     */
    public void setDataSource(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    public Class<ExampleItem> getEntityType() {
        return ExampleItem.class;
    }

    public ExampleItem getDTO(String id) {
        List<ExampleItem> items = jdbc.query("SELECT ID, NAME, DESCRIPTION FROM EXAMPLE_ITEM WHERE ID = ?", (rs, i) -> {
            ExampleItem item = new ExampleItem();
            item.setId(rs.getString("ID"));
            item.setName(rs.getString("NAME"));
            item.setDescription(rs.getString("DESCRIPTION"));
            return item;
        }, id);
        // An empty result gives null; if several rows share the id, only the first is returned.
        return items.isEmpty() ? null : items.get(0);
    }
}
