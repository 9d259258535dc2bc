/*
 * Builds a Vaadin component that puts a tab sheet of filter rows and export options above a paged
 * table, and turns those rows into container filters on demand. Each row is held in filterItems
 * under a random id and pairs a property combo box, an operation combo box and one or two value
 * fields. The row's listeners swap fields and show or hide a second bound for BETWEEN. Pressing
 * apply runs every row through generateFilter and createOperation, and setFilter adds each result
 * to the table's container and records it per property in tableFilters. setFilters, setExport and
 * resetFilters share one sequence: clearFilterData, initializeFilters, then refreshFilterContent
 * to rebuild the tabs.
 */
package com.quadeza.grid;

import com.quadeza.grid.export.CsvExport;
import com.quadeza.grid.export.ExcelExport;
import com.quadeza.grid.export.Export;
import com.quadeza.grid.export.ExportProperty;
import com.quadeza.grid.export.Parameter;
import com.quadeza.grid.filter.Filter;
import com.quadeza.grid.filter.FilterGenerator;
import com.quadeza.grid.filter.FilterItem;
import com.quadeza.grid.filter.Filters;
import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.filter.Between;
import com.vaadin.data.util.filter.Compare;
import com.vaadin.data.util.filter.Like;
import com.vaadin.data.util.filter.Not;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.UserError;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.ClassUtils;
import org.vaadin.data.collectioncontainer.CollectionContainer;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Wraps a PagedTable with a tab sheet holding filter rows and export options above it. The filter
 * rows are kept in filterItems. The container filters they produced are kept in tableFilters, at
 * most one per property id, so they can be removed one by one.
 */
public class Grid extends CustomComponent {

    /**
     * Switched off by setFiltersVisible(false), which also drops filters; isFiltersVisible needs
     * both this flag and a non-null filters object.
     */
    private boolean filtersVisible = true;
    /**
     * Switched off by setExportEnabled(false), which also drops export; isExportEnabled needs both
     * this flag and a non-null export object.
     */
    private boolean exportEnabled = true;
    /**
     * When true, each tab rebuild selects the empty "-" tab, so neither the filter rows nor the
     * export options show; the add button sets it to false.
     */
    private boolean collapsed = true;
    /**
     * Container filters this component added, keyed by property id; removeFilter and
     * clearFilterData use this map to take them off the container again, so it must hold every
     * filter that setFilter added.
     */
    private Map<Object, Container.Filter> tableFilters = new HashMap<>();

    /**
     * Optional hook; when set, generateFilter asks it first with only the property id and the
     * field value, and builds the operation-based filter only if it returns null.
     */
    private FilterGenerator filterGenerator;
    /**
     * Made once in initTable through the overridable createFieldFactory; createNewFilterField asks
     * it for value fields by property type.
     */
    private FieldFactory fieldFactory;
    /**
     * The initial Filters object gives the first tab build in initTable a caption and buttons to
     * work with; both constructors then replace it through setFilters.
     */
    private Filters filters = new Filters("Filters");
    private Export export = new Export("Export");
    private PagedTable table;
    /**
     * Rows by random UUID; the LinkedHashMap keeps insertion order, which is the order rows appear
     * in the filters tab and are applied in.
     */
    private Map<String, FilterItem> filterItems = new LinkedHashMap<>();

    /**
     * Creates the Grid component. The table is placed at the bottom and filters at the top.
     * Using this constructor the default filters are created.
     * Use {@linkplain #setFilters(Filters)} to change them.
     *
     * @param table The decorated table
     */
    public Grid(PagedTable table) {
        // initTable must run first, because setFilters ends in refreshFilterContent, which reads
        // the composition root and table that initTable sets up, and createDefaultFilters reads
        // the table too.
        initTable(table);
        setFilters(createDefaultFilters());
    }

    /**
     * Creates the Grid component. Filters are interactive components by which the
     * user can filter the container items of table.
     * The filters is placed at top and table at bottom.
     * @param table The decorated table
     * @param filters Filters which are going to be applied on table.
     */
    public Grid(PagedTable table, Filters filters) {
        // Same order as the other constructor; filters passed here may have null captions, which
        // setFilters fills from the column headers.
        initTable(table);
        setFilters(filters);
    }

