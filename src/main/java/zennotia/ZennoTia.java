/*
 * Exports one worker's attendance records from MySQL to a two-sheet Excel workbook. All the work
 * runs in the constructor: crearexcel first calls xml, which reads a start date, an end date and
 * an RFC from faltas.xml into fields. Those three fields become the parameters of two queries. The
 * clock-punch rows go to the first sheet and the vigilancia rows to the second, and the workbook
 * is then written to excel/asistencia.xlsx.
 */
package zennotia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JRException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sis.internal.jaxb.Context;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The instance exists only to run one export, and its fields carry the XML values from xml() to
 * the queries in crearexcel.
 */
public class ZennoTia {

    String consulta = "";
    String consulta_vigilancia = "";
    /**
     * Besides labelling the header, the length of this array (five) sets how many result columns
     * are copied per row, matching num_noi, dia, dia_semana, hora and concepto in the first query.
     */
    String[] titulos = {"Numero NOI", "Fecha", "Dia", "Hora", "Registro"};
    /**
     * Four labels, matching the four columns selected by the vigilancia query, which has no
     * concepto.
     */
    String[] titulos_vigilancia = {"Numero NOI", "Fecha", "Dia", "Hora"};

    File archivo = new File("excel//asistencia.xlsx");

    //Database
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    /**
     * Each setting can be overridden with a system property such as -Dip=host:port. ip carries the
     * port because it is placed directly before the database name in the JDBC URL.
     */
    String user = System.getProperty("user", "app_user");
    String password = System.getProperty("password", "CHANGE_ME");
    String ip = System.getProperty("ip", "203.0.113.10:3306");
    String database = System.getProperty("database", "provdb");

    ResultSet res;

    int j = 1;
    /**
     * Index of the next sheet row to fill. Row 0 holds the header, so this is reset to 1 before
     * each sheet.
     */
    int filas;

    Date fecha;
    String fechaFinal;
    /**
     * Set only by xml(). They remain null if faltas.xml cannot be read or parsed.
     */
    String fechaInicial;
    String rfc;
    Calendar calendar = Calendar.getInstance();
    String inicio;
    String fin;
    String formato;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    ArrayList fechas = new ArrayList();
    String[][][] tabla = new String[14][14][30];
    /**
     * i is a field reused as the loop index by every loop in crearexcel rather than a local
     * variable.
     */
    int i, k = 1;

    String valor_antes = "", valor_despues = "";
    int dia = 0;

    //Array principal
    String[][] reloj = new String[1000][8];

    int columna;

    /**
     * Throws ClassNotFoundException when the MySQL driver class is not on the classpath.
     */
    public ZennoTia() throws ClassNotFoundException, JRException {
        crearexcel();
    }

