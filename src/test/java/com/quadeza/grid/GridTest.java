/*
 * Exercises Grid on a seven-person BeanItemContainer shown in a PagedTable of three rows a page,
 * attached to a bare UI whose session always reports holding the lock. Each test builds a Grid
 * through show, finds widgets by walking the component tree and clicks buttons by caption. It then
 * checks the container's filtered item ids, the page label, the tab captions or the bytes of an
 * export download. Filter rows are reached through getFilterItems, and downloads are read by
 * running the StreamResource behind a button's single FileDownloader.
 */
package com.quadeza.grid;

import com.quadeza.grid.export.Export;
import com.quadeza.grid.filter.BooleanField;
import com.quadeza.grid.filter.DateInterval;
import com.quadeza.grid.filter.DateIntervalField;
import com.quadeza.grid.filter.Filter;
import com.quadeza.grid.filter.FilterItem;
import com.quadeza.grid.filter.Filters;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.filter.Between;
import com.vaadin.data.util.filter.Compare;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Field;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.UI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.junit.Before;
import org.junit.Test;
import org.vaadin.hene.popupbutton.PopupButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Every test starts from setUp's fresh container and table, so filters applied in one test never
 * carry into another.
 */
public class GridTest {

    public enum Color { RED, GREEN, BLUE }

    /**
     * Its getters become the container's properties. The photo field is never assigned, so it is
     * always null, and its byte[] type is the one the first test shows gets no default filter.
     */
    public static class Person {
        private String name;
        private Integer age;
        private Boolean active;
        private Date born;
        private Color color;
        private byte[] photo;

        Person(String name, Integer age, Boolean active, Date born, Color color) {
            this.name = name;
            this.age = age;
            this.active = active;
            this.born = born;
            this.color = color;
        }

        public String getName() { return name; }
        public Integer getAge() { return age; }
        public Boolean getActive() { return active; }
        public Date getBorn() { return born; }
        public Color getColor() { return color; }
        public byte[] getPhoto() { return photo; }
    }

    private BeanItemContainer<Person> container;
    private PagedTable table;
    private UI ui;

    @Before
    public void setUp() {
        container = new BeanItemContainer<>(Person.class);
        container.addBean(new Person("Ann", 31, true, date(1990), Color.RED));
        container.addBean(new Person("Bob", 25, false, date(1995), Color.GREEN));
        container.addBean(new Person("Cid", 40, true, date(1982), Color.BLUE));
        container.addBean(new Person("Dan", 25, true, date(1999), Color.RED));
        container.addBean(new Person("Eve", 52, false, date(1970), Color.GREEN));
        // The comma and quotes in this name are what the CSV test expects to see quoted, with the
        // inner quotes doubled.
        container.addBean(new Person("Fay, \"Jr\"", 19, true, date(2005), Color.BLUE));
        container.addBean(new Person("Gus", 33, true, date(1988), Color.RED));
        table = new PagedTable("People", container);
        table.setVisibleColumns("name", "age", "active", "born", "color", "photo");
        table.setColumnHeaders("Name", "Age", "Active", "Born", "Color", "Photo");
        // Three rows a page over seven people gives (7 + 2) / 3 = 3 pages.
        table.setPageLength(3);

        ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        // Reporting the lock as held lets components be changed outside a request without the
        // framework's lock checks failing.
        ui.setSession(new VaadinSession(null) {
            @Override
            public boolean hasLock() {
                return true;
            }
        });
    }

