/*
 * Runs a small demo: main starts an embedded Jetty server on localhost port 8080 whose only
 * servlet is Vaadin's, set up to build ExampleUI for each browser window. init then fills a bean
 * container with seven Product rows, shows them in a PagedTable and places that table inside a
 * Grid as the page content.
 */
package com.quadeza.grid.example;

import com.quadeza.grid.Grid;
import com.quadeza.grid.PagedTable;
import com.vaadin.annotations.Theme;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.UI;

import java.net.InetSocketAddress;
import java.util.Date;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The short runnable example: a UI that wraps a PagedTable of a few products in a Grid, served on
 * http://localhost:8080/ by an embedded Jetty.
 */
@Theme("reindeer")
public class ExampleUI extends UI {

    public enum Category { FRUIT, VEGETABLE, DAIRY }

    public static class Product {
        private String name;
        private Integer stock;
        private Boolean organic;
        private Date added;
        private Category category;

        public Product(String name, Integer stock, Boolean organic, int daysAgo, Category category) {
            this.name = name;
            this.stock = stock;
            this.organic = organic;
            // The day count is multiplied by a long constant of milliseconds per day, so the math
            // is done in long: 30 days gives 2,592,000,000 ms, which would overflow an int.
            this.added = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
            this.category = category;
        }

        public String getName() { return name; }
        public Integer getStock() { return stock; }
        public Boolean getOrganic() { return organic; }
        public Date getAdded() { return added; }
        public Category getCategory() { return category; }
    }

    @Override
    protected void init(VaadinRequest request) {
        // Item properties come from Product's getters, so the property ids are name, stock,
        // organic, added and category, the same strings used for the visible columns below.
        BeanItemContainer<Product> container = new BeanItemContainer<>(Product.class);
        container.addBean(new Product("Apple", 120, true, 3, Category.FRUIT));
        container.addBean(new Product("Banana", 80, false, 10, Category.FRUIT));
        container.addBean(new Product("Carrot", 45, true, 1, Category.VEGETABLE));
        container.addBean(new Product("Cheese, aged", 12, false, 30, Category.DAIRY));
        container.addBean(new Product("Leek", 30, true, 7, Category.VEGETABLE));
        container.addBean(new Product("Milk", 60, false, 2, Category.DAIRY));
        container.addBean(new Product("Pear", 25, true, 14, Category.FRUIT));

        PagedTable table = new PagedTable("Products", container);
        table.setVisibleColumns("name", "stock", "organic", "added", "category");
        // Headers are matched by position to the visible columns set just above, so both lists
        // must keep the same order and length.
        table.setColumnHeaders("Name", "Stock", "Organic", "Added", "Category");
        table.setPageLength(3);
        table.setWidth("100%");
        setContent(new Grid(table));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", 8080));
        // The session-enabled context is needed because Vaadin keeps each user's UI state in the
        // HTTP session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder vaadin = new ServletHolder(new VaadinServlet());
        // This init parameter names the UI class the servlet creates for each new browser window.
        vaadin.setInitParameter("UI", ExampleUI.class.getName());
        context.addServlet(vaadin, "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Open http://localhost:8080/");
        // Blocks the main thread until the server stops, keeping the process alive after start
        // returns.
        server.join();
    }
}