    public void crearexcel() throws ClassNotFoundException, JRException {
        // Must run first: the query parameters bound below are the fields that xml() fills.
        xml();

        //Definicion de archivo
        Workbook workbook = new XSSFWorkbook();
        XSSFSheet hoja01 = (XSSFSheet) workbook.createSheet("RELOJ CHECADOR");
        XSSFSheet hoja02 = (XSSFSheet) workbook.createSheet("VIGILANCIA");

        // Row 0 of each sheet receives the gold header cells created in the loops below.
        Row row = hoja01.createRow(0);
        Row row1 = hoja02.createRow(0);

        //Fuente, color y tamño de letra
        CreationHelper creationHelper = workbook.getCreationHelper();
        CellStyle st_fecha = workbook.createCellStyle();
        st_fecha.setDataFormat(creationHelper.createDataFormat().getFormat("dd/mm/yyyy"));

        Font ft_BlancoB11 = workbook.createFont();
        ft_BlancoB11.setFontHeightInPoints((short) 11);
        ft_BlancoB11.setFontName("Calibri");
        ft_BlancoB11.setColor(IndexedColors.WHITE.getIndex());
        ft_BlancoB11.setBold(true);

        Font ft_AzulB13 = workbook.createFont();
        ft_AzulB13.setFontHeightInPoints((short) 13);
        ft_AzulB13.setFontName("Calibri");
        ft_AzulB13.setBold(true);
        ft_AzulB13.setColor(IndexedColors.ROYAL_BLUE.getIndex());

        Font ft_B11 = workbook.createFont();
        ft_B11.setFontHeightInPoints((short) 11);
        ft_B11.setFontName("Calibri");
        ft_B11.setBold(true);

        //Style para titulos
        CellStyle st_detalles = workbook.createCellStyle();
        st_detalles.setFillForegroundColor(IndexedColors.GOLD.getIndex());
        st_detalles.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        st_detalles.setFont(ft_BlancoB11);

        //Style para moneda
        CellStyle st_moneda = workbook.createCellStyle();
        st_moneda.setDataFormat(creationHelper.createDataFormat().getFormat("$#,#0.00"));

        //Encabezado
        for (i = 0; i < titulos.length; i++) {
            Cell celda1 = row.createCell(i);
            celda1.setCellStyle(st_detalles);
            celda1.setCellValue(titulos[i]);
        }

        for (i = 0; i < titulos_vigilancia.length; i++) {
            Cell celda2 = row1.createCell(i);
            celda2.setCellStyle(st_detalles);
            celda2.setCellValue(titulos_vigilancia[i]);
        }

        try {

            // Builds the date as year/month/day with LPAD zero-padding, so month 3 and day 5
            // become 03 and 05. MySQL DAYOFWEEK returns 1 for Sunday through 7 for Saturday, hence
            // the Spanish day names in that order. Rows are sorted by day of month, then time of
            // day.
            consulta = "SELECT  T1.num_noi,CONCAT(YEAR(T0.RFECHA),'/',LPAD(MONTH(T0.RFECHA),2,0),'/',LPAD(DAY(T0.RFECHA),2,0)) as dia,\n"
                    + "CASE \n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 2 THEN 'LUNES'\n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 3 THEN 'MARTES'\n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 4 THEN 'MIERCOLES'\n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 5 THEN 'JUEVES'\n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 6 THEN 'VIERNES'\n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 7 THEN 'SABADO'\n"
                    + "WHEN DAYOFWEEK(T0.RFECHA) = 1 THEN 'DOMINGO'\n"
                    + "END AS dia_semana\n"
                    + ",TIME_FORMAT(TIME(T0.RFECHA), \"%H:%i:%s\") as hora,RCONCEPTO as concepto\n"
                    + "FROM registros T0\n"
                    + "INNER JOIN ftrabajador T1 ON T0.RTRABAJADOR=T1.num_reloj\n"
                    + "WHERE DATE(RFECHA) between ? AND ?\n"
                    + "AND T1.rfc=?\n"
                    + "ORDER BY DAY(T0.RFECHA), TIME(T0.RFECHA) ASC";

            // Echoes the SQL text to standard output before connecting.
            System.out.println(consulta);
            // Same shape as the first query, but it reads the vigilancia table, joins on num_noi
            // instead of the clock number, and selects no concept column.
            consulta_vigilancia = "SELECT  T1.num_noi,CONCAT(YEAR(T0.registro),'/',LPAD(MONTH(T0.registro),2,0),'/',LPAD(DAY(T0.registro),2,0)) as dia,\n"
                    + "CASE \n"
                    + "WHEN DAYOFWEEK(T0.registro) = 2 THEN 'LUNES'\n"
                    + "WHEN DAYOFWEEK(T0.registro) = 3 THEN 'MARTES'\n"
                    + "WHEN DAYOFWEEK(T0.registro) = 4 THEN 'MIERCOLES'\n"
                    + "WHEN DAYOFWEEK(T0.registro) = 5 THEN 'JUEVES'\n"
                    + "WHEN DAYOFWEEK(T0.registro) = 6 THEN 'VIERNES'\n"
                    + "WHEN DAYOFWEEK(T0.registro) = 7 THEN 'SABADO'\n"
                    + "WHEN DAYOFWEEK(T0.registro) = 1 THEN 'DOMINGO'\n"
                    + "END AS dia_semana\n"
                    + ",TIME_FORMAT(TIME(T0.registro), \"%H:%i:%s\") as hora\n"
                    + "FROM vigilancia T0\n"
                    + "INNER JOIN ftrabajador T1 ON T0.num_noi=T1.num_noi\n"
                    + "WHERE DATE(T0.registro) between ? AND ?\n"
                    + "AND T1.rfc=?\n"
                    + "ORDER BY DAY(T0.registro), TIME(T0.registro) ASC";

            Class.forName("com.mysql.jdbc.Driver");
            // User and password travel as query-string parameters of the JDBC URL.
            con = DriverManager.getConnection("jdbc:mysql://" + ip + "/" + database + "?user=" + user + "&password=" + password);

            //Parametros: fecha inicial, fecha final, rfc
            PreparedStatement instruccion = con.prepareStatement(consulta);
            // BETWEEN is inclusive, so both end dates are covered. The XML strings must be
            // comparable with DATE(...), for example in yyyy-MM-dd form.
            instruccion.setString(1, fechaInicial);
            instruccion.setString(2, fechaFinal);
            instruccion.setString(3, rfc);

            ResultSet respuesta = instruccion.executeQuery();
            // Starts below the header row.
            filas = 1;

            while (respuesta.next()) {

                Row i_row = hoja01.createRow(filas);

                for (i = 0; i < titulos.length; i++) {
                    Cell celda01 = i_row.createCell(i);
                    // JDBC columns are 1-based, hence i + 1. Every value is written as a text
                    // cell, so dates and times appear as strings in the sheet.
                    celda01.setCellValue(respuesta.getString(i + 1));
                }
                filas++;

            }

            PreparedStatement instruccion_vigilancia = con.prepareStatement(consulta_vigilancia);
            instruccion_vigilancia.setString(1, fechaInicial);
            instruccion_vigilancia.setString(2, fechaFinal);
            instruccion_vigilancia.setString(3, rfc);

            // Runs with the same three parameters, and its rows fill the second sheet from row 1.
            respuesta = instruccion_vigilancia.executeQuery();
            filas = 1;

            while (respuesta.next()) {
                Row v_row = hoja02.createRow(filas);

                for (i = 0; i < titulos_vigilancia.length; i++) {
                    Cell celda02 = v_row.createCell(i);
                    celda02.setCellValue(respuesta.getString(i + 1));
                }
                filas++;

            }

        } catch (SQLException e) {
            // After a database error only the message is printed. The workbook is still written,
            // holding the headers and whatever rows were added before the failure.
            System.out.println(e.getMessage());
        } finally {
            // Closing the connection also closes its statements and result sets.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                System.out.println(e.getMessage());
            }
        }

