/*
 * Prints the two outputs in turn. First the author search's response text, which is read from the
 * host's shared servlet response. Then each row of the exported workbook's first sheet, joined
 * with " | ".
 */
package ru.briledex.portal.security.audit.web;

import static org.mockito.Mockito.mock;

import com.liferay.portal.kernel.model.User;

import java.io.ByteArrayInputStream;
import java.util.StringJoiner;

import javax.portlet.ResourceResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

import ru.briledex.portal.security.audit.web.export.ExportFileServiceImpl;
import ru.briledex.portal.security.audit.web.portlet.action.ExportXSLXResourceCommand;
import ru.briledex.portal.security.audit.web.portlet.action.SearchUserResourceCommand;

/**
 * One short run of the module outside Liferay: the host stands up the services with two users and
 * three audit events, then the author search and the XLSX export are served as Liferay serves them.
 */
public class AuditWebExample {

    public static void main(String[] args) throws Exception {
        // get clears the host's users and events, so the data must be added after this call and
        // before the commands are served.
        LiferayHost host = LiferayHost.get();
        host.user(1L, "Ivan", "", "Petrov");
        host.user(2L, "Anna", "Ivanovna", "Sidorova");
        host.event(1L, "eventType", "LOGIN", "className", User.class.getName(), "classPK", "1",
                "userName", "Ivan Petrov", "createDate", "05.03.2024T09:15", "message", "signed in");
        host.event(2L, "eventType", "UPDATE", "className", User.class.getName(), "classPK", "2",
                "userName", "Ivan Petrov", "createDate", "05.03.2024T09:20", "message", "changed a user");
        host.event(3L, "eventType", "LOGIN", "className", User.class.getName(), "classPK", "2",
                "userName", "Anna Ivanovna Sidorova", "createDate", "05.03.2024T10:00", "message", "signed in");

        // The text printed below is taken from host.servletResponse, which the host's portal
        // returns for any portlet response; the mocked ResourceResponse only stands in for the
        // argument.
        host.component(new SearchUserResourceCommand()).serveResource(
                host.request(new MockResourceRequest(), "keywordsAuthor", "ivan"), mock(ResourceResponse.class));
        System.out.println("Authors matching \"ivan\": " + host.servletResponse.getContentAsString());

        MockResourceResponse response = new MockResourceResponse();
        // The export service is passed so that component() fills the command's field of that type;
        // the host's own services cover the rest.
        host.component(new ExportXSLXResourceCommand(), new ExportFileServiceImpl()).serveResource(
                host.request(new MockResourceRequest(), "authorUserId", "1"), response);
        System.out.println("Export of Ivan Petrov's events (" + response.getContentAsByteArray().length + " bytes of XLSX):");
        // Each cell is read with getStringCellValue, which POI allows only for text cells, so this
        // loop relies on the export writing every cell as a string.
        for (Row row : new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0)) {
            StringJoiner line = new StringJoiner(" | ");
            row.forEach(cell -> line.add(cell.getStringCellValue()));
            System.out.println(line);
        }
    }
}