    private static Date date(int year) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields, so every date is midnight on June 1. Bob's 1995
        // date therefore equals exactly the interval end used in the date test.
        calendar.clear();
        calendar.set(year, Calendar.JUNE, 1);
        return calendar.getTime();
    }

    private Grid show(Grid grid) {
        // Making the grid the UI's content attaches it, so the popup tests can find opened windows
        // through ui.getWindows().
        ui.setContent(grid);
        return grid;
    }

    /**
     * Walks depth first, adding the root before its children, so get(0) returns the first match in
     * tree order.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static Button button(Component root, String caption) {
        for (Button button : find(root, Button.class)) {
            if (caption.equals(button.getCaption())) {
                return button;
            }
        }
        // Failing with the caption tells which control the grid did not build.
        throw new AssertionError("no button " + caption);
    }

    private static List<String> tabCaptions(Grid grid) {
        List<String> captions = new ArrayList<>();
        TabSheet tabSheet = find(grid, TabSheet.class).get(0);
        for (Component tab : tabSheet) {
            captions.add(tabSheet.getTab(tab).getCaption());
        }
        return captions;
    }

    private static FilterItem row(Grid grid, int index) {
        // Copies getFilterItems into a list so rows can be picked by index, in that collection's
        // iteration order.
        return new ArrayList<>(grid.getFilterItems()).get(index);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Item ids come back in insertion order with the container filters applied, so the
        // expected lists follow setUp's order.
        for (Person person : container.getItemIds()) {
            names.add(person.getName());
        }
        return names;
    }

    private static Filters filters(Filter... filters) {
        Filters result = new Filters("Filters");
        for (Filter filter : filters) {
            result.addFilter(filter);
        }
        return result;
    }

    private static byte[] download(Button button) throws IOException {
        // Exactly one extension is required, so a downloader added twice to the same button fails
        // here.
        assertEquals(1, button.getExtensions().size());
        FileDownloader downloader = (FileDownloader) button.getExtensions().iterator().next();
        // Getting the stream runs the export at this moment, so the file holds the rows as they
        // are filtered now.
        InputStream in = ((StreamResource) downloader.getFileDownloadResource()).getStreamSource().getStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read reports no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void decoratesTableWithTabsPagingAndDefaultFilters() {
        Grid grid = show(new Grid(table));

        assertEquals(Arrays.asList("Filters", "Export", "-"), tabCaptions(grid));
        TabSheet tabSheet = find(grid, TabSheet.class).get(0);
        // The default grid has filter and export tabs plus a "-" tab, and the "-" tab starts
        // selected.
        assertEquals("-", tabSheet.getTab(tabSheet.getSelectedTab()).getCaption());
        assertTrue(find(grid, PagedTable.class).contains(table));
        // Index 0 of seven rows at three a page gives page (0 + 2) / 3 + 1 = 1 of (7 + 2) / 3 = 3.
        assertEquals("1 / 3", find(grid, Label.class).get(0).getValue());

        // photo (byte[]) gets no filter; the first five visible columns start as rows.
        List<Object> propertyIds = new ArrayList<>();
        for (Filter filter : grid.createDefaultFilters().getFilters()) {
            propertyIds.add(filter.getPropertyId());
        }
        assertEquals(Arrays.<Object>asList("name", "age", "active", "born", "color"), propertyIds);
        assertEquals(5, grid.getFilterItems().size());
        // Row 2 is the active column, which gets a BooleanField drawn as a single OptionGroup.
        assertTrue(row(grid, 2).getFilterField() instanceof BooleanField);
        assertEquals(1, find(row(grid, 2).getLayout(), OptionGroup.class).size());
        // The date row starts on Between, so its second field shows at once.
        assertEquals(3, row(grid, 3).getLayout().getComponentIndex(row(grid, 3).getSecondField()));
    }

    @Test
    public void callerFiltersReplaceRowsAndEarlierContainerFilters() {
        Grid grid = show(new Grid(table));
        row(grid, 0).getFilterField().setValue("A");
        // With the boolean row also starting on Yes, "A" on the name row leaves Ann, Dan and Fay,
        // all of whom are active.
        button(grid, "Apply").click();
        assertEquals(Arrays.asList("Ann", "Dan", "Fay, \"Jr\""), names());

        Filter age = new Filter("age", Arrays.asList(Operation.GREATER));
        Filter name = new Filter("name", Arrays.asList(Operation.EQUAL), true);
        Filters filters = filters(age, name);
        filters.getFilters().get(1).setCaption("Who");
        grid.setFilters(filters);

        // Replacing the filters drops the container filter applied above, so all seven people are
        // shown again.
        assertEquals(7, container.size());
        // A filter with no caption takes its column header; a caption set by the caller is kept.
        assertEquals("Age", age.getCaption());
        assertEquals("Who", name.getCaption());
        // Only the name filter, built with true, gets a starting row.
        assertEquals(1, grid.getFilterItems().size());
        assertEquals("name", row(grid, 0).getFilters().getValue());

        // With no initial filter, the first filter gets a row.
        grid = show(new Grid(table, filters(new Filter("age", Arrays.asList(Operation.LESS)))));
        // Here no filter was built with true, so the only filter still gets a row.
        assertEquals(1, grid.getFilterItems().size());
        assertEquals("age", row(grid, 0).getFilters().getValue());
    }

    @Test
    public void filterRowsAreAddedRemovedSwitchedAndReset() {
        Grid grid = show(new Grid(table));

        // Add appends a row for the first filter, which is name.
        button(grid, "Add").click();
        assertEquals(6, grid.getFilterItems().size());
        FilterItem added = row(grid, 5);
        assertEquals("name", added.getFilters().getValue());
        button(added.getLayout(), "Remove").click();
        assertEquals(5, grid.getFilterItems().size());

        // The last row wins over the empty age row above it.
        FilterItem last = row(grid, 4);
        // Switching the property to age resets the operations to a numeric set starting on EQUAL,
        // and CONTAINS is not among them.
        last.getFilters().setValue("age");
        assertEquals(Operation.EQUAL.getId(), last.getOperations().getValue());
        assertTrue(last.getOperations().containsId(Operation.GREATER.getId()));
        assertFalse(last.getOperations().containsId(Operation.CONTAINS.getId()));
        last.getOperations().setValue(Operation.BETWEEN.getId());
        // BETWEEN inserts the second field at layout index 3, and LESS removes it again.
        assertEquals(3, last.getLayout().getComponentIndex(last.getSecondField()));
        last.getOperations().setValue(Operation.LESS.getId());
        assertEquals(-1, last.getLayout().getComponentIndex(last.getSecondField()));

        last.getFilterField().setValue("30");
        // The filter is age < 30 with the boolean row on Yes. Bob is 25 but inactive, leaving Dan
        // (25) and Fay (19).
        button(grid, "Apply").click();
        assertEquals(Arrays.asList("Dan", "Fay, \"Jr\""), names());
        // Reset clears the container filters and rebuilds fresh default rows, so row 4 is a new
        // object back on color.
        button(grid, "Reset").click();
        assertEquals(7, container.size());
        assertEquals(5, grid.getFilterItems().size());
        assertNotSame(last, row(grid, 4));
        assertEquals("color", row(grid, 4).getFilters().getValue());
    }

    @Test
    public void applyBuildsOneContainerFilterPerRowOperation() {
        // Both filters are built with true, so each gets a row offering every operation listed.
        Grid grid = show(new Grid(table, filters(
                new Filter("name", Arrays.asList(Operation.CONTAINS, Operation.STARTS_WITH, Operation.LIKE,
                        Operation.EQUAL, Operation.NOT_EQUAL), true),
                new Filter("age", Arrays.asList(Operation.EQUAL, Operation.NOT_EQUAL, Operation.BETWEEN,
                        Operation.GREATER, Operation.LESS, Operation.GREATER_OR_EQUAL, Operation.LESS_OR_EQUAL), true))));
        FilterItem name = row(grid, 0);
        FilterItem age = row(grid, 1);
        // Each case holds the row, the operation, the first value, the second value or null, and
        // the expected names joined in container order.
        Object[][] cases = {
                {name, Operation.CONTAINS, "a", null, "Ann, Dan, Fay, \"Jr\""},
                {name, Operation.STARTS_WITH, "e", null, "Eve"},
                {name, Operation.LIKE, "%u%", null, "Gus"},
                {name, Operation.EQUAL, "Bob", null, "Bob"},
                {name, Operation.NOT_EQUAL, "Bob", null, "Ann, Cid, Dan, Eve, Fay, \"Jr\", Gus"},
                {age, Operation.EQUAL, "25", null, "Bob, Dan"},
                {age, Operation.NOT_EQUAL, "25", null, "Ann, Cid, Eve, Fay, \"Jr\", Gus"},
                {age, Operation.BETWEEN, "30", "40", "Ann, Cid, Gus"},
                {age, Operation.GREATER, "33", null, "Cid, Eve"},
                {age, Operation.LESS, "25", null, "Fay, \"Jr\""},
                {age, Operation.GREATER_OR_EQUAL, "40", null, "Cid, Eve"},
                {age, Operation.LESS_OR_EQUAL, "19", null, "Fay, \"Jr\""},
        };
        for (Object[] c : cases) {
            FilterItem item = (FilterItem) c[0];
            FilterItem other = (item == name) ? age : name;
            // Clearing the other row ensures only the row under test adds a filter.
            other.getFilterField().setValue("");
            item.getOperations().setValue(((Operation) c[1]).getId());
            item.getFilterField().setValue(c[2]);
            if (c[3] != null) {
                // Only BETWEEN fills the second field. The field keeps its value in later cases,
                // and their expected results show it is not used there.
                item.getSecondField().setValue(c[3]);
            }
            button(grid, "Apply").click();
            // The operation name is the message, so a failure points to its case. BETWEEN 30..40
            // keeps Ann 31, Gus 33 and Cid 40, so both bounds count, while GREATER 33 drops Gus at
            // exactly 33.
            assertEquals(c[1].toString(), c[4], String.join(", ", names()));
        }

        // An empty value adds no filter.
        name.getFilterField().setValue("");
        age.getFilterField().setValue("");
        button(grid, "Apply").click();
        // With both rows empty, no container filter is added and all seven are shown.
        assertEquals(7, container.size());

        // Text that is no number for a numeric column marks its field and skips only its row.
        age.getFilterField().setValue("abc");
        button(grid, "Add").click();
        row(grid, 2).getFilterField().setValue("u");
        // Row 2 is a new name row. The unparsable age row is skipped, so "u" alone leaves Gus.
        button(grid, "Apply").click();
        assertEquals(Arrays.asList("Gus"), names());
        // The skipped row shows a component error on its field.
        assertNotNull(((AbstractComponent) age.getFilterField()).getComponentError());

        // A caller's generator takes precedence; a null result falls back to the operation.
        grid.setFilterGenerator((propertyId, value) ->
                "name".equals(propertyId) ? new Compare.Equal("age", 31) : null);
        name.getFilterField().setValue("anything");
        age.getOperations().setValue(Operation.GREATER.getId());
        age.getFilterField().setValue("30");
        // The generator gives age == 31 for both name rows and null for age, which falls back to
        // GREATER 30 (Ann, Cid, Eve, Gus). Combined, only Ann remains.
        button(grid, "Apply").click();
        assertEquals(Arrays.asList("Ann"), names());
    }

    @Test
    public void fieldFactoryPicksFieldByType() {
        FieldFactory factory = new FieldFactory();
        assertTrue(factory.createField(String.class, false) instanceof TextField);
        // Text and an unknown (null) type both get a TextField.
        assertTrue(factory.createField(null, false) instanceof TextField);
        assertTrue(factory.createField(Date.class, false) instanceof DateField);
        ComboBox colors = (ComboBox) factory.createField(Color.class, false);
        // Enum constants become the ComboBox items in declaration order.
        assertEquals(Arrays.asList(Color.values()), new ArrayList<>(colors.getItemIds()));

        // For radio true (an OptionGroup) and false (a ComboBox), the field starts on TRUE, and
        // picking the inner widget's NO item sets FALSE.
        for (boolean radio : new boolean[] {true, false}) {
            Field booleans = factory.createField(boolean.class, radio);
            ui.setContent(booleans);
            assertEquals(Boolean.TRUE, booleans.getValue());
            Class<? extends Component> widget = radio ? OptionGroup.class : ComboBox.class;
            ((Field) find(booleans, widget).get(0)).setValue("NO");
            assertEquals(Boolean.FALSE, booleans.getValue());
        }
    }

    @Test
    public void dateIntervalFieldFeedsCallersGenerator() {
        DateIntervalField interval = new DateIntervalField("From", "To");
        Grid grid = show(new Grid(table,
                filters(new Filter("born", Arrays.asList(Operation.EQUAL), interval, true))));
        // The caller's generator receives the DateInterval value and turns it into a Between on
        // born.
        grid.setFilterGenerator((propertyId, value) -> new Between(propertyId,
                ((DateInterval) value).getStart(), ((DateInterval) value).getEnd()));
        List<DateField> dates = find(interval, DateField.class);
        dates.get(0).setValue(date(1985));
        dates.get(1).setValue(date(1995));

        button(grid, "Apply").click();
        // The range 1985-06-01 to 1995-06-01 keeps Ann 1990, Gus 1988 and Bob, whose date equals
        // the end, so the upper bound is included.
        assertEquals(Arrays.asList("Ann", "Bob", "Gus"), names());
    }

    @Test
    public void rangeFieldsRequireEachOther() {
        Grid grid = show(new Grid(table,
                filters(new Filter("age", Arrays.asList(Operation.BETWEEN, Operation.EQUAL), true))));
        FilterItem age = row(grid, 0);
        Field first = age.getFilterField();
        Field second = age.getSecondField();

        first.setValue("20");
        // A value in one range field makes the other required until both are filled.
        assertTrue(second.isRequired());
        second.setValue("35");
        assertFalse(first.isRequired() || second.isRequired());
        button(grid, "Apply").click();
        // The range 20..35 keeps Ann 31, Bob 25, Dan 25 and Gus 33.
        assertEquals(Arrays.asList("Ann", "Bob", "Dan", "Gus"), names());

        // Clearing the second while the first holds a value makes it required, so the row is skipped.
        second.setValue(null);
        assertTrue(second.isRequired());
        button(grid, "Apply").click();
        // The incomplete range row adds no filter, so all seven return.
        assertEquals(7, container.size());

        first.setValue(null);
        // With both fields empty, neither is required.
        assertFalse(first.isRequired() || second.isRequired());
    }

    @Test
    public void exportsPreselectedColumnsOfFilteredRowsAsExcel() throws IOException {
        Grid grid = show(new Grid(table));
        Export export = new Export("Export");
        export.getExportProperties().addAll(Arrays.asList("name", "age"));
        grid.setExport(export);
        // The export's property list preselects the column chooser; the CSV test shows that an
        // empty list selects all visible columns.
        assertEquals(new HashSet<>(Arrays.asList("name", "age")), find(grid, TwinColSelect.class).get(0).getValue());
        // The boolean row starts on Yes: only active people stay.
        button(grid, "Apply").click();

        // Opening the popup adds its content as a window of the UI, where the Excel button is then
        // found.
        find(grid, PopupButton.class).get(0).click();
        HSSFSheet sheet = new HSSFWorkbook(new java.io.ByteArrayInputStream(
                download(button(ui.getWindows().iterator().next(), "Excel")))).getSheetAt(0);

        // The sheet holds the header plus the five active people.
        assertEquals(6, sheet.getPhysicalNumberOfRows());
        // The chooser's value is a set, so the column order is not fixed; the age column is
        // located from the header instead.
        int ageColumn = "Age".equals(sheet.getRow(0).getCell(0).getStringCellValue()) ? 0 : 1;
        assertEquals("Name", sheet.getRow(0).getCell(1 - ageColumn).getStringCellValue());
        assertEquals("Ann", sheet.getRow(1).getCell(1 - ageColumn).getStringCellValue());
        // Age 31 is an Integer, so it is written as a numeric cell.
        assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(ageColumn).getCellType());
        assertEquals(31, sheet.getRow(1).getCell(ageColumn).getNumericCellValue(), 0);
    }

    @Test
    public void exportsChosenColumnsAsCsvAfterPopupIsReopened() throws IOException {
        Grid grid = show(new Grid(table));
        TwinColSelect columns = find(grid, TwinColSelect.class).get(0);
        // The chooser starts with all visible columns selected.
        assertEquals(new HashSet<>(Arrays.asList(table.getVisibleColumns())), columns.getValue());
        columns.setValue(new HashSet<>(Arrays.asList("name")));
        button(grid, "Apply").click();

        PopupButton popup = find(grid, PopupButton.class).get(0);
        popup.click();
        popup.click();
        // The second click closes the popup, leaving no window, and the third click reopens it.
        assertTrue(ui.getWindows().isEmpty());
        popup.click();

        Component content = ui.getWindows().iterator().next();
        // Reopening leaves the Excel button with one downloader, not one per opening.
        assertEquals(1, button(content, "Excel").getExtensions().size());
        String csv = new String(download(button(content, "CSV")), StandardCharsets.UTF_8);
        // The output is the Name header and the five active names, with CRLF line ends. Fay's
        // comma and quotes make her name quoted, with its quotes doubled.
        assertEquals("Name\r\nAnn\r\nCid\r\nDan\r\n\"Fay, \"\"Jr\"\"\"\r\nGus\r\n", csv);
    }

    @Test
    public void pagingControlsMoveAPageAtATime() {
        Grid grid = show(new Grid(table));
        Label label = find(grid, Label.class).get(0);

        button(grid, ">").click();
        // Next from page 1 sets index 1 * 3 = 3, which is page (3 + 2) / 3 + 1 = 2.
        assertEquals(3, table.getCurrentPageFirstItemIndex());
        assertEquals("2 / 3", label.getValue());
        button(grid, ">").click();
        button(grid, ">").click();
        // Next from page 2 sets index 6, which is page 3. Next again asks for index 9, past the
        // end, and the table stays on its last rows, still page 3.
        assertEquals("3 / 3", label.getValue());
        button(grid, "<").click();
        // Previous from page 3 sets index (3 - 2) * 3 = 3.
        assertEquals(3, table.getCurrentPageFirstItemIndex());

        // Five active people make two pages.
        button(grid, "Apply").click();
        // Five active rows make (5 + 2) / 3 = 2 pages, and the table stays on the second.
        assertEquals("2 / 2", label.getValue());
        button(grid, "<").click();
        button(grid, "<").click();
        // The first previous goes to (2 - 2) * 3 = 0. The second asks for -3, and the table stays
        // at 0.
        assertEquals(0, table.getCurrentPageFirstItemIndex());
        assertEquals("1 / 2", label.getValue());
    }

    @Test
    public void partsAreShownOrHiddenAndTabsRebuilt() {
        Grid grid = show(new Grid(table));
        grid.setCollapsed(false);
        grid.setFiltersVisible(false);
        grid.setExport(new Export("Download"));
        // Hidden filters drop their tab and the new export takes its caption. With collapsed off,
        // that tab rather than "-" is selected.
        assertEquals(Arrays.asList("Download", "-"), tabCaptions(grid));
        TabSheet tabSheet = find(grid, TabSheet.class).get(0);
        assertEquals("Download", tabSheet.getTab(tabSheet.getSelectedTab()).getCaption());

        grid.setExportEnabled(false);
        grid.setFiltersVisible(true);
        grid.setFilters(filters(new Filter("name", Arrays.asList(Operation.EQUAL))));
        // With export disabled and filters visible, only the Filters and "-" tabs remain.
        assertEquals(Arrays.asList("Filters", "-"), tabCaptions(grid));

        grid.setCollapsed(true);
        grid.setFiltersVisible(false);
        grid.resetFilters();
        // Collapsed, with neither filters nor export, the grid has no tabs, yet the same table
        // instance is still shown.
        assertTrue(tabCaptions(grid).isEmpty());
        assertSame(table, find(grid, PagedTable.class).get(0));
    }
}
