/*
 * Plain DTO carrying the id, name and description of one example item, with a toString that prints
 * all three.
 */
package com.melnenix.sync.example;

/**
 * The example application's DTO: one row of the EXAMPLE_ITEM table.
 */
public class ExampleItem {

    private String id;
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * String concatenation prints an unset field as the text null, so this never throws on a
     * partly filled item.
     */
    public String toString() {
        return "ExampleItem[id=" + id + ", name=" + name + ", description=" + description + "]";
    }
}