    /**
     * Lays out, top to bottom, the optional tab sheet, the table and the paging controls from
     * table.createControls(). The tab sheet is added only when filters or export are on;
     * refreshFilterContent looks for it as child 0 of the root, so when it is left out later
     * rebuilds find no tab sheet and change nothing.
     */
    private void initTable(PagedTable table) {
        fieldFactory = createFieldFactory();
        this.table = table;

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setSizeFull();
        TabSheet tabSheet = new TabSheet();
        tabSheet.setStyleName("bar");

        // At this point filterItems is still empty, so this tab shows only the buttons.
        // setFilters in the constructor rebuilds the tabs.
        if (isFiltersVisible()) {
            tabSheet.addTab(createFiltersLayout(), filters.getCaption());
        }
        if (isExportEnabled()) {
            VerticalLayout exportLayout = createExportLayout();
            tabSheet.addTab(exportLayout, export.getCaption());
        }
        if (isExportEnabled() || isFiltersVisible()) {
            // The "-" tab holds an empty layout; refreshFilterContent selects it while collapsed
            // so no filter or export content is shown.
            tabSheet.addTab(new VerticalLayout(), "-");
            verticalLayout.addComponent(tabSheet);
        }
        verticalLayout.addComponent(table);
        verticalLayout.addComponent(table.createControls());
        setCompositionRoot(verticalLayout);
    }