        //Autotamaño
        for (i = 0; i <= 5; i++) {
            // Sizing runs after all rows exist, so the widths fit the data as well as the headers.
            hoja01.autoSizeColumn(i);
        }

        for (i = 0; i <= 4; i++) {
            hoja02.autoSizeColumn(i);
        }

        //Salida de archivo
        // The relative path resolves against the working directory and replaces any existing
        // file. The excel folder must already exist or FileNotFoundException is thrown.
        try (workbook; FileOutputStream salida = new FileOutputStream(archivo)) {
            // Declaring workbook as a resource closes it after the write, together with the
            // stream.
            workbook.write(salida);
            // Uses the logger held by Apache SIS Context. The {0} placeholder is replaced with the
            // absolute path of the written file.
            Context.LOGGER.log(Level.INFO, "Archivo creado existosamente en {0}", archivo.getAbsolutePath());

        } catch (FileNotFoundException ex) {
            Context.LOGGER.log(Level.SEVERE, "Archivo no localizable en sistema de archivos");

        } catch (IOException ex) {
            Context.LOGGER.log(Level.SEVERE, "Error de entrada/salida");
        }

    }

    final void xml() throws JRException {

        // Resolved against the working directory. The root element is expected to have
        // fecha_inicial, fecha_final and rfc children.
        File xmlFile = new File("faltas.xml");
        SAXBuilder builder = new SAXBuilder();
        //Sin entidades ni DTD externos
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        try {

            Document documento = builder.build(xmlFile);
            Element elementos = documento.getRootElement();
            // JDOM getChild returns null for a missing child, so the getText call then throws
            // NullPointerException. The catch below does not handle that exception, so it leaves
            // the constructor.
            fechaInicial = elementos.getChild("fecha_inicial").getText();
            fechaFinal = elementos.getChild("fecha_final").getText();
            rfc = elementos.getChild("rfc").getText();

        } catch (IOException | JDOMException io) {
            // On a read or parse failure only the message is printed. The fields keep their prior
            // values, null on first use, and crearexcel still runs the queries.
            System.out.println(io.getMessage());
        }

    }

    /**
     * Running the program performs a single export through the constructor.
     */
    public static void main(String[] args) throws ClassNotFoundException, JRException {
        new ZennoTia();
    }

}
