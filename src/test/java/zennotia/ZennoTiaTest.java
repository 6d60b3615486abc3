/*
 * Runs the attendance job end to end. A one-time setup rebuilds a dedicated MariaDB database from
 * the packaged schema and seeds two workers, their registros and their vigilancia rows. Each test
 * then writes or deletes faltas.xml and calls hojas, which sets the server address, constructs
 * ZennoTia and reads every cell of the new workbook as text. The database, the system properties
 * and the working-directory files are shared by both tests.
 */
package zennotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the job against this machine's MariaDB in a database of its own, from Surefire's working
 * directory under target/.
 */
class ZennoTiaTest {

    static final List<String> TITULOS = List.of("Numero NOI", "Fecha", "Dia", "Hora", "Registro");
    static final List<String> TITULOS_VIGILANCIA = List.of("Numero NOI", "Fecha", "Dia", "Hora");

    @BeforeAll
    static void baseDeDatos() throws Exception {
        // Credentials and the database name go in as system properties, the same channel hojas
        // uses for ip.
        System.setProperty("user", "root");
        System.setProperty("password", "");
        System.setProperty("database", "zennotia_test");
        // hojas reads excel/asistencia.xlsx, so the folder is created up front.
        new File("excel").mkdirs();
        try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=");
                Statement st = con.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS zennotia_test");
            st.execute("CREATE DATABASE zennotia_test");
            st.execute("USE zennotia_test");
            // The schema is split on semicolons and run one statement at a time; blank pieces,
            // such as the text after the last semicolon, are skipped.
            for (String sql : new String(ZennoTia.class.getResourceAsStream("/schema.sql").readAllBytes()).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
            // num_noi and num_reloj of the two workers cross, so a join on the wrong column
            // picks the other worker's records.
            insertar(con, "INSERT INTO ftrabajador VALUES (?, ?, ?)",
                    10, 20, "AAAA800101AA1", 20, 10, "BBBB800101BB2");
            // The worker with RFC AAAA800101AA1 has num_reloj 20, so expected output keeps the 02
            // and 03 March rows, sorted by date. It drops 9 March as outside the range and the
            // num_reloj 10 row as the other worker's.
            insertar(con, "INSERT INTO registros VALUES (?, ?, ?)",
                    20, "2026-03-03 17:00:00", "SALIDA", 20, "2026-03-02 08:00:00", "ENTRADA",
                    20, "2026-03-09 08:00:00", "ENTRADA", 10, "2026-03-02 09:00:00", "ENTRADA");
            // For NOI 10 only 4 March falls in the range; 27 February precedes it and key 20 is
            // the other worker.
            insertar(con, "INSERT INTO vigilancia VALUES (?, ?)",
                    10, "2026-03-04 07:30:00", 10, "2026-02-27 07:30:00", 20, "2026-03-04 07:40:00");
        }
    }

    /**
     * Counts the placeholders n and executes once per full group of n values. For example, 12
     * values and 3 placeholders insert four rows.
     */
    static void insertar(Connection con, String sql, Object... valores) throws Exception {
        int n = (int) sql.chars().filter(c -> c == '?').count();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int v = 0; v < valores.length; v++) {
                // Maps value index to a 1-based parameter: v=4, n=3 fills parameter 2 of the
                // second row.
                ps.setObject(v % n + 1, valores[v]);
                if (v % n == n - 1) {
                    ps.executeUpdate();
                }
            }
        }
    }

    static void faltas() throws Exception {
        Files.writeString(Path.of("faltas.xml"), "<faltas><fecha_inicial>2026-03-01</fecha_inicial>"
                + "<fecha_final>2026-03-06</fecha_final><rfc>AAAA800101AA1</rfc></faltas>");
    }

    /** Runs the job against the given server and reads both sheets of the new workbook. */
    static List<List<List<String>>> hojas(String ip) throws Exception {
        System.setProperty("ip", ip);
        // If the job writes nothing, opening the file fails instead of reading an earlier test's
        // workbook.
        Files.deleteIfExists(Path.of("excel/asistencia.xlsx"));
        new ZennoTia();
        List<List<List<String>>> hojas = new ArrayList<>();
        try (Workbook libro = new XSSFWorkbook(new File("excel/asistencia.xlsx"))) {
            for (Sheet hoja : libro) {
                List<List<String>> filas = new ArrayList<>();
                for (Row fila : hoja) {
                    List<String> celdas = new ArrayList<>();
                    for (Cell celda : fila) {
                        // getStringCellValue throws on numeric cells, so every cell, NOI included,
                        // must be written as text.
                        celdas.add(celda.getStringCellValue());
                    }
                    filas.add(celdas);
                }
                hojas.add(filas);
            }
        }
        return hojas;
    }

    @Test
    void escribeLosRegistrosDelTrabajadorEnElRango() throws Exception {
        faltas();
        assertEquals(List.of(
                List.of(TITULOS,
                        List.of("10", "2026/03/02", "LUNES", "08:00:00", "ENTRADA"),
                        List.of("10", "2026/03/03", "MARTES", "17:00:00", "SALIDA")),
                List.of(TITULOS_VIGILANCIA,
                        List.of("10", "2026/03/04", "MIERCOLES", "07:30:00"))),
                hojas("127.0.0.1:3306"));
    }

    @Test
    void escribeSoloEncabezadosSinXmlOSinBaseDeDatos() throws Exception {
        // Only header rows are expected without faltas.xml, and with it when the address points at
        // port 1 on localhost.
        List<List<List<String>>> encabezados = List.of(List.of(TITULOS), List.of(TITULOS_VIGILANCIA));
        Files.deleteIfExists(Path.of("faltas.xml"));
        assertEquals(encabezados, hojas("127.0.0.1:3306"));
        faltas();
        assertEquals(encabezados, hojas("127.0.0.1:1"));
    }
}