    /**
     * Builds one filter for each visible column whose property type is a date, number, boolean,
     * string or enum, in column order; columns of any other type get none. The first operation in
     * each list becomes the preselected one in its row, so dates open on BETWEEN with both bounds
     * shown and numbers open on EQUAL. Reads the table and its container, so the table must
     * already be set.
     */
    public Filters createDefaultFilters() {
        Filters defaultFilters = new Filters("Filters");
        int firstFive = 5;
        int i = 0;
        for (Object propertyId : table.getVisibleColumns()) {
            Class<?> type = getContainerDataSource().getType(propertyId);
            if (type.isPrimitive()) {
                // Primitive column types such as int become Integer so that the isAssignableFrom
                // checks below match them.
                type = ClassUtils.primitiveToWrapper(type);
            }
            // i counts columns, not filters created, so only the first five visible columns are
            // initial. With columns [photo, name, id, ...], photo takes one of the five places but
            // gets no filter.
            boolean initial = i < firstFive;
            if (Date.class.isAssignableFrom(type)) {
                defaultFilters.addFilter(new Filter(propertyId,
                        Arrays.asList(Operation.BETWEEN, Operation.EQUAL, Operation.NOT_EQUAL, Operation.GREATER,
                                Operation.LESS, Operation.GREATER_OR_EQUAL, Operation.LESS_OR_EQUAL), initial));
            }
            if (Number.class.isAssignableFrom(type)) {
                defaultFilters.addFilter(new Filter(propertyId,
                        Arrays.asList(Operation.EQUAL, Operation.NOT_EQUAL, Operation.BETWEEN, Operation.GREATER,
                                Operation.LESS, Operation.GREATER_OR_EQUAL, Operation.LESS_OR_EQUAL),
                        initial));
            }
            if (Boolean.class.isAssignableFrom(type)) {
                Filter filter = new Filter(propertyId, Arrays.asList(Operation.EQUAL, Operation.NOT_EQUAL), initial);
                // Radio buttons are requested only for initial boolean filters; what the field
                // looks like is up to FieldFactory.
                filter.setUseRadioButtons(initial);
                defaultFilters.addFilter(filter);
            }
            if (String.class == type) {
                defaultFilters.addFilter(new Filter(propertyId,
                        Arrays.asList(Operation.CONTAINS, Operation.STARTS_WITH, Operation.LIKE, Operation.EQUAL,
                                Operation.NOT_EQUAL), initial));
            }
            if (Enum.class.isAssignableFrom(type)) {
                defaultFilters.addFilter(new Filter(propertyId,
                        Arrays.asList(Operation.CONTAINS, Operation.STARTS_WITH, Operation.LIKE, Operation.EQUAL,
                                Operation.NOT_EQUAL), initial));
            }
            i += 1;
        }
        return defaultFilters;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Only stores the flag; it takes effect on the next refreshFilterContent.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Package-private so a subclass in this package can supply another factory; it is called once,
     * from initTable.
     */
    FieldFactory createFieldFactory() {
        return new FieldFactory();
    }

    /**
     * Removes every container filter this grid added and all rows before taking the new filters,
     * then builds rows and tabs afresh. Only null captions are filled from the headers, so a
     * caption already set on a Filter is kept. Passing null is accepted and leaves the filters tab
     * out.
     */
    public void setFilters(Filters filters) {
        clearFilterData();
        this.filters = filters;
        if (isFiltersVisible()) {
            for (Filter filter : filters.getFilters()) {
                if (filter.getCaption() == null) {
                    filter.setCaption(table.getColumnHeader(filter.getPropertyId()));
                }
            }
        }
        initializeFilters();
        refreshFilterContent();
    }

    public Export getExport() {
        return export;
    }

    /**
     * Goes through the same clear-and-rebuild steps as setFilters, so changing the export also
     * resets all filter rows and removes their container filters.
     */
    public void setExport(Export export) {
        clearFilterData();
        this.export = export;
        initializeFilters();
        refreshFilterContent();
    }

    public Table getTable() {
        return table;
    }

    /**
     * Only sets state: the tabs are not rebuilt here, and once filters is nulled, turning the flag
     * back on does not bring them back; a later setFilters call is needed.
     */
    public void setFiltersVisible(boolean filtersVisible) {
        this.filtersVisible = filtersVisible;
        if (!filtersVisible) {
            filters = null;
        }
    }

    public boolean isFiltersVisible() {
        return (filtersVisible && (filters != null));
    }

    public boolean isExportEnabled() {
        return (exportEnabled && (export != null));
    }

    /**
     * Only sets state and does not rebuild the tabs; once export is nulled, a later setExport call
     * is needed to show the export tab again.
     */
    public void setExportEnabled(boolean exportEnabled) {
        this.exportEnabled = exportEnabled;
        if (!exportEnabled) {
            export = null;
        }
    }

    /**
     * Takes effect on the next apply; passing null turns the hook off.
     */
    public void setFilterGenerator(FilterGenerator filterGenerator) {
        this.filterGenerator = filterGenerator;
    }

    /**
     * Removes the filters this grid put on the container and rebuilds the rows from the initial
     * flags of the current filters.
     */
    public void resetFilters() {
        clearFilterData();
        initializeFilters();
        refreshFilterContent();
    }

    /**
     * Returns the container filter for one row, or null when its first field holds null or the
     * empty string. The property's stored filter is removed before that check, so an empty row
     * also takes away a filter that an earlier row set for the same property. The second value is
     * read only while BETWEEN is selected. A NumberFormatException from parsing numeric text
     * passes up to the caller.
     */
    protected Container.Filter generateFilter(FilterItem filterItem) {
        Object propertyId = filterItem.getFilters().getValue();
        removeFilter(propertyId);

        ComboBox operations = filterItem.getOperations();
        Object itemId = operations.getValue();
        // Item ids in the operations combo box are operation ids, so the Operation itself is read
        // from the bean behind the selected item.
        Operation operation = (Operation) ((BeanItem) operations.getItem(itemId)).getBean();
        Object value = filterItem.getFilterField().getValue();
        Field secondField = filterItem.getSecondField();
        Object secondValue = (((secondField != null) && isBetween(filterItem)) ? secondField.getValue() : null);

        if ((value == null) || (value.equals(""))) {
            return null;
        }
        // The generator sees the raw value but not the chosen operation; a non-null result
        // replaces the operation-based filter entirely.
        if (filterGenerator != null) {
            Container.Filter newFilter = filterGenerator.generateFilter(propertyId, value);
            if (newFilter != null) {
                return newFilter;
            }
        }

        return createOperation(propertyId, operation, value, secondValue);
    }

    /**
     * Maps an operation to a Vaadin container filter. String values are first converted to the
     * property's numeric type: for an Integer property "age", EQUAL with the text "42" gives
     * Compare.Equal("age", 42), while "4x" throws NumberFormatException. A null operation, or one
     * the switch does not list, falls back to a case-insensitive substring match.
     */
    protected Container.Filter createOperation(Object propertyId, Operation operation, Object value, Object secondValue) {
        if (operation != null) {
            Class<?> type = getContainerDataSource().getType(propertyId);
            if (value instanceof String) {
                value = parseByType(value, type);
            }
            switch (operation) {
                case EQUAL:
                    return new Compare.Equal(propertyId, value);
                case NOT_EQUAL:
                    return new Not(new Compare.Equal(propertyId, value));
                case CONTAINS:
                    // Ignores case and matches anywhere in the value's string form; STARTS_WITH
                    // below differs only in matching the prefix.
                    return new SimpleStringFilter(propertyId, String.valueOf(value), true, false);
                case STARTS_WITH:
                    return new SimpleStringFilter(propertyId, String.valueOf(value), true, true);
                case BETWEEN:
                    // The upper bound gets the same conversion; it is null when no second field
                    // was read, and it is passed to Between unchanged.
                    if (secondValue instanceof String) {
                        secondValue = parseByType(secondValue, type);
                    }
                    return new Between(propertyId, (Comparable) value, (Comparable) secondValue);
                case LIKE:
                    // Like takes a string property id, so the id is converted; the value's string
                    // form becomes the pattern.
                    return new Like(String.valueOf(propertyId), String.valueOf(value));
                case GREATER:
                    return new Compare.Greater(propertyId, value);
                case LESS:
                    return new Compare.Less(propertyId, value);
                case GREATER_OR_EQUAL:
                    return new Compare.GreaterOrEqual(propertyId, value);
                case LESS_OR_EQUAL:
                    return new Compare.LessOrEqual(propertyId, value);
            }
        }
        return new SimpleStringFilter(propertyId, String.valueOf(value), true, false);
    }

    /**
     * Converts the string value of a filter field to the numeric type of the container
     * property, so that comparing against the container values works. Values of other
     * types are returned unchanged.
     */
    protected Object parseByType(Object value, Class<?> type) {
        // Text that is not a valid number for the type throws NumberFormatException, for example
        // "3.5" for an Integer property; for Date, Boolean, String, enum or a null type the text
        // is returned unchanged.
        String str = (String) value;
        if ((type == Long.class) || (type == long.class)) {
            value = Long.parseLong(str);
        } else if ((type == Integer.class) || (type == int.class)) {
            value = Integer.parseInt(str);
        } else if ((type == Short.class) || (type == short.class)) {
            value = Short.parseShort(str);
        } else if ((type == Float.class) || (type == float.class)) {
            value = Float.parseFloat(str);
        } else if ((type == Double.class) || (type == double.class)) {
            value = Double.parseDouble(str);
        } else if ((type == Byte.class) || (type == byte.class)) {
            value = Byte.parseByte(str);
        }
        return value;
    }

    /**
     * Takes off the container only the filters recorded in tableFilters, then empties that map and
     * the row map. It does not rebuild the tabs, so callers follow it with initializeFilters and
     * refreshFilterContent.
     */
    protected void clearFilterData() {
        if (tableFilters != null) {
            for (Object propertyId : tableFilters.keySet()) {
                ((Container.Filterable) getContainerDataSource()).removeContainerFilter(tableFilters.get(propertyId));
            }
            tableFilters.clear();
        }
        filterItems.clear();
    }

    public Collection<FilterItem> getFilterItems() {
        // Returns the map's live values view, so it reflects rows added or removed later.
        return filterItems.values();
    }

    /**
     * Creates one row for each filter marked initial, in list order; only the first of these is
     * made as first, and so only it lacks a remove button. If no filter is initial, a single first
     * row for the first filter is made instead; an empty list makes no rows.
     */
    protected void initializeFilters() {
        if (isFiltersVisible()) {
            List<Filter> filterList = filters.getFilters();
            int k = 0;
            for (Filter filter : filterList) {
                if (filter.isInitial()) {
                    // The random id is both the map key and what the row's own listeners use to
                    // find and remove it.
                    final String id = UUID.randomUUID().toString();
                    FilterItem filterItem = createFilterItem(filter, (k == 0), id);
                    k++;
                    filterItems.put(id, filterItem);
                }
            }
            if ((k == 0) && (!filterList.isEmpty())) {
                final String id = UUID.randomUUID().toString();
                FilterItem filterItem = createFilterItem(filterList.get(0), true, id);
                filterItems.put(id, filterItem);
            }
        }
    }

    /**
     * Rebuilds all tabs from current state, in the order filters, export, "-". The filters tab
     * reuses the existing row layouts, while the export layout is built anew, so its column choice
     * starts again with every column selected.
     */
    protected void refreshFilterContent() {
        VerticalLayout mainLayout = (VerticalLayout) this.getCompositionRoot();
        Component component = mainLayout.getComponent(0);
        if (component instanceof TabSheet) {
            TabSheet tabSheet = (TabSheet) component;
            tabSheet.setStyleName("bar");
            tabSheet.removeAllComponents();
            if (isFiltersVisible()) {
                tabSheet.addTab(createFiltersLayout(), filters.getCaption());
            }
            if (isExportEnabled()) {
                VerticalLayout exportLayout = createExportLayout();
                tabSheet.addTab(exportLayout, export.getCaption());
            }
            if (isExportEnabled() || isFiltersVisible()) {
                TabSheet.Tab tab = tabSheet.addTab(new VerticalLayout(), "-");
                // While collapsed the empty tab is selected so no content shows; otherwise the
                // choice of tab is left to the tab sheet.
                if (isCollapsed()) {
                    tabSheet.setSelectedTab(tab);
                }
            }
        }
    }

    /**
     * Builds a two-column select of exportable columns, captioned from their headers, and a popup
     * with one link button per configured format. No export resource is made until the popup
     * opens.
     */
    protected VerticalLayout createExportLayout() {
        VerticalLayout exportLayout = new VerticalLayout();
        exportLayout.setMargin(true);

        List<ExportProperty> exportProperties = getExportProperties();
        CollectionContainer containerState = CollectionContainer.fromBeans(exportProperties, "id");
        final TwinColSelect twinColSelect = new TwinColSelect(null, containerState);
        twinColSelect.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        twinColSelect.setItemCaptionPropertyId("caption");
        twinColSelect.setImmediate(true);

        exportLayout.addComponent(twinColSelect);

        VerticalLayout popupLayout = new VerticalLayout();

        // All offered columns start out selected for export.
        twinColSelect.setValue(new HashSet<>(containerState.getItemIds()));

        final Parameter excelParameter = export.getExcelParameter();
        // Both exporters are built even when their parameter is null, but each is used only when
        // its parameter exists.
        final ExcelExport excelExport = new ExcelExport(table);
        final Button excelButton = new Button();

        if (excelParameter != null) {
            excelButton.setCaption(excelParameter.getCaption());
            excelExport.setExportFileName(excelParameter.getFileName() + excelParameter.getFileExtension());
            excelButton.setStyleName("link");
            excelButton.setIcon(excelParameter.getThemeResource());
            popupLayout.addComponent(excelButton);
        }

        final Parameter csvParameter = export.getCsvParameter();
        final CsvExport csvExport = new CsvExport(table);
        final Button csvButton = new Button();
        if (csvParameter != null) {

            csvButton.setCaption(csvParameter.getCaption());
            csvExport.setExportFileName(csvParameter.getFileName() + csvParameter.getFileExtension());
            csvButton.setStyleName("link");
            csvButton.setIcon(csvParameter.getThemeResource());
            popupLayout.addComponent(csvButton);
        }

        PopupButton popupButton = new PopupButton(export.getCaption());
        final List<FileDownloader> downloaders = new ArrayList<>();
        // Opening the popup builds a resource from the columns selected at that moment and
        // attaches a FileDownloader to each button. Closing it removes those downloaders, so the
        // next opening uses the current selection instead of adding a second downloader to each
        // button.
        popupButton.addPopupVisibilityListener(new PopupButton.PopupVisibilityListener() {
            @Override
            public void popupVisibilityChange(PopupButton.PopupVisibilityEvent event) {
                if (event.isPopupVisible()) {
                    if (excelParameter != null) {
                        excelExport.setPropIds(new LinkedList<>((Set) twinColSelect.getValue()));
                        Resource resource = excelExport.init();
                        FileDownloader excelDownloader = new FileDownloader(resource);
                        excelDownloader.extend(excelButton);
                        downloaders.add(excelDownloader);
                    }
                    if (csvParameter != null) {
                        csvExport.setPropIds(new LinkedList<>((Set) twinColSelect.getValue()));
                        Resource resource = csvExport.init();
                        FileDownloader csvDownloader = new FileDownloader(resource);
                        csvDownloader.extend(csvButton);
                        downloaders.add(csvDownloader);
                    }
                } else {
                    if (!downloaders.isEmpty()) {
                        for (FileDownloader downloader : downloaders) {
                            downloader.remove();
                        }
                        downloaders.clear();
                    }
                }
            }
        });

        popupButton.setStyleName("small");
        popupButton.setContent(popupLayout);
        exportLayout.addComponent(popupButton);
        exportLayout.setComponentAlignment(popupButton, Alignment.MIDDLE_RIGHT);

        return exportLayout;
    }

    /**
     * Offers the columns listed by the export, or every visible column when that list is empty,
     * each paired with its table header as caption. Reads export directly, so it is only reached
     * while export is enabled.
     */
    List<ExportProperty> getExportProperties() {
        List<Object> exportProperties = export.getExportProperties();
        List<ExportProperty> properties = new ArrayList<>();
        if (exportProperties.isEmpty()) {
            Object[] propertyIds = table.getVisibleColumns();
            for (Object propertyId : propertyIds) {
                properties.add(new ExportProperty(propertyId, table.getColumnHeader(propertyId)));
            }
        } else {
            for (Object propertyId : exportProperties) {
                properties.add(new ExportProperty(propertyId, table.getColumnHeader(propertyId)));
            }
        }
        return properties;
    }

    /**
     * Stacks the row layouts in map order and adds the add, apply and reset buttons, aligned
     * bottom right.
     */
    protected VerticalLayout createFiltersLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);

