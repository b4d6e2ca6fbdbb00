/*
 * Tests the XLSX export command. Users and audit events are seeded into the LiferayHost from
 * LiferayHost.get(), and a resource request is served with name/value parameter pairs. The first
 * sheet of the returned workbook is then read back as rows of cell strings. The export helper
 * builds a new command with an ExportFileServiceImpl on each call, so each call sees every event
 * the test has seeded so far. The assertions cover the header row, which events survive the
 * filters, and that an unparseable date escapes as a PortletException.
 */
package ru.briledex.portal.security.audit.web.portlet.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.liferay.portal.kernel.model.User;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

import ru.briledex.portal.security.audit.web.LiferayHost;
import ru.briledex.portal.security.audit.web.export.ExportFileServiceImpl;

class ExportXSLXResourceCommandTest {

    private final LiferayHost host = LiferayHost.get();

    @Test
    void sendsTheFilteredEventsAsXlsx() throws Exception {
        // User 7 is the author that authorUserId selects. User 8 is the target, whose full name
        // fills the Target column through classPK 8.
        host.user(7L, "Ivan", "", "Petrov");
        host.user(8L, "Anna", "", "Sidorova");
        // Event 1 passes every filter: type UPDATE, target class User, author Ivan Petrov, created
        // at 10:00 inside the 09:00 to 12:00 window, and no companyId override.
        host.event(1L, "eventType", "UPDATE", "className", User.class.getName(), "classPK", "8",
                "userName", "Ivan Petrov", "createDate", "05.03.2024T10:00", "message", "changed");
        // Each of these fails exactly one filter: the from bound (exclusive), the until bound, the
        // company, the target type, the author and the event type.
        host.event(2L, "eventType", "UPDATE", "className", User.class.getName(), "userName", "Ivan Petrov",
                "createDate", "05.03.2024T09:00");
        host.event(3L, "eventType", "UPDATE", "className", User.class.getName(), "userName", "Ivan Petrov",
                "createDate", "05.03.2024T12:01");
        host.event(4L, "eventType", "UPDATE", "className", User.class.getName(), "userName", "Ivan Petrov",
                "createDate", "05.03.2024T10:00", "companyId", 1L);
        host.event(5L, "eventType", "UPDATE", "className", "com.liferay.Other", "userName", "Ivan Petrov",
                "createDate", "05.03.2024T10:00");
        host.event(6L, "eventType", "UPDATE", "className", User.class.getName(), "userName", "Anna Sidorova",
                "createDate", "05.03.2024T10:00");
        host.event(7L, "eventType", "LOGIN", "className", User.class.getName(), "userName", "Ivan Petrov",
                "createDate", "05.03.2024T12:00");

        // Parameters are passed as alternating names and values, and dates use the
        // dd.MM.yyyy'T'HH:mm shape.
        List<List<String>> rows = export("eventType", "UPDATE", "targetType", User.class.getName(),
                "authorUserId", "7", "fromDateTime", "05.03.2024T09:00", "untilDateTime", "05.03.2024T12:00");

        // The header plus event 1 alone, so each of events 2 to 7 was dropped.
        assertEquals(2, rows.size());
        assertEquals(List.of("Event ID", "Event Type", "Class Name", "Resource ID", "Target", "Author",
                "Create Date", "Message"), rows.get(0));
        // Only the first six cells and the message are compared, and Create Date at index 6 is not
        // asserted. Target resolves classPK 8 to user 8's full name.
        assertEquals(List.of("1", "UPDATE", User.class.getName(), "8", "Anna Sidorova", "Ivan Petrov"),
                rows.get(1).subList(0, 6));
        assertEquals("changed", rows.get(1).get(7));
    }

    @Test
    void filtersOnlyOnWhatIsGiven() throws Exception {
        // Event 1 passes when no filter is given. Event 2, dated 2020, is the only one before a
        // 2021 until bound. Event 3 carries companyId 1.
        host.event(1L, "eventType", "LOGIN", "className", User.class.getName(), "createDate", "05.03.2024T10:00");
        host.event(2L, "eventType", "UPDATE", "className", User.class.getName(), "createDate", "01.01.2020T00:00");
        host.event(3L, "eventType", "LOGIN", "className", User.class.getName(), "createDate", "05.03.2024T10:00",
                "companyId", 1L);

        // A header row and a row per event of the company; then only those up to the until bound.
        assertEquals(3, export().size());
        // With until 01.01.2021T00:00 only event 2 remains, so the header plus one row gives 2.
        assertEquals(2, export("untilDateTime", "01.01.2021T00:00").size());
    }

    @Test
    void malformedDateFailsTheExport() {
        // The from date is not in the dd.MM.yyyy'T'HH:mm form the other tests pass, and the
        // failure must surface as a PortletException.
        assertThrows(PortletException.class, () -> export("fromDateTime", "2024-03-05 10:00"));
    }

    /**
     * Each call uses a new response and command, so the bytes read back hold only this export.
     * Every cell is read with getStringCellValue, which POI rejects for numeric cells, so the IDs
     * must be written as strings.
     */
    private List<List<String>> export(String... parameters) throws Exception {
        MockResourceResponse response = new MockResourceResponse();
        ExportXSLXResourceCommand command = host.component(new ExportXSLXResourceCommand(), new ExportFileServiceImpl());

        command.serveResource(host.request(new MockResourceRequest(), parameters), response);

        List<List<String>> rows = new ArrayList<>();
        // Only sheet 0 is read, and iterating a sheet yields its rows in order with the header
        // first.
        for (Row row : new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0)) {
            List<String> cells = new ArrayList<>();
            row.forEach(cell -> cells.add(cell.getStringCellValue()));
            rows.add(cells);
        }
        return rows;
    }
}
