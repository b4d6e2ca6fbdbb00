/*
 * Turns a table of string rows into a downloadable file.
 */
package ru.briledex.portal.security.audit.web.export;

import java.io.File;
import java.util.List;

public interface ExportFileService {

    File export(List<List<String>> data);
}