        for (FilterItem filterItem : filterItems.values()) {
            layout.addComponent(filterItem.getLayout());
        }

        HorizontalLayout buttonLayout = new HorizontalLayout();
        Button applyButton = new Button(filters.getApplyCaption(), new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // With a container that is not filterable, apply does nothing.
                if (!(getContainerDataSource() instanceof Container.Filterable)) {
                    return;
                }

                event.getButton().setComponentError(null);

                // Apply starts from a bare container: every container filter is removed, including
                // ones this grid did not add, and the rows then add theirs back one at a time.
                tableFilters.clear();
                ((Container.Filterable) getContainerDataSource()).removeAllContainerFilters();
                for (FilterItem filterItem : filterItems.values()) {
                    Object propertyId = filterItem.getFilters().getValue();
                    // Because each row first drops the filter stored for its property, two rows on
                    // the same property leave at most the last row's filter in place.
                    removeFilter(propertyId);
                    AbstractComponent filterField = (AbstractComponent) filterItem.getFilterField();
                    filterField.setComponentError(null);
                    Container.Filter newFilter;
                    try {
                        newFilter = generateFilter(filterItem);
                    } catch (NumberFormatException e) {
                        // Text that is no number for a numeric property is shown on the row's
                        // field, and the row is skipped.
                        filterField.setComponentError(new UserError(e.getMessage()));
                        continue;
                    }
                    Field secondField = filterItem.getSecondField();
                    boolean isBetween = isBetween(filterItem);
                    // A row is applied only when its fields pass validation. The change listeners
                    // mark the empty bound of a half-filled BETWEEN as required, and a required
                    // empty field is invalid, so such a row is skipped.
                    if ((newFilter != null) && (filterItem.getFilterField().isValid()) && (
                            ((!isBetween) || (secondField == null) || (secondField.isValid()))))
                        setFilter(newFilter, propertyId);
                }
                // Makes the table repaint with the new filter set.
                table.markAsDirty();
            }
        });
        Button addButton = new Button(filters.getAddCaption(), new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                final String id = UUID.randomUUID().toString();
                // New rows always start on the first filter in the list and, not being first,
                // carry a remove button; the list must not be empty here.
                filterItems.put(id, createFilterItem(filters.getFilters().get(0), /* first layout */ false, id));
                // Expanding means the rebuild does not select the empty "-" tab, so the new row
                // stays visible.
                setCollapsed(false);
                refreshFilterContent();
            }
        });
        addButton.setStyleName("small");
        buttonLayout.addComponent(addButton);
        applyButton.setStyleName("small");
        buttonLayout.addComponent(applyButton);
        Button resetButton = new Button(filters.getResetCaption(), new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                resetFilters();
            }
        });
        resetButton.setStyleName("small");
        buttonLayout.addComponent(resetButton);

        layout.addComponent(buttonLayout);
        layout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);
        return layout;
    }

    /**
     * Compares the selected item id with BETWEEN's id, since operation combo boxes use operation
     * ids as item ids; it expects a selection, which getOperationsComboBox sets and does not let
     * the user clear.
     */
    private boolean isBetween(FilterItem filterItem) {
        return filterItem.getOperations().getValue().equals(Operation.BETWEEN.getId());
    }

    /**
     * Builds one row: a property combo box over all filters keyed by property id, an operation
     * combo box and a value field, with listeners that keep these in step. The caller must put the
     * returned row into filterItems under the same id, since the property listener and the remove
     * button look it up by that id.
     */
    protected FilterItem createFilterItem(Filter filter, boolean isFirst, final String id) {
        final HorizontalLayout fLayout = new HorizontalLayout();
        fLayout.setSpacing(true);

        CollectionContainer containerState = CollectionContainer.fromBeans(filters.getFilters(), "propertyId");
        final ComboBox filtersComboBox = new ComboBox(null, containerState);
        filtersComboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        filtersComboBox.setItemCaptionPropertyId("caption");
        filtersComboBox.setInvalidAllowed(false);
        filtersComboBox.setNullSelectionAllowed(false);
        filtersComboBox.select(filter.getPropertyId());
        filtersComboBox.setImmediate(true);
        fLayout.addComponent(filtersComboBox);

        final ComboBox operations = getOperationsComboBox(filter.getOperations());
        fLayout.addComponent(operations);

        final Field filterField = createFilterField(filter);
        fLayout.addComponent(filterField);

        final FilterItem filterItem = new FilterItem(fLayout, filtersComboBox, operations, filterField);
        filterField.addValueChangeListener(createFilterFieldChangeListener(filterItem));

        // A second bound exists only when the filter offers BETWEEN, and it is shown straight away
        // only when BETWEEN is the preselected first operation; otherwise operationValueChanged
        // adds it once BETWEEN is picked.
        if (filter.getOperations().contains(Operation.BETWEEN)) {
            Field secondField = createNewFilterField(filter);
            secondField.addValueChangeListener(createSecondFilterFieldChangeListener(filterItem));
            filterItem.setSecondField(secondField);
            if ((filter.getOperations().indexOf(Operation.BETWEEN)) == 0) {
                filterItem.getLayout().addComponent(filterItem.getSecondField());
            }
        }

        operations.addValueChangeListener(createOperationsListener(filterItem));

        filtersComboBox.addValueChangeListener(new Property.ValueChangeListener() {
            // The listener keeps its own references to the components currently in the layout,
            // because replaceComponent needs the exact old instance.
            private Component currentField = filterField;
            private ComboBox currentOperations = operations;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Object propertyId = event.getProperty().getValue();
                Filter selectedFilter = (Filter) ((BeanItem) filtersComboBox.getItem(propertyId)).getBean();
                Field newField = createFilterField(selectedFilter);
                // The replacement field comes from the newly selected filter and gets the same
                // value listener as the original one.
                fLayout.replaceComponent(currentField, newField);
                newField.addValueChangeListener(createFilterFieldChangeListener(filterItem));
                currentField = newField;

                // The row is looked up by id, so it must already be registered in filterItems
                // under that id. All callers do this right after creation.
                FilterItem item = filterItems.get(id);
                item.setFilterField(newField);
                Field secondField = item.getSecondField();
                if (secondField != null) {
                    item.getLayout().removeComponent(secondField);
                }
                // A fresh second field is made on every property switch, even when the new filter
                // offers no BETWEEN; it enters the layout only through operationValueChanged. It
                // always comes from the factory, so the two bounds are separate components.
                Field newSecondField = createNewFilterField(selectedFilter);
                newSecondField.addValueChangeListener(createSecondFilterFieldChangeListener(filterItem));
                item.setSecondField(newSecondField);

                ComboBox newOperations = getOperationsComboBox(selectedFilter.getOperations());

                fLayout.replaceComponent(currentOperations, newOperations);
                item.setOperations(newOperations);
                newOperations.addValueChangeListener(createOperationsListener(filterItem));

                // The new combo box preselects the filter's first operation, so this call shows or
                // hides the second bound to match; switching to a date filter, whose list starts
                // with BETWEEN, shows both bounds.
                operationValueChanged(newOperations.getValue(), filterItem);

                currentOperations = newOperations;
            }
        });

        // The first row gets no remove button, so it goes away only through a rebuild such as
        // reset or setFilters.
        if (!isFirst) {
            Button removeButton = new Button(filters.getRemoveCaption(), new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Dropping the row does not touch the container; a filter it set stays until
                    // the next apply, reset or setFilters call.
                    filterItems.remove(id);
                    refreshFilterContent();
                }
            });
            removeButton.setStyleName("small");
            fLayout.addComponent(removeButton);
        }
        return filterItem;
    }

    /**
     * Clears the error handlers on the row's fields and, when the row has a second bound, marks
     * whichever bound is empty as required once the other holds a value. For example, a first
     * field of 10 with an empty second field makes the second required and the first not; clearing
     * both makes neither required.
     */
    protected Property.ValueChangeListener createFilterFieldChangeListener(final FilterItem filterItem) {
        return new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Field field = (Field) ((Field.ValueChangeEvent) event).getComponent();
                Object fieldValue = field.getValue();
                filterItem.getFilterField().setErrorHandler(null);
                Field secondField = filterItem.getSecondField();
                if (secondField != null) {
                    secondField.setErrorHandler(null);
                    secondField.setRequired((fieldValue != null) && (secondField.getValue() == null));
                    field.setRequired((fieldValue == null) && (secondField.getValue() != null));

                }
            }
        };
    }

    /**
     * Mirror of the first-field listener: a value in the second bound while the first field is
     * empty makes the first field required, and an empty second bound next to a filled first field
     * makes the second required.
     */
    protected Property.ValueChangeListener createSecondFilterFieldChangeListener(final FilterItem filterItem) {
        return new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Field field = (Field) ((Field.ValueChangeEvent) event).getComponent();
                Object fieldValue = field.getValue();

                Field filterField = filterItem.getFilterField();
                filterField.setErrorHandler(null);
                field.setErrorHandler(null);
                filterField.setRequired((fieldValue != null) && (filterField.getValue() == null));
                field.setRequired((fieldValue == null) && (filterField.getValue() != null));
            }
        };
    }

    /**
     * Reads the new operation id from the combo box that fired, which after a property switch is
     * the replacement box and not the row's original one.
     */
    protected Property.ValueChangeListener createOperationsListener(final FilterItem filterItem) {
        return new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Object operationId = ((ComboBox) ((Field.ValueChangeEvent) event).getComponent()).getValue();
                operationValueChanged(operationId, filterItem);

            }
        };
    }

    /**
     * Shows the second bound at position 3, right after the property box, operation box and first
     * field, when BETWEEN is chosen, and takes it out of the layout for any other operation. For a
     * row with no second field, only the first field's error handler is cleared.
     */
    private void operationValueChanged(Object operationId, FilterItem filterItem) {
        filterItem.getFilterField().setErrorHandler(null);

        Field secondField = filterItem.getSecondField();
        if ((Operation.BETWEEN.getId().equals(operationId)) && (secondField != null)) {
            secondField.setErrorHandler(null);
            filterItem.getLayout().addComponent(secondField, 3);
        } else {
            if (secondField != null) {
                filterItem.getLayout().removeComponent(secondField);
            }
        }
    }

    /**
     * A field set on the filter is used as it is; otherwise the factory builds one from the
     * property type.
     */
    protected Field createFilterField(Filter filter) {
        Field filterField = filter.getFilterField();
        return (filterField != null) ? filterField : createNewFilterField(filter);
    }

    /**
     * Properties that the table's container does not list get a factory field for a null type,
     * without radio buttons.
     */
    protected Field createNewFilterField(Filter filter) {
        Field filterField;
        Container dataSource = getContainerDataSource();
        if (table.getContainerPropertyIds().contains(filter.getPropertyId())) {
            filterField = fieldFactory.createField(dataSource.getType(filter.getPropertyId()), filter.isUseRadioButtons());
        } else {
            filterField = fieldFactory.createField(null, false);
        }
        return filterField;
    }

    /**
     * Item ids are operation ids and captions come from each operation's name. The first operation
     * is preselected and null selection is disallowed, so the list must not be empty.
     */
    protected ComboBox getOperationsComboBox(List<Operation> operationList) {
        CollectionContainer containerState = CollectionContainer.fromBeans(operationList, "id");
        ComboBox operations = new ComboBox(null, containerState);
        operations.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        operations.setItemCaptionPropertyId("name");
        operations.setInvalidAllowed(false);
        operations.setNullSelectionAllowed(false);
        operations.select(operationList.get(0).getId());
        operations.setImmediate(true);
        return operations;
    }

    /**
     * Does nothing when the property has no recorded filter. The casts here and in setFilter throw
     * ClassCastException when the container is not Container.Filterable; only the apply button
     * checks this first.
     */
    protected void removeFilter(Object propertyId) {
        Container.Filter filter = tableFilters.get(propertyId);
        if (filter != null) {
            ((Container.Filterable) getContainerDataSource()).removeContainerFilter(filter);
            tableFilters.remove(propertyId);
        }
    }

    /**
     * Adds the filter to the container and records it so it can later be removed by property. A
     * second filter for the same property only replaces the map entry, so callers remove the old
     * one first through removeFilter.
     */
    protected void setFilter(Container.Filter filter, Object propertyId) {
        ((Container.Filterable) getContainerDataSource()).addContainerFilter(filter);
        tableFilters.put(propertyId, filter);
    }

    /**
     * Every container access goes through the table, so it always uses the table's current data
     * source.
     */
    protected Container getContainerDataSource() {
        return table.getContainerDataSource();
    }

}
