/*
 * Parses and writes comma-separated DataBlock text. The constructor scans one character at a time
 * with two flags, builds fields into rows and hands each finished row to addRow. addRow makes the
 * first row the header and keeps the rest as records, and getField finds a value through the
 * header's column index. format works the other way: it writes a header from the given names, then
 * one row per map, quoting only where needed.
 */
package vendor.lib.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A DataBlock: a header row of field names, then one row per record. Rows end with '\n' and
 * fields are separated by ','; a field holding ',', '"' or a line break is quoted, with '"'
 * doubled inside.
 */
public class RecordSet {
    /**
     * The header stays empty until the first row ends, and addRow uses that emptiness to tell the
     * header from data.
     */
    private final ArrayList<String> header = new ArrayList<>();
    private final ArrayList<List<String>> rows = new ArrayList<>();

    public RecordSet(String dataBlock) {
        ArrayList<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // quoted is true between an opening and a closing quote; there, commas and line breaks are
        // data.
        boolean quoted = false;
        // rowStarted records whether the current row has any content. Text that does not end with
        // '\n' still yields its last row, and a trailing '\n' adds no empty row.
        boolean rowStarted = false;
        for (int i = 0; i < dataBlock.length(); i++) {
            char c = dataBlock.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < dataBlock.length() && dataBlock.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                // A quote in the middle of a field only switches mode, so x"y,z"w reads as the
                // single field xy,zw.
                quoted = true;
                rowStarted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
                rowStarted = true;
            } else if (c == '\n') {
                row.add(field.toString());
                addRow(row);
                row = new ArrayList<>();
                field.setLength(0);
                rowStarted = false;
            } else if (c != '\r') {
                field.append(c);
                rowStarted = true;
            }
        }
        if (rowStarted) {
            row.add(field.toString());
            addRow(row);
        }
    }

    private void addRow(List<String> row) {
        // The very first completed row becomes the header, even if it is blank.
        if (header.isEmpty()) {
            header.addAll(row);
        } else {
            rows.add(row);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Null for an unknown field name or a row too short to hold it.
     */
    public String getField(int row, String name) {
        int column = header.indexOf(name);
        // rows.get throws IndexOutOfBoundsException for a row outside 0 to getRowCount() - 1; only
        // the column is range-checked.
        List<String> fields = rows.get(row);
        return column < 0 || column >= fields.size() ? null : fields.get(column);
    }

    public List<String> getFieldNames() {
        // This returns the internal list itself, so a caller that changes it changes later
        // getField lookups.
        return header;
    }

    /**
     * Writes records in the DataBlock format, one column per given name; a missing value is empty.
     */
    public static String format(List<? extends Map<String, String>> records, String... names) {
        StringBuilder out = new StringBuilder();
        // The header row goes first, and its names are quoted by the same rules as values.
        appendRow(out, java.util.Arrays.asList(names));
        for (Map<String, String> record : records) {
            ArrayList<String> row = new ArrayList<>();
            for (String name : names) {
                String value = record.get(name);
                // A missing key becomes an empty string, and keys in a record that are not among
                // the names are left out.
                row.add(value == null ? "" : value);
            }
            appendRow(out, row);
        }
        return out.toString();
    }

    private static void appendRow(StringBuilder out, List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            String value = fields.get(i);
            if (i > 0) out.append(',');
            // A '\r' is quoted too, since the parser drops a bare one outside quotes.
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                out.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                out.append(value);
            }
        }
        // Every row ends with '\n', the last one included, so the parser adds no empty row after
        // it.
        out.append('\n');
    }
}
