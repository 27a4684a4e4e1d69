/*
 * Serves a handheld collector client from a database that uses the Oracle SQL dialect. It loads
 * the collector's configuration row and streams code lists, items, document heads and rows as open
 * PreparedStatements. It also writes back scanned records, barcodes, locations, serial numbers and
 * tracker rows. Most methods take the SqlConnection plus the Collector built by loadCollector,
 * whose store, fixed-store flag, allowed document kinds and state codes shape the generated SQL.
 * Streaming methods execute the query and hand the statement to the caller to read and close.
 * Write methods commit on the connection themselves or through EosCore helpers named ...AndCommit.
 */
package tangram.services.collector;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.xml.sax.InputSource;

import tangram.services.AppInfo;
import tangram.services.Client;
import tangram.services.ExceptionWarning;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.XmlNode;
import tangram.services.XmlNodeUtils;
import tangram.services.collector.data.Collector;
import tangram.services.collector.data.Info;
import tangram.services.eos.EosCore;
import tangram.services.eos.TngPrm;

/**
 * Stateless utility: the private constructor blocks instances and every static field is a final
 * constant, so calls share nothing but the database and the open transaction on the SqlConnection
 * passed in.
 */
public final class CollectorCore {

    /**
     * Document type codes accepted as the type argument of executeStreamingTemplHeads,
     * executeStreamingTemplRows, templLock and templUnlock, and as the doc type value in
     * importCollectorDoc. Any other string makes the streaming and import methods throw, while the
     * lock pair simply ignores it; importCollectorDoc also accepts a missing type.
     */
    private static final String TYPE_OBP = "OBP";
    private static final String TYPE_OBV = "OBV";
    private static final String TYPE_EXT = "EXT";

    /**
     * Marker stored in skladz.xh by saveRsMoveRecord; deleteSklRecord compares against it to
     * decide that a record belongs to a move document and so needs header rsstav "0" instead of
     * "4" or "2".
     */
    private static final String RS_MOVER_SKLADZ_XH = "*";

    /**
     * Character with code 29; barcodeToNotice turns each one into '#' before a scanned barcode is
     * stored in poznamka.
     */
    private static final char FNC_CODE = 29;

    /**
     * orderType values for the store, move and batch row queries. getOrderSklRows and
     * getOrderKalRows accept all five; LOCATION and PLACE both sort by column e first, and the e
     * column helpers decide what e holds for each.
     */
    private static final int ORDER_SKL_ROWS_XN = 0;
    private static final int ORDER_SKL_ROWS_CODE = 1;
    private static final int ORDER_SKL_ROWS_NAME = 2;
    private static final int ORDER_SKL_ROWS_LOCATION = 3;
    private static final int ORDER_SKL_ROWS_PLACE = 4;

    /**
     * orderType values for executeStreamingTemplHeads: 0 sorts by date first and 1 by document
     * kind and number first, with the EXT branch using cislo in place of cdok.
     */
    private static final int ORDER_TEMPL_HEADS_DATUM = 0;
    private static final int ORDER_TEMPL_HEADS_DOKLAD = 1;

    /**
     * Percent of shelf life left, for a row with d_vyroba and d_spotreba and a tovary join aliased
     * T. A missing date is derived from the other one with zaruka months plus zardni days; equal
     * derived dates give 0, otherwise the result is 100*(end - today)/|end - start| truncated.
     * Example: start 30 days before end and today 15 days before end gives TRUNC(100*15/30)=50; a
     * lot past its end goes negative, and one with both dates missing counts as 100.
     */
    private static final String EXPRESSION_EXPIRE_PERCENT =   //Get expire percent by (d_vyroba,d_spotreba,T.zaruka,T.zardni)
    "CASE\n"
    + "    WHEN d_vyroba IS NULL AND d_spotreba IS NULL THEN 100\n"
    + "    WHEN d_vyroba IS NULL AND NVL(T.zaruka,0) + NVL(T.zardni,0)=0\n"
    + "        THEN CASE\n"
    + "            WHEN d_spotreba<TRUNC(SYSDATE) THEN -100\n"
    + "            ELSE 100\n"
    + "        END\n"
    + "    WHEN d_spotreba IS NULL AND NVL(T.zaruka,0)+NVL(T.zardni,0)=0\n"
    + "        THEN 100\n"
    + "    WHEN NVL(d_vyroba,ADD_MONTHS(d_spotreba,NVL(-T.zaruka,0))+NVL(-T.zardni,0))=NVL(d_spotreba,ADD_MONTHS(d_vyroba, NVL(T.zaruka,0))+NVL(T.zardni,0))\n"
    + "        THEN 0\n"
    + "    ELSE TRUNC(100*(NVL(d_spotreba,ADD_MONTHS(d_vyroba,NVL(T.zaruka,0))+NVL(T.zardni,0))-TRUNC(SYSDATE))/ABS(NVL(d_spotreba,ADD_MONTHS(d_vyroba,NVL(T.zaruka,0))+NVL(T.zardni,0))-NVL(d_vyroba,ADD_MONTHS(d_spotreba,NVL(-T.zaruka,0))+NVL(-T.zardni,0)))\n"
    + "    )\n"
    + "END";

    /**
     * Display name for a firm. When H.firma is set, the name starts with the firm code, then '/'
     * and the branch when H.pobocka is set, then a space. With a branch the rest is
     * F.delivery_company or the delivery first and last name; without one it is F.nazov1 and
     * F.nazov2. Example: firma 'A1', pobocka '2' and delivery_company 'Depot' give 'A1/2 Depot'.
     * Queries splicing it must alias the head H and the firma join F.
     */
    private static final String EXPRESSION_FIRMA_NAME_ANY =   //Get name from H.firma,H.pobocka,F.delivery_*,F.nazov1,F.nazov2
    "trim(nvl2(H.firma,H.firma||nvl2(H.pobocka,'/'||H.pobocka,'')||' ','') "
    + "|| nvl2(H.pobocka,nvl2(F.delivery_company,F.delivery_company,trim(F.delivery_firstname||' '||F.delivery_lastname)),trim(F.nazov1||' '||F.nazov2)))";

    /**
     * Same prefix as EXPRESSION_FIRMA_NAME_ANY, but the name part always comes from the head's own
     * delivery_company or delivery first and last name, never from the firma table, whether or not
     * a branch is set.
     */
    private static final String EXPRESSION_FIRMA_NAME_OBPH =   //Get name from H.firma,H.pobocka,H.delivery_company,H.delivery_firstname,H.delivery_lastname
    "trim(nvl2(H.firma,H.firma||nvl2(H.pobocka,'/'||H.pobocka,'')||' ','') "
    + "|| nvl2(H.delivery_company,H.delivery_company,trim(H.delivery_firstname||' '||H.delivery_lastname)))";

    /**
     * Document kind written into new move headers by createRsMoveDoc and also used to pick the
     * series whose highest cdok is continued.
     */
    private static final String DRUHDOK_ZM = "ZM";

    /**
     * Direction flags for the serial number methods: "P" works on the p_xx and p_doklad columns of
     * vyr_cisla and "V" on v_xx and v_doklad; any other value makes those methods throw.
     */
    private static final String PV_PRIJEM = "P";
    private static final String PV_VYDAJ = "V";

    private CollectorCore() {
    }

    /**
     * Reads SYSDATE from the database rather than the local clock, so the time sent to the client
     * comes from the same clock that the SYSDATE filters elsewhere in this class use.
     */
    public static Info loadInfo(SqlConnection connection) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        Info info;
        //
        st = connection.prepareStatement("SELECT SYSDATE FROM DUAL");
        rs = st.executeQuery();
        // A SELECT from DUAL yields exactly one row, so the result of next() is not checked.
        rs.next();
        info = new Info();
        info.version = AppInfo.VERSION;
        info.time = rs.getTimestamp(1);
        // The statement is closed before returning; Info keeps only the values already read from
        // it.
        connection.closeSafe(st);
        st = null;
        return info;
    }

    /**
     * Builds the Collector that the other public methods take, from the api_collector row whose xx
     * is the client's login. A client that is not a collector and a login with no row both end in
     * ExceptionWarning. The SELECT column order must stay aligned with the getString indexes 1 to
     * 22 below.
     */
    public static Collector loadCollector(SqlConnection connection, Client client) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        Collector collector;
        String sql;
        //
        if (!client.isCollector()) {
            throw new ExceptionWarning("Klient '" + client.login + "' nie je typu COLLECTOR");
        }
        sql = "SELECT nazov,sklad,fixny_sklad,povolit_str,povolit_zak,povolit_kp,"
                + "druhy_obp,druhy_obv,druhy_ext,druhy_skl,obpstav_view,obpstav_work,obpstav_done,"
                + "druh_a,druh_b,druh_c,druh_f,druh_g,druh_miesto,censkup,kluc,flt_tovary "
                + "FROM api_collector WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, client.login);
        rs = st.executeQuery();
        // Missing row: the statement is closed before the warning is thrown.
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Kolektor '" + client.login + "' už neexistuje");
        }
        collector = new Collector();
        collector.kod = client.login;
        collector.nazov = rs.getString(1);
        collector.sklad = rs.getString(2);
        // Flag columns count as true only for the exact string "A"; null or any other value gives
        // false.
        collector.fixny_sklad = "A".equals(rs.getString(3));
        collector.povolit_str = "A".equals(rs.getString(4));
        collector.povolit_zak = "A".equals(rs.getString(5));
        collector.povolit_kp = "A".equals(rs.getString(6));
        // The druhy values are comma lists of document kinds, later split by filterDruhy for the
        // head and store document queries.
        collector.druhyOBP = rs.getString(7);
        collector.druhyOBV = rs.getString(8);
        collector.druhyEXT = rs.getString(9);
        collector.druhySKL = rs.getString(10);
        // The obpstav codes drive the order state flow: View filters and restores order heads,
        // Work is set by templLock, Done is set at the end of importCollectorObp.
        collector.obpstavView = rs.getString(11);
        collector.obpstavWork = rs.getString(12);
        collector.obpstavDone = rs.getString(13);
        collector.druhA = rs.getString(14);
        collector.druhB = rs.getString(15);
        collector.druhC = rs.getString(16);
        collector.druhF = rs.getString(17);
        collector.druhG = rs.getString(18);
        collector.druhMiesto = rs.getString(19);
        // censkup selects the price group for item prices; flt_tovary becomes filter, raw SQL that
        // createFilterTovary appends to the item and barcode queries.
        collector.censkup = rs.getString(20);
        collector.kluc = rs.getString(21);
        collector.filter = rs.getString(22);
        connection.closeSafe(st);
        st = null;
        //
        if (Utils.isEmpty(collector.sklad)) {   //default store
            // An empty store falls back to "SKL", so queries that later bind or splice
            // collector.sklad get a non-empty value for any collector loaded here.
            collector.sklad = "SKL";
        }
        return collector;
    }

    /**
     * Streams active stores ordered by xx. Column a marks the collector's own store: 0 for any
     * other store, 1 for its own, and 2 when fixny_sklad is set. For example, sklad "S1" with a
     * fixed store yields a=2 on the S1 row and 0 elsewhere. The statement stays open for the
     * caller to read and close.
     */
    public static PreparedStatement executeStreamingStores(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),xx c,nazov n,"
                + "(CASE WHEN xx=? THEN ? ELSE 0 END) a\n"     //active:0-false,1-true,2-fixed
                + "FROM c_sklady\n"
                + "WHERE neaktivna IS NULL\n"
                + "ORDER BY xx";
        // count(*) over() at the front of this and the other streaming queries repeats the total
        // row count on every row, so the reader learns the list size from the first row.
        st = connection.prepareStatement(sql);
        st.setString(1, collector.sklad);
        st.setInt(2, collector.fixny_sklad ? 2 : 1);
        st.executeQuery();
        return st;
    }

    /**
     * Streams active centres only when povolit_str is set; otherwise the WHERE becomes 1=0, giving
     * an empty result with the same columns instead of an error.
     */
    public static PreparedStatement executeStreamingCentres(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),xx c,nazov n\n"
                + "FROM c_str\n"
                + "WHERE " + (collector.povolit_str ? "neaktivna IS NULL" : "1=0") + "\n"
                + "ORDER BY xx";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Same pattern as the centres list, gated by povolit_zak over c_zak.
     */
    public static PreparedStatement executeStreamingContracts(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),xx c,nazov n\n"
                + "FROM c_zak\n"
                + "WHERE " + (collector.povolit_zak ? "neaktivna IS NULL" : "1=0") + "\n"
                + "ORDER BY xx";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Same pattern as the centres list, gated by povolit_kp over c_kp.
     */
    public static PreparedStatement executeStreamingCalctags(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),xx c,nazov n\n"
                + "FROM c_kp\n"
                + "WHERE " + (collector.povolit_kp ? "neaktivna IS NULL" : "1=0") + "\n"
                + "ORDER BY xx";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streams every active item passing the collector's raw filter, with price, packing units,
     * location, RS flags, main barcode and shelf life columns. The price join is added only when
     * censkup is non-empty; otherwise column p is the literal null.
     */
    public static PreparedStatement executeStreamingItems(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        String columnCena;
        String joinCeny;
        String columnFlags;
        String columnBarcode;
        String filter;
        //
        columnCena = "null";
        joinCeny = "";
        if (!Utils.isEmpty(collector.censkup)) {
            columnCena = "C.cm_sdph";
            // Picks one tovceny row per item among types A and B of the collector's price group
            // valid today. The lowest cm_bdph after the Zl_t discount percent wins, then the
            // latest datum_od, and MAX(xx) settles any remaining tie. Example: 10 with no discount
            // against 12 with 20 percent compares 10 with 9.6, so the second row's cm_sdph is
            // returned. The group code is spliced into the SQL text.
            joinCeny
                    = "\nLEFT JOIN (SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST ORDER BY CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc, "
                    + "cm_bdph*(1-NVL(Zl_t,0)/100) ASC, "
                    + "datum_od DESC) cenaxx "
                    + "FROM tovceny "
                    + "WHERE censkup='" + collector.censkup + "' AND typceny IN('A','B') "
                    + "AND TRUNC(SYSDATE) BETWEEN datum_od AND datum_do "
                    + "GROUP BY kod) X ON T.xx=X.kod\n"
                    + "LEFT JOIN TOVCENY C ON C.xx=X.cenaxx";
        }
        //
        columnFlags = getColumnFlagsABCDE(connection, collector);
        //
        columnBarcode = "(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
        //
        filter = createFilterTovary(collector.filter);
        //
        sql = "SELECT count(*) over(),T.xx c,T.nazov n," + columnCena + " p,"
                + "T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,"
                + "T.lokacia l," + columnFlags + " f," + columnBarcode + " b\n"
                + ",T.zaruka wm,T.zardni wd,T.minexp_prijem exi\n"
                + "FROM tovary T" + joinCeny + "\n"
                + "WHERE " + filter;
        // Column b is the lowest barcode among the item's rows with hlavny set, so an item with no
        // main barcode gets null; column f comes from getColumnFlagsABCDE and may be the literal
        // NULL.
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Builds the SQL for column f from five concatenated parts, one letter each. Letters A to D
     * appear only when the config enables the letter, the collector's store lists it in f_rs and
     * the item's flg_rs contains it; E needs only the config. Example: config "ABE", store "A" and
     * item flg_rs "A" give "AE", while an item without A gives "E".
     */
    private static String getColumnFlagsABCDE(SqlConnection connection, Collector collector) throws Exception {
        String cfgFlags;
        String skladFlags;
        String columnFlags;
        //
        cfgFlags = loadCfgEosFlagsABCDE(connection);
        // RS switched off or no letters configured: the column is the plain literal and the store
        // lookup is skipped.
        if (cfgFlags == null) {
            return "NULL";
        }
        //
        skladFlags = loadSkladFlagsRS(connection, collector.sklad);
        //
        columnFlags = expressionTovFlagRS(cfgFlags, skladFlags, 'A') + "||" + expressionTovFlagRS(cfgFlags, skladFlags, 'B') + "||" + expressionTovFlagRS(cfgFlags, skladFlags, 'C') + "||" + expressionTovFlagRS(cfgFlags, skladFlags, 'D') + "||" + expressionFlagSsccRS(cfgFlags);
        // When no part can produce a letter, the five NULLs are collapsed into a single NULL,
        // which yields the same value with shorter SQL.
        if (columnFlags.equals("NULL||NULL||NULL||NULL||NULL")) {
            columnFlags = "NULL";
        }
        return columnFlags;
    }

    /**
     * Reads the CFG_SKLAD parameter string from tn_cfg through TngPrm and maps five boolean keys
     * to letters A to E; keys missing from the parameter default to false. Example: RS_ON,
     * RS_SARZA and RS_SSCC set give "AE", while RS_ON alone gives null, the same as RS switched
     * off.
     */
    private static String loadCfgEosFlagsABCDE(SqlConnection connection) throws Exception {
        //return 'ABCDE' with available cfg flags
        //return null if 'RS/SN' not active
        String prmCfgSklad;
        StringBuilder flags;
        //
        prmCfgSklad = TngPrm.loadValueFromTn_cfg(connection, "CFG_SKLAD");
        if (Utils.isEmpty(prmCfgSklad)) {
            return null;
        }
        if (!TngPrm.getBoolean(prmCfgSklad, "RS_ON", false)) {
            return null;
        }
        flags = new StringBuilder(5);
        if (TngPrm.getBoolean(prmCfgSklad, "RS_SARZA", false)) {
            flags.append('A');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_D_VYROBA", false)) {
            flags.append('B');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_D_SPOTREBA", false)) {
            flags.append('C');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_MIESTO", false)) {
            flags.append('D');
        }
        if (TngPrm.getBoolean(prmCfgSklad, "RS_SSCC", false)) {
            flags.append('E');
        }
        return flags.length() == 0 ? null : flags.toString();
    }

    /**
     * Returns the store's f_rs letter list, or null when the store has no c_sklady row; a null
     * list removes letters A to D from column f.
     */
    private static String loadSkladFlagsRS(SqlConnection connection, String sklad) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String flags;
        //
        sql = "SELECT f_rs FROM c_sklady WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, sklad);
        rs = st.executeQuery();
        flags = null;
        if (rs.next()) {
            flags = rs.getString(1);
        }
        connection.closeSafe(st);
        st = null;
        return flags;
    }

    /**
     * A letter from A to D is tested against the item's flg_rs only when both the config and the
     * store enable it; otherwise the part is the literal NULL.
     */
    private static String expressionTovFlagRS(String cfgFlags, String skladFlags, char flag) {
        if (cfgFlags == null || cfgFlags.indexOf(flag) < 0) {
            return "NULL";
        }
        if (skladFlags == null || skladFlags.indexOf(flag) < 0) {
            return "NULL";
        }
        return "(CASE WHEN INSTR(T.flg_rs,'" + flag + "')>0 THEN '" + flag + "' ELSE NULL END)";
    }

    /**
     * E does not depend on the store or the item: when configured, each row gets the constant 'E'.
     */
    private static String expressionFlagSsccRS(String cfgFlags) {
        return cfgFlags == null || cfgFlags.indexOf('E') < 0 ? "NULL" : "'E'";
    }

    /**
     * Streams the barcodes of active items passing the collector filter, with the item code, the
     * hlavny marker as m and the balenie packing marker as p. Items without barcodes do not appear
     * because of the inner join.
     */
    public static PreparedStatement executeStreamingBarcodes(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        //
        filter = createFilterTovary(collector.filter);
        //
        sql = "SELECT count(*) over(),B.kod c,B.barcode b,B.hlavny m,B.balenie p FROM tovary T JOIN tovbarcode B ON B.kod=T.xx WHERE " + filter;
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * The user filter is wrapped in parentheses so an OR inside it cannot escape the neaktivna
     * condition; it is raw SQL that may refer to the tovary alias T.
     */
    private static String createFilterTovary(String userFilter) {
        String filter = "T.neaktivna IS NULL";
        if (!Utils.isEmpty(userFilter)) {
            filter += " AND (" + userFilter + ")";
        }
        return filter;
    }

    /**
     * Streams one item's details, with price and VAT only when censkup is non-null and stock from
     * SKDISP only when sklad is non-null. The placeholders appear in text order: price group,
     * store, then item code, because both joins come before the WHERE. The counter p follows that
     * order, so with both joins present the code binds at index 3 and with neither at index 1.
     */
    public static PreparedStatement executeStreamingItemDetails(SqlConnection connection, Collector collector, String code) throws Exception {
        PreparedStatement st;
        String sql;
        boolean cena;
        String joinCena;
        boolean stav;
        String joinStav;
        int p;
        //
        cena = collector.censkup != null;
        joinCena = null;
        if (cena) {
            joinCena = "LEFT JOIN (SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST ORDER BY CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc, "
                    + "cm_bdph*(1-NVL(Zl_t,0)/100) ASC, "
                    + "datum_od DESC) cenaxx "
                    + "FROM tovceny "
                    + "WHERE censkup=? AND typceny IN('A','B') "
                    + "AND TRUNC(SYSDATE) BETWEEN datum_od AND datum_do "
                    + "GROUP BY kod) X ON T.xx=X.kod "
                    + "LEFT JOIN TOVCENY C ON C.xx=X.cenaxx\n";
        }
        // A Collector from loadCollector always has a non-empty sklad, so for those the stock join
        // is present.
        stav = collector.sklad != null;
        joinStav = null;
        if (stav) {
            joinStav = "LEFT JOIN SKDISP D ON D.kod=T.xx AND D.sklad=?\n";
        }
        sql = "SELECT count(*) over(),\n"
                + "T.nazov name,\n"
                + (cena ? "C.cm_sdph price,\n" : "")
                + (cena ? "C.sadzba_dph vat,\n" : "")
                + (stav ? "D.disp stock,\n" : "")
                + "T.mj unit,T.mjbal unitpack1,T.mjpal unitpack2,\n"
                + "T.balenie pack1,\n"
                + "T.paleta pack2,\n"
                + "T.Jhm weight,\n"
                + "T.Jobj volume,\n"
                + "T.lokacia location,\n"
                + "T.part_no partno,\n"
                + "T.zaruka wm,\n"
                + "T.zardni wd,\n"
                + "T.minexp_prijem exi\n"
                + "FROM tovary T\n"
                + (cena ? joinCena : "")
                + (stav ? joinStav : "")
                + "WHERE T.xx=?";
        // The order of the setString calls mirrors where each optional join placed its
        // placeholder.
        st = connection.prepareStatement(sql);
        p = 1;
        if (cena) {
            st.setString(p++, collector.censkup);
        }
        if (stav) {
            st.setString(p++, collector.sklad);
        }
        st.setString(p, code);
        st.executeQuery();
        return st;
    }

    /**
     * Streams open source documents of one type, dated after today minus backdays (backdays 7
     * keeps H.datum after TRUNC(SYSDATE)-7). OBP heads need rsstav equal to obpstavView if
     * configured, else any rsstav but '0', plus a row with mnzost above 0 in the collector's store
     * or none and not blocked 'H'. OBV heads need stav '1' and such a row. EXT heads need stav '1'
     * and the collector's store or none. Values are spliced in, so nothing is bound.
     */
    public static PreparedStatement executeStreamingTemplHeads(SqlConnection connection, Collector collector, String type, int backdays, int orderType) throws Exception {
        PreparedStatement st;
        String sql;
        String filterDruhy;
        String filterRsstav;
        String filter;
        //
        if (TYPE_OBP.equals(type)) {   //objednavky hlavicky
            //
            filterDruhy = filterDruhy("H.druhdok", collector.druhyOBP);
            //
            filterRsstav = Utils.isEmpty(collector.obpstavView)
                    ? "H.rsstav<>'0'"
                    : "H.rsstav='" + collector.obpstavView + "'";
            //
            filter = Utils.strExt(
                    "H.vyba IS NULL AND " + filterRsstav + " AND H.datum>TRUNC(SYSDATE)-" + backdays,
                    " AND ", filterDruhy);
            //
            filter += " AND EXISTS(select null FROM obpr where xh=H.xx AND mnzost>0 AND (" + Utils.filterEquals("sklad", collector.sklad) + " OR sklad IS NULL) AND (blok IS NULL OR blok<>'H'))";
            //
            sql = "SELECT count(*) over(),\n"
                    + "H.xx id,\n"
                    + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"
                    + "'" + collector.sklad + "' store,\n"
                    + "F.minexp exo,\n"
                    + EXPRESSION_FIRMA_NAME_OBPH + "||NVL2(H.popis,chr(10)||H.popis,'') notice\n"
                    + "FROM obph H\n"
                    + "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"
                    + "WHERE " + filter + "\n"
                    + "ORDER BY " + getOrderTemplHeadsObp(orderType);
        } else if (TYPE_OBV.equals(type)) {   //vydajky hlavicky
            //
            filterDruhy = filterDruhy("H.druhdok", collector.druhyOBV);
            //
            filter = Utils.strExt(
                    "H.vyba IS NULL AND H.stav='1' AND H.datum>TRUNC(SYSDATE)-" + backdays,
                    " AND ", filterDruhy);
            //
            filter += " AND EXISTS(select null FROM obvr where xh=H.xx AND mnzost>0 AND (" + Utils.filterEquals("sklad", collector.sklad) + " OR sklad IS NULL))";
            //
            sql = "SELECT count(*) over(),\n"
                    + "H.xx id,\n"
                    + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"
                    + "'" + collector.sklad + "' store,\n"
                    + EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.popis,chr(10)||H.popis,'') notice\n"
                    + "FROM obvh H\n"
                    + "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"
                    + "WHERE " + filter + "\n"
                    + "ORDER BY " + getOrderTemplHeadsObv(orderType);
        } else if (TYPE_EXT.equals(type)) {   //externe doklady hlavicky
            //
            filterDruhy = filterDruhy("H.druhdok", collector.druhyEXT);
            //
            filter = Utils.strExt(
                    "H.stav='1' AND H.datum>TRUNC(SYSDATE)-" + backdays,
                    " AND ", filterDruhy);
            //
            filter += " AND (" + Utils.filterEquals("H.sklad", collector.sklad) + " OR H.sklad IS NULL)";
            //
            sql = "SELECT count(*) over(),\n"
                    + "H.xx id,\n"
                    + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cislo doc,\n"
                    + "NVL(H.sklad,'" + collector.sklad + "') store,\n"
                    + "F.minexp exo,\n"
                    + EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.poznamka,chr(10)||H.poznamka,'') notice\n"
                    + "FROM extdokh H\n"
                    + "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"
                    + "WHERE " + filter + "\n"
                    + "ORDER BY " + getOrderTemplHeadsExt(orderType);
        } else {
            // Only the three type codes are supported; for any other type no SQL is prepared.
            throw new Exception("Nepodporovaný typ dokladu '" + type + "'");
        }
        //
        st = connection.prepareStatement(sql);
        // The statement is executed here and returned open; the caller reads the result and closes
        // it.
        st.executeQuery();
        return st;
    }

    /**
     * Turns a comma list such as "PR, PZ" into trimmed items and hands them to Utils.filterIn for
     * the given column.
     */
    private static String filterDruhy(String column, String druhy) {
        String[] items = Utils.strTokenizeAndTrim(druhy, ',');
        return Utils.filterIn(column, items);
    }

    /**
     * Maps the client's rsfilter to header rsstav values: 0 gives '4', 1 gives '2', and any other
     * number gives both.
     */
    private static String filterSklRsstav(int rsfilter) {
        if (rsfilter == 0) {   //new only
            return "H.rsstav='4'";
        } else if (rsfilter == 1) {   //rozpracovane only
            return "H.rsstav='2'";
        } else {                      //new and rozpracovane
            return "H.rsstav in('4','2')";
        }
    }

    /**
     * ORDER BY text for OBP heads; an unknown orderType throws before any SQL runs.
     */
    private static String getOrderTemplHeadsObp(int orderType) throws Exception {
        if (orderType == ORDER_TEMPL_HEADS_DATUM) {
            return "H.datum,H.druhdok,H.cdok";
        } else if (orderType == ORDER_TEMPL_HEADS_DOKLAD) {
            return "H.druhdok,H.cdok,H.datum";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * Same orderings as OBP, since OBV heads also carry cdok.
     */
    private static String getOrderTemplHeadsObv(int orderType) throws Exception {
        if (orderType == ORDER_TEMPL_HEADS_DATUM) {
            return "H.datum,H.druhdok,H.cdok";
        } else if (orderType == ORDER_TEMPL_HEADS_DOKLAD) {
            return "H.druhdok,H.cdok,H.datum";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * EXT heads have cislo instead of cdok, and the by-document order starts with cislo before
     * date and kind, unlike the other two types.
     */
    private static String getOrderTemplHeadsExt(int orderType) throws Exception {
        if (orderType == ORDER_TEMPL_HEADS_DATUM) {
            return "H.datum,H.druhdok,H.cislo";
        } else if (orderType == ORDER_TEMPL_HEADS_DOKLAD) {
            return "H.cislo,H.datum,H.druhdok";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * Streams the open rows of one source document. OBP rows depend on whether the order's kind
     * uses reservations. OBP and OBV rows are limited to the collector's store or no store only
     * when fixny_sklad is set, and EXT rows come unfiltered. Weight is the ceiling of quantity
     * times T.jhm times 10; for example, quantity 6 with jhm 0.25 gives 15.
     */
    public static PreparedStatement executeStreamingTemplRows(SqlConnection connection, Collector collector, String type, String id) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        boolean reservation;
        //
        if (TYPE_OBP.equals(type)) {   //objednavka riadky
            //
            reservation = loadObpUseReservation(connection, id);
            //
            filter = "R.xh=? AND (R.blok IS NULL OR R.blok<>'H')";
            // The extra store condition adds the second placeholder, which is bound below only
            // under the same flag.
            if (collector.fixny_sklad) {
                filter += " AND (R.sklad=? OR R.sklad IS NULL)";
            }
            //
            if (reservation) {   //nacitanie riadku s rezervaciou
                //
                sql = "SELECT count(*) over(),"
                        + "R.xx idrow,"
                        + "R.xn r,"
                        + "R.sklad store,"
                        + "R.kod code,"
                        + "NVL(R.mnrez,0) quantity,ceil(R.mnrez*T.jhm*10) weight,"
                        + "R.popis notice\n"
                        + "FROM obpr R\n"
                        + "LEFT JOIN TOVARY T ON T.xx=R.kod\n"
                        + "WHERE R.mnzost>0 AND NVL(R.mnrez,0)>0 AND " + filter;
                //
            } else {          //nacitanie riadku bez rezervacie
                //
                sql = "SELECT count(*) over(),"
                        + "R.xx idrow,"
                        + "R.xn r,"
                        + "R.sklad store,"
                        + "R.kod code,"
                        + "R.mnzost-NVL(S.mn,0) quantity,ceil((R.mnzost-NVL(S.mn,0))*T.jhm*10) weight,"
                        + "R.popis notice\n"
                        + "FROM obpr R\n"
                        + "LEFT JOIN TOVARY T ON T.xx=R.kod\n"
                        + "LEFT JOIN (SELECT xh,SUM(mn) mn FROM obps WHERE f_dl IS NULL GROUP BY xh) S ON S.xh=R.xx\n"
                        + "WHERE ABS(R.mnzost)>ABS(NVL(S.mn,0)) AND " + filter;
                //
            }
            // Without reservations the quantity is mnzost less the obps records not marked f_dl
            // whose xh points at the order row: mnzost 10 with 4 recorded gives 6. Rows where the
            // recorded amount reaches mnzost are dropped. With reservations the quantity is mnrez,
            // and only rows with mnrez above 0 are listed.
            st = connection.prepareStatement(sql);
            st.setString(1, id);
            if (collector.fixny_sklad) {
                st.setString(2, collector.sklad);
            }
        } else if (TYPE_OBV.equals(type)) {   //vydajka riadky
            //
            filter = "R.xh=?";
            // OBV rows report the full mnzost plus centre, contract and cost tag; only rows with
            // mnzost above 0 are listed.
            if (collector.fixny_sklad) {
                filter += " AND (R.sklad=? OR R.sklad IS NULL)";
            }
            //
            sql = "SELECT count(*) over(),"
                    + "R.xx idrow,"
                    + "R.xn r,"
                    + "R.sklad store,"
                    + "R.kod code,"
                    + "R.mnzost quantity,ceil(R.mnzost*T.jhm*10) weight,"
                    + "R.str centre,"
                    + "R.zak contract,"
                    + "R.kp calctag,"
                    + "R.popis notice\n"
                    + "FROM obvr R\n"
                    + "LEFT JOIN TOVARY T ON T.xx=R.kod\n"
                    + "WHERE R.mnzost>0 AND " + filter;
            st = connection.prepareStatement(sql);
            st.setString(1, id);
            if (collector.fixny_sklad) {
                st.setString(2, collector.sklad);
            }
        } else if (TYPE_EXT.equals(type)) {   //externy doklad riadky
            //
            sql = "SELECT count(*) over(),"
                    + "R.xx idrow,"
                    + "R.xn r,"
                    + "null store,"
                    + "R.kod code,"
                    + "R.mn quantity,"
                    + "R.str centre,"
                    + "R.zak contract,"
                    + "R.kp calctag,"
                    + "ceil(R.mn*T.jhm*10) weight,"
                    + "R.poznamka notice\n"
                    + "FROM extdokr R\n"
                    + "LEFT JOIN TOVARY T ON T.xx=R.kod\n"
                    + "WHERE R.xh=?";
            // EXT rows have no store column, so store is the literal null and the full mn is
            // reported.
            st = connection.prepareStatement(sql);
            st.setString(1, id);
        } else {
            // An unknown type throws before any statement is prepared.
            throw new Exception("Nepodporovaný typ dokladu '" + type + "'");
        }
        // Executed here for all three branches; the caller reads the result and closes the
        // statement.
        st.executeQuery();
        return st;
    }

    /**
     * Only OBP orders change state while a collector works on them; other types are accepted and
     * ignored.
     */
    public static void templLock(SqlConnection connection, Collector collector, String type, String id) throws Exception {
        if (TYPE_OBP.equals(type)) {
            templLockObpAndCommit(connection, collector, id);
        }
    }

    /**
     * Counterpart of templLock, again only for OBP.
     */
    public static void templUnlock(SqlConnection connection, Collector collector, String type, String id) throws Exception {
        if (TYPE_OBP.equals(type)) {
            templUnlockObpAndCommit(connection, collector, id);
        }
    }

    /**
     * Moves the order to obpstavWork when one is configured. Because the OBP head list filters on
     * rsstav = obpstavView when that is set, an order switched to a different work state drops out
     * of that list until it is unlocked.
     */
    private static void templLockObpAndCommit(SqlConnection connection, Collector collector, String id) throws Exception {
        if (!Utils.isEmpty(collector.obpstavWork)) {
            EosCore.changeStavObpAndCommit(connection, id, collector.obpstavWork);
        }
    }

    /**
     * Puts the order back to obpstavView when configured; without a view state nothing changes,
     * even if locking had changed the state.
     */
    private static void templUnlockObpAndCommit(SqlConnection connection, Collector collector, String id) throws Exception {
        if (!Utils.isEmpty(collector.obpstavView)) {
            EosCore.changeStavObpAndCommit(connection, id, collector.obpstavView);
        }
    }

    /**
     * Passes the state codes "4" and "2" for the store document to EosCore.changeStavSklAndCommit,
     * which also commits.
     */
    public static void sklDocStoraging(SqlConnection connection, Collector collector, String id) throws Exception {
        EosCore.changeStavSklAndCommit(connection, id, "4", "2");
    }

    /**
     * Closes a store document after checking that each active row (info_flag null or 'N') has at
     * least one skladz record. Example: three rows with one lacking records give count 1 and an
     * exception before any state change. With all rows covered, the state codes "2" and "3" are
     * passed to EosCore.
     */
    public static void sklDocDone(SqlConnection connection, Collector collector, String id) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        int count;
        //
        sql = "SELECT count(*) FROM skladr WHERE xh=? AND (info_flag IS NULL OR info_flag='N') AND NOT EXISTS(select null from skladz WHERE xh=skladr.xx)";
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        rs = st.executeQuery();
        rs.next();
        count = rs.getInt(1);
        connection.closeSafe(st);
        st = null;
        if (count > 0) {
            throw new Exception("Doklad sa nemôže uzatvoriť, niektoré riadky nemajú záznam o množstve, počet: " + count);
        }
        EosCore.changeStavSklAndCommit(connection, id, "2", "3");
    }

    /**
     * Links a barcode to an item once: an existing item and barcode pair returns at once. The
     * first barcode stored for an item gets hlavny 'A' because the nvl2 subquery finds no main row
     * yet; later ones get null. Parameter 6 repeats the item code for that subquery, and the
     * insert is committed here.
     */
    public static void barcodeAssign(SqlConnection connection, String barcode, String item, String packing) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        boolean exists;
        //check existence
        sql = "SELECT null FROM tovbarcode WHERE kod=? AND barcode=?";
        st = connection.prepareStatement(sql);
        st.setString(1, item);
        st.setString(2, barcode);
        rs = st.executeQuery();
        exists = rs.next();
        connection.closeSafe(st);
        st = null;
        //insert
        if (exists) { //barcode already set
            return;
        }
        sql = "INSERT INTO tovbarcode(xx,xc,xio,xid,kod,barcode,balenie,hlavny) "
                + "VALUES(?,1,?,SYSDATE,?,?,?,"
                + "nvl2((select max(hlavny) from tovbarcode where kod=? and hlavny is not null),null,'A'))"; //1-st per item is main
        st = connection.prepareStatement(sql);
        st.setString(1, connection.getNewXx());
        st.setString(2, connection.getClient());
        st.setString(3, item);
        st.setString(4, barcode);
        st.setString(5, packing);
        st.setString(6, item); //(select max(hlavny)...)
        st.executeUpdate();
        connection.commit();
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Sets the item's location and its audit columns in one update, then commits. The commit
     * happens before the row count is checked, so a missing item ends in ExceptionWarning with
     * nothing written.
     */
    public static void locationAssign(SqlConnection connection, String item, String location) throws Exception {
        String sql;
        PreparedStatement st;
        int updated;
        sql = "UPDATE tovary SET xuo=?,xud=SYSDATE,xc=xc+1,lokacia=? where xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, connection.getClient());
        st.setString(2, location);
        st.setString(3, item);
        updated = st.executeUpdate();
        connection.commit();
        connection.closeSafe(st);
        st = null;
        if (updated == 0) {
            throw new ExceptionWarning("Tovar " + item + " bol medzičasom zmazaný");
        }
    }

    /**
     * Parses the uploaded XML, which must hold exactly one doc element under the root, and
     * dispatches on its type value. No type creates a new external document, and OBP writes
     * scanned records onto an existing order. OBV and EXT first copy firm and branch from the
     * source head, then also create a new external document. Types other than these throw.
     */
    public static String importCollectorDoc(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
        XmlNode nodeRoot;
        XmlNode nodeDoc;
        String type;
        String id;
        //
        nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "doc");
        type = nodeDoc.getValue("type");
        id = nodeDoc.getValue("id");
        //
        if (type == null) {                               //new external doc
            // The id may be absent here; importCollectorExt removes it for any type other than
            // EXT.
            return importCollectorExt(connection, nodeDoc, collector, type, id);
        } else if (TYPE_OBP.equals(type)) {             //new goods receipt from confirmed order
            XmlNodeUtils.checkRequiredValues(nodeDoc, "id");
            return importCollectorObp(connection, nodeDoc, collector, id);
        } else if (TYPE_OBV.equals(type)) {             //new goods issue from issues order
            XmlNodeUtils.checkRequiredValues(nodeDoc, "id");
            // The source head's firm overrides whatever firm the client sent, before the node is
            // stored.
            setNodeHeadFromObv(connection, nodeDoc, id);
            return importCollectorExt(connection, nodeDoc, collector, type, id);
        } else if (TYPE_EXT.equals(type)) {             //external doc replication
            XmlNodeUtils.checkRequiredValues(nodeDoc, "id");
            setNodeHeadFromExt(connection, nodeDoc, id);
            return importCollectorExt(connection, nodeDoc, collector, type, id);
        } else {
            throw new Exception("Nepodporovaný typ dokladu '" + type + "'");
        }
    }

    /**
     * Copies firma and pobocka from the OBVH head into the doc node. A missing head, or a head
     * with empty firma, leaves the node untouched; a set firma with a null pobocka writes that
     * null too.
     */
    private static void setNodeHeadFromObv(SqlConnection connection, XmlNode nodeDoc, String xx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String firma;
        String pobocka;
        //
        sql = "SELECT firma,pobocka FROM OBVH WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, xx);
        rs = st.executeQuery();
        if (rs.next()) {
            firma = rs.getString(1);
            pobocka = rs.getString(2);
            if (!Utils.isEmpty(firma)) {
                nodeDoc.setValue("firma", firma);
                nodeDoc.setValue("pobocka", pobocka);
            }
        }
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Same as setNodeHeadFromObv, but reads the EXTDOKH head.
     */
    private static void setNodeHeadFromExt(SqlConnection connection, XmlNode nodeDoc, String xx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String firma;
        String pobocka;
        //
        sql = "SELECT firma,pobocka FROM EXTDOKH WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, xx);
        rs = st.executeQuery();
        if (rs.next()) {
            firma = rs.getString(1);
            pobocka = rs.getString(2);
            if (!Utils.isEmpty(firma)) {
                nodeDoc.setValue("firma", firma);
                nodeDoc.setValue("pobocka", pobocka);
            }
        }
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Stores scanned records for an existing order. With a notice, the popis update doubles as the
     * existence check; without one, existsXx is used. Rows are validated before any insert, and
     * nothing is committed until the end, so the notice update and the inserts share one
     * transaction. If obpstavDone is set, EosCore changes the state and commits; otherwise a plain
     * commit runs. Returns the order id.
     */
    private static String importCollectorObp(SqlConnection connection, XmlNode nodeDoc, Collector collector, String id) throws Exception {
        String xx;
        XmlNode nodeRows;
        boolean exists;
        String popis;
        //
        xx = id;
        popis = nodeDoc.getValue("notice");
        if (Utils.isEmpty(popis)) {
            exists = existsXx(connection, "obph", xx);
        } else {
            exists = updateObphPopis(connection, xx, popis);
        }
        if (!exists) {
            throw new Exception("Prijatá objednávka neexistuje");
        }
        //
        nodeRows = XmlNodeUtils.getChildAloneOrException(nodeDoc, "rows");
        validateCollectorObpsRows(nodeRows);
        insertCollectorObpsRows(connection, xx, nodeRows);
        //
        if (!Utils.isEmpty(collector.obpstavDone)) {
            EosCore.changeStavObpAndCommit(connection, xx, collector.obpstavDone);
        } else {
            connection.commit();
        }
        return xx;
    }

    /**
     * Prepends the notice as a new line to popis. CRLF is normalised to LF, line breaks at both
     * ends are trimmed, LF is turned back into CRLF, and the result is cut to 250 characters.
     * Example: notice "n" and popis "a", CRLF, "b" give "n", CRLF, "a", CRLF, "b". A null popis
     * gives just "n", since null concatenated with || acts as empty here. Returns whether a row
     * was updated.
     */
    private static boolean updateObphPopis(SqlConnection connection, String xx, String popis) throws Exception {
        String sql;
        PreparedStatement st;
        int updated;
        sql = "UPDATE obph SET xc=xc+1,"
                + "popis=SUBSTR(REPLACE(TRIM(CHR(10) from(?||CHR(10)||REPLACE(popis,CHR(13)||CHR(10),CHR(10)))),CHR(10),CHR(13)||CHR(10)),1,250) "
                + "WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, popis);
        st.setString(2, xx);
        updated = st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        return updated > 0;
    }

    /**
     * An empty rows element is allowed here; each row present must carry id, idtempl, item and
     * quantity.
     */
    private static void validateCollectorObpsRows(XmlNode nodeRows) throws Exception {
        if (nodeRows.noneChildren()) {
            return;
        }
        for (XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "id", "idtempl", "item", "quantity");
        }
    }

    /**
     * Inserts each row as an obps record keyed by the client's row id, so resending the same
     * payload skips rows already stored. xn is read once, before the first new row, and then
     * counted up: an existing maximum of 5 and two new rows give 6 and 7. idtempl becomes xh, the
     * order row the record belongs to, while obphxx holds the order head.
     */
    private static void insertCollectorObpsRows(SqlConnection connection, String xh, XmlNode nodeRows) throws Exception {
        String xx;
        int xn;
        if (nodeRows.noneChildren()) {
            return;
        }
        xn = 0;
        for (XmlNode nodeRow : nodeRows.getChildren()) {
            xx = nodeRow.getValue("id");
            // Rows already present keep their stored values and do not consume an xn.
            if (existsXx(connection, "obps", xx)) {
                continue;   //importuje sa iba raz
            }
            if (xn == 0) {
                xn = loadMaxXn(connection, "obps", xh);
            }
            xn++;
            // The id is removed from the values because insertStd receives it separately as the
            // key.
            nodeRow.removeValue("id");
            nodeRow.renameValue("idtempl", "xh");
            nodeRow.renameValue("item", "kod");
            nodeRow.renameValue("quantity", "mn");
            nodeRow.renameValue("notice", "popis");
            nodeRow.setValue("obphxx", xh);
            //
            nodeRow.renameValue("place", "miesto");
            nodeRow.renameValue("batch", "sarza");
            nodeRow.renameValue("made", "d_vyroba");
            nodeRow.renameValue("expire", "d_spotreba");
            //
            nodeRow.setValue("xn", Integer.toString(xn));
            //
            XmlNodeUtils.insertStd(connection, "obps", xx, nodeRow);
        }
    }

    /**
     * The table name is spliced into the SQL text, so callers in this class pass only fixed table
     * names.
     */
    private static boolean existsXx(SqlConnection connection, String table, String xx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        boolean exists;
        //
        sql = "SELECT 1 FROM " + table + " WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, xx);
        rs = st.executeQuery();
        exists = rs.next();
        connection.closeSafe(st);
        st = null;
        return exists;
    }

    /**
     * A group with no rows gives SQL NULL, which getInt returns as 0, so numbering then starts at
     * 1.
     */
    private static int loadMaxXn(SqlConnection connection, String table, String xh) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        int xn;
        //
        sql = "SELECT MAX(xn) FROM " + table + " WHERE xh=?";
        st = connection.prepareStatement(sql);
        st.setString(1, xh);
        rs = st.executeQuery();
        rs.next();
        xn = rs.getInt(1);
        connection.closeSafe(st);
        return xn;
    }

    /**
     * Creates an extdokh head with its extdokr rows from the doc node. date, docnum and category
     * are required, and rows must be present and non-empty. Rows are renamed first, then head
     * values are mapped to column names. The type is dropped, and id survives as extxx only for
     * EXT replication. stav is "1", pda holds the collector code cut to 20 characters, and druhdok
     * comes from the category. One commit covers head and rows, and the new xx is returned.
     */
    private static String importCollectorExt(SqlConnection connection, XmlNode nodeDoc, Collector collector, String type, String id) throws Exception {
        String xx;
        XmlNode nodeRows;
        String categ;
        //
        XmlNodeUtils.checkRequiredValues(nodeDoc, "date", "docnum", "category");
        nodeRows = XmlNodeUtils.getChildOneOrException(nodeDoc, "rows");
        validateCollectorExtRows(nodeRows);
        //
        categ = nodeDoc.getValue("category");
        nodeDoc.removeValue("type");
        if (TYPE_EXT.equals(type)) {
            nodeDoc.renameValue("id", "extxx");
        } else {
            nodeDoc.removeValue("id");
        }
        nodeDoc.renameValue("date", "datum");
        nodeDoc.renameValue("docnum", "cislo");
        nodeDoc.renameValue("extdoc", "extcis");
        nodeDoc.renameValue("category", "typ");
        nodeDoc.renameValue("store", "sklad");
        nodeDoc.renameValue("notice", "poznamka");
        nodeDoc.setValue("stav", "1");
        nodeDoc.setValue("pda", Utils.strLeft(collector.kod, 20));
        // An unknown category gives a null druhdok.
        nodeDoc.setValue("druhdok", getCollectorDruhdok(collector, categ));
        //
        xx = connection.getNewXx();
        XmlNodeUtils.insertStd(connection, "extdokh", xx, nodeDoc);
        XmlNodeUtils.insertStdRows(connection, "extdokr", xx, nodeRows);
        connection.commit();
        //
        return xx;
    }

    /**
     * Categories A, B, C, F and G map to the collector's druh columns; any other value, including
     * null, gives null.
     */
    private static String getCollectorDruhdok(Collector collector, String categ) {
        if ("A".equals(categ)) {
            return collector.druhA;
        } else if ("B".equals(categ)) {
            return collector.druhB;
        } else if ("C".equals(categ)) {
            return collector.druhC;
        } else if ("F".equals(categ)) {
            return collector.druhF;
        } else if ("G".equals(categ)) {
            return collector.druhG;
        } else {
            return null;
        }
    }

    /**
     * Throws when rows is missing or empty, checks item and quantity on each row, and renames the
     * values to extdokr column names in place. The client row id is dropped and idtempl becomes
     * obvxx.
     */
    private static void validateCollectorExtRows(XmlNode nodeRows) throws Exception {
        if (nodeRows == null || nodeRows.noneChildren()) {
            throw new Exception("XML data hasn't branch ROWS or branch ROWS is empty");
        }
        for (XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "item", "quantity");
            nodeRow.removeValue("id");
            nodeRow.renameValue("idtempl", "obvxx");
            nodeRow.renameValue("item", "kod");
            nodeRow.renameValue("quantity", "mn");
            //
            nodeRow.renameValue("place", "miesto");
            nodeRow.renameValue("centre", "str");
            nodeRow.renameValue("contract", "zak");
            nodeRow.renameValue("calctag", "kp");
            //
            nodeRow.renameValue("batch", "sarza");
            nodeRow.renameValue("made", "d_vyroba");
            nodeRow.renameValue("expire", "d_spotreba");
            nodeRow.renameValue("notice", "poznamka");
        }
    }

    /**
     * Streams tracker heads with status '0', joined to their store document. With a store document
     * id, only its trackers are listed; without one, trackers dated within the last 365 days are
     * listed. The single placeholder exists only in the first case, so binding follows the same
     * flag.
     */
    public static PreparedStatement executeStreamingTrackerHeads(SqlConnection connection, String storeDocId) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        boolean hasSklid;
        //
        hasSklid = !Utils.isEmpty(storeDocId);
        filter = "T.status='0'";
        if (hasSklid) {
            filter += " AND T.xh=?";
        } else {
            filter += " AND T.datum>TRUNC(SYSDATE)-365";
        }
        sql = "SELECT count(*) over(),\n"
                + "T.xx id,\n"
                + "T.xh store_doc_id,\n"
                + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok store_doc_info,\n"
                + EXPRESSION_FIRMA_NAME_ANY + " company,\n"
                + "T.poznamka notice\n"
                + "FROM sktrackh T\n"
                + "JOIN skladh H ON H.xx=T.xh\n"
                + "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY H.datum,H.druhdok,H.cdok";
        st = connection.prepareStatement(sql);
        if (hasSklid) {
            st.setString(1, storeDocId);
        }
        st.executeQuery();
        return st;
    }

    /**
     * Streams the rows of one tracker document that have no error value, in xn order; name falls
     * back to nazovplu when nazov is null.
     */
    public static PreparedStatement executeStreamingTrackerRows(SqlConnection connection, String trackerDocId) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),\n"
                + "R.xx id,\n"
                + "R.sscc sscc,\n"
                + "R.uicode ui,\n"
                + "R.gtin gtin,\n"
                + "R.mn quantity,\n"
                + "R.kod code,\n"
                + "NVL(T.nazov,T.nazovplu) name,\n"
                + "T.mj unit\n"
                + "FROM sktrackr R\n"
                + "LEFT JOIN tovary T ON T.xx=R.kod\n"
                + "WHERE xh=? AND error IS NULL\n"
                + "ORDER BY R.xn";
        st = connection.prepareStatement(sql);
        st.setString(1, trackerDocId);
        st.executeQuery();
        return st;
    }

    /**
     * Adds a row keyed by a UI code to an open tracker document from a scanned GTIN. The GTIN must
     * map to exactly one tovbarcode row, and count(*) over() on the first row detects duplicates.
     * The quantity follows the barcode's balenie marker: null gives 1, "A" gives the item's
     * balenie and "B" its paleta. A missing or non-positive pack size, or any other marker,
     * throws. Example: marker "A" with balenie 12 stores 12.
     */
    public static String createTrackerRowUi(SqlConnection connection, String trackerDocId, String ui, String gtin, String barcode) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        String sql;
        int count;
        BigDecimal quantity;
        String barcodePck;
        String kod;
        String nazov;
        BigDecimal balenie;
        BigDecimal paleta;
        String item;
        //
        sql = "SELECT count(*) over(),B.balenie,T.xx,T.nazov,T.balenie,T.paleta FROM tovbarcode B JOIN tovary T ON T.xx=B.kod WHERE B.barcode=?";
        st = connection.prepareStatement(sql);
        st.setString(1, gtin);
        rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Nenájdený tovar pre GTIN " + gtin);
        }
        count = rs.getInt(1);
        if (count > 1) {
            connection.closeSafe(st);
            throw new ExceptionWarning("GTIN " + gtin + " obsahuje viac tovarov, počet " + count);
        }
        quantity = BigDecimal.ONE;
        barcodePck = rs.getString(2);
        kod = rs.getString(3);
        nazov = rs.getString(4);
        balenie = rs.getBigDecimal(5);
        paleta = rs.getBigDecimal(6);
        item = Utils.strExt(kod, " - ", nazov);
        // Each error exit closes the statement first, since it is still open while the result row
        // is read.
        if (barcodePck != null) {
            if ("A".equals(barcodePck)) {
                if (balenie == null || balenie.signum() < 1) {
                    connection.closeSafe(st);
                    throw new ExceptionWarning("Tovar " + item + " nemá zadané malé balenie");
                }
                quantity = balenie;
            } else if ("B".equals(barcodePck)) {
                if (paleta == null || paleta.signum() < 1) {
                    connection.closeSafe(st);
                    throw new ExceptionWarning("Tovar " + item + " nemá zadané veľké balenie");
                }
                quantity = paleta;
            } else {
                connection.closeSafe(st);
                throw new ExceptionWarning("GTIN " + gtin + " má neznámy typ balenia " + barcodePck);
            }
        }
        connection.closeSafe(st);
        //
        checkTrackerDocExistenceAndStatus(connection, trackerDocId);
        // The document and duplicate checks run after the GTIN lookup, so an unknown GTIN is
        // reported even for a closed document.
        checkTrackerRowExistenceUi(connection, trackerDocId, ui);
        //
        String xx = connection.getNewXx();
        //
        sql = "INSERT INTO sktrackr(xx,xc,xh,xn,xio,xid,kod,gtin,uitype,uicode,mn,poznamka) "
                + "VALUES(?,1,?,NVL((select max(xn) from sktrackr where xh=?),0)+1,?,SYSDATE,?,?,?,?,?,?)";
        // xn is the document's highest xn plus 1, computed inside the insert, so the document id
        // is bound twice: once as xh and once for that subquery. Both tracker inserts in this
        // class write uitype "2".
        st = connection.prepareStatement(sql);
        st.setString(1, xx);
        st.setString(2, trackerDocId);
        st.setString(3, trackerDocId);
        st.setString(4, connection.getClient());
        st.setString(5, kod);
        st.setString(6, gtin);
        st.setString(7, "2");
        st.setString(8, ui);
        st.setBigDecimal(9, quantity);
        st.setString(10, barcodeToNotice(barcode));
        st.executeUpdate();
        connection.commit();
        connection.closeSafe(st);
        return xx;
    }

    /**
     * Adds a pallet row identified by SSCC, with quantity 1 and no item code. It runs the same
     * open-status check and a duplicate check on the SSCC, then commits and returns the new xx.
     */
    public static String createTrackerRowSscc(SqlConnection connection, String trackerDocId, String sscc, String barcode) throws Exception {
        PreparedStatement st;
        //
        checkTrackerDocExistenceAndStatus(connection, trackerDocId);
        checkTrackerRowExistenceSscc(connection, trackerDocId, sscc);
        //
        String xx = connection.getNewXx();
        String sql = "INSERT INTO sktrackr(xx,xc,xh,xn,xio,xid,uitype,sscc,mn,poznamka) "
                + "VALUES(?,1,?,NVL((select max(xn) from sktrackr where xh=?),0)+1,?,SYSDATE,?,?,?,?)";
        st = connection.prepareStatement(sql);
        st.setString(1, xx);
        st.setString(2, trackerDocId);
        st.setString(3, trackerDocId);
        st.setString(4, connection.getClient());
        st.setString(5, "2");
        st.setString(6, sscc);
        st.setBigDecimal(7, BigDecimal.ONE);
        st.setString(8, barcodeToNotice(barcode));
        st.executeUpdate();
        connection.commit();
        connection.closeSafe(st);
        st = null;
        return xx;
    }

    /**
     * An empty barcode gives null. Otherwise each character 29 becomes '#' and Utils.strTruncate
     * cuts the text to 250 characters before it is stored as poznamka.
     */
    private static String barcodeToNotice(String barcode) throws Exception {
        String h;
        //
        if (Utils.isEmpty(barcode)) {
            return null;
        }
        h = barcode;
        h = h.replace(FNC_CODE, '#');
        h = Utils.strTruncate(h, 250);
        return h;
    }

    /**
     * Throws ExceptionWarning when the tracker head is gone or its status is no longer '0'; each
     * exit closes the statement.
     */
    private static void checkTrackerDocExistenceAndStatus(SqlConnection connection, String trackerDocId) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String status;
        //
        sql = "SELECT status FROM sktrackh WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, trackerDocId);
        rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Doklad už neexistuje");
        }
        status = rs.getString(1);
        if (!"0".equals(status)) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Doklad už nie je v stave rozpracovaný");
        }
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Any existing row with this UI code in the same document rejects the scan.
     */
    private static void checkTrackerRowExistenceUi(SqlConnection connection, String trackerDocId, String ui) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        sql = "SELECT NULL FROM sktrackr WHERE xh=? AND uicode=?";
        st = connection.prepareStatement(sql);
        st.setString(1, trackerDocId);
        st.setString(2, ui);
        rs = st.executeQuery();
        if (rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("V doklade už je UI kód " + ui);
        }
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Same as the UI check, on the sscc column.
     */
    private static void checkTrackerRowExistenceSscc(SqlConnection connection, String trackerDocId, String sscc) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        sql = "SELECT NULL FROM sktrackr WHERE xh=? AND sscc=?";
        st = connection.prepareStatement(sql);
        st.setString(1, trackerDocId);
        st.setString(2, sscc);
        rs = st.executeQuery();
        if (rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("V doklade už je kód palety " + sscc);
        }
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Deletes one tracker row and commits. An unknown id deletes nothing and raises nothing, and
     * the document status is not checked here.
     */
    public static void deleteTrackerRow(SqlConnection connection, String trackerRowId) throws Exception {
        PreparedStatement st;
        //
        st = connection.prepareStatement("DELETE sktrackr WHERE xx=?");
        st.setString(1, trackerRowId);
        st.executeUpdate();
        connection.commit();
        connection.closeSafe(st);
        st = null;
    }

    public static String loadSklInfo(SqlConnection connection, Collector collector, String id) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        String doc;
        String kategoria;
        String rsstav;
        //
        st = connection.prepareStatement("SELECT to_char(datum,'DD.MM.YYYY')||' '||druhdok||'/'||cdok doc,kategoria,rsstav FROM skladh WHERE xx=?");
        st.setString(1, id);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new Exception("Skladový doklad '" + id + "' neexistuje");
        }
        doc = rs.getString(1);
        kategoria = rs.getString(2);
        rsstav = rs.getString(3);
        connection.closeSafe(st);
        st = null;
        if (!"I".equals(kategoria) && !"J".equals(kategoria)) { //nie je zmena miesta
            checkSklRows(connection, collector, id);
        }
        return doc + "|" + kategoria + "|" + rsstav;
    }

    /**
     * Validates the rows of a store document and returns how many active rows (info_flag null or
     * 'N') point to an OBV row through obvxx. It throws when the document has no rows at all or no
     * active rows. It also throws when no active row is in the collector's store while fixny_sklad
     * is set, or when an active row lacks kod. Example: 4 active rows, 2 of them with obvxx,
     * return 2.
     */
    private static int checkSklRows(SqlConnection connection, Collector collector, String id) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        int countAll;
        int countSklad;
        int countKodNull;
        int countObv;
        boolean exists;
        //
        st = connection.prepareStatement("SELECT null FROM skladr WHERE xh=?");
        st.setString(1, id);
        rs = st.executeQuery();
        exists = rs.next();
        connection.closeSafe(st);
        st = null;
        if (!exists) {
            throw new Exception("Doklad už neexistuje");
        }
        // One scan counts all active rows, those in the collector's store, those without kod and
        // those with obvxx; COUNT(expr) skips nulls, which is how each CASE counts only its
        // matches.
        st = connection.prepareStatement("SELECT COUNT(*),"
                + "COUNT(CASE WHEN sklad=? THEN 1 ELSE NULL END),"
                + "COUNT(CASE WHEN kod IS NULL THEN 1 ELSE NULL END),"
                + "COUNT(obvxx) FROM skladr WHERE xh=? AND (info_flag IS NULL OR info_flag='N')");
        st.setString(1, collector.sklad);
        st.setString(2, id);
        rs = st.executeQuery();
        rs.next();
        countAll = rs.getInt(1);
        countSklad = rs.getInt(2);
        countKodNull = rs.getInt(3);
        countObv = rs.getInt(4);
        connection.closeSafe(st);
        st = null;
        if (countAll == 0) {
            throw new Exception("Doklad neobsahuje žiaden riadok pre šaržovanie");
        }
        if (collector.fixny_sklad && countSklad == 0) {
            throw new Exception("Doklad neobsahuje žiaden riadok pre sklad '" + collector.sklad + "'");
        }
        if (countKodNull != 0) {
            throw new Exception("Doklad obsahuje prázdne kódy tovarov");
        }
        return countObv;
    }

    public static PreparedStatement executeStreamingSklDocs(SqlConnection connection, Collector collector, int rsfilter) throws Exception {
        PreparedStatement st;
        String sql;
        String filterKategoria;
        String filterDruhy;
        String filterRsstav;
        String filter;
        //
        filterKategoria = "(H.kategoria<>'I' AND H.kategoria<>'J')";    //nie je skladovy doklad zmena miesta
        //
        filterDruhy = filterDruhy("H.druhdok", collector.druhySKL);
        //
        filterRsstav = filterSklRsstav(rsfilter);
        //
        filter = Utils.strExt("H.datum>TRUNC(SYSDATE)-365 AND " + filterKategoria + " AND " + filterRsstav, " AND ", filterDruhy);
        //
        sql = "SELECT count(*) over(),\n"
                + "H.xx id,\n"
                + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"
                + "rsstav status,\n"
                + EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.popis,chr(10)||H.popis,'') notice\n"
                + "FROM skladh H\n"
                + "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY H.rsstav,H.datum,H.druhdok,H.cdok";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streams the active, coded rows of a store document for batch entry. The head supplies
     * kategoria and the firm used for the minimum expiry percent; for kategoria C, only rows with
     * mnv not 0 are listed. qr is mnp minus mnv of the row, so a row with mnp 0 and mnv 5 has qr
     * -5. e depends on orderType and f on the RS config.
     */
    public static PreparedStatement executeStreamingSklRows(SqlConnection connection, Collector collector, String id, int orderType) throws Exception {
        PreparedStatement st;
        String sql;
        ResultSet rs;
        String firmaxx;
        String kategoria;
        boolean hasObv;
        String filter;
        String order;
        String columnExt;
        String columnFlags;
        String columnQR;
        String columnQZ;
        String columnBarcode;
        String columnOrderDoc;
        String columnOrderMn;
        int firmaMinExpirePercentVydaj;
        //
        st = connection.prepareStatement("SELECT TNG.FirmaXX(firma,pobocka),kategoria FROM skladh WHERE xx=?");
        st.setString(1, id);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new Exception("Skladový doklad '" + id + "' neexistuje");
        }
        firmaxx = rs.getString(1);
        kategoria = rs.getString(2);
        connection.closeSafe(st);
        st = null;
        // The order columns o_doc and o_mn are filled only when some row points to an OBV row.
        // o_doc is '?' when obvxx points to a missing obvr row, null for a row without obvxx.
        hasObv = checkSklRows(connection, collector, id) > 0;
        firmaMinExpirePercentVydaj = loadFirmaMinExpirePercent(connection, firmaxx); //RS pri vydaji len so spotrebou >= minExpire
        //
        columnExt = getColumnExtAliasT(orderType, firmaMinExpirePercentVydaj);
        columnFlags = getColumnFlagsABCDE(connection, collector);
        //
        columnQR = "R.mnp-R.mnv";
        // The subquery sums mnp minus mnv over all skladz records of the row; with no records it
        // is null rather than 0.
        columnQZ = "(select sum(mnp-mnv) from skladz where xh=R.xx)";
        //
        columnBarcode = "(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
        //
        columnOrderDoc = hasObv ? "NVL2(R.obvxx,NVL2(RO.xx,to_char(HO.datum,'DD.MM.YYYY')||' '||HO.druhdok||'/'||HO.cdok||' (r.'||RO.xn||')','?'),null)" : "null";
        // Without OBV links, both order columns are literal null and the two extra joins match
        // nothing, because obvxx is null on each active row.
        columnOrderMn = hasObv ? "NVL2(RO.xx,NVL(RO.mn,0),null)" : "null";
        //
        filter = "R.xh=? AND (R.info_flag IS NULL OR R.info_flag='N') AND R.kod IS NOT NULL";
        if (collector.fixny_sklad) {
            // The store placeholder comes second and is bound only under the same flag.
            filter += " AND R.sklad=?";
        }
        // Kategoria C documents hide rows whose mnv is 0.
        if ("C".equals(kategoria)) {
            filter += " AND mnv<>0";
        }
        // getOrderSklRows runs after getColumnExtAliasT, which has already rejected unknown
        // orderType values.
        order = getOrderSklRows(orderType);
        //
        sql = "SELECT count(*) over(),R.xx id,R.xn r,R.sklad store,R.kod code,"
                + columnQR + " qr," + columnQZ + " qz,"
                + "R.popis notice," + columnExt + " e," + columnFlags + " f,\n"
                + "NVL(R.znazov,T.nazov) name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,"
                + "T.zaruka wm,T.zardni wd,T.minexp_prijem exi,"
                + Integer.toString(firmaMinExpirePercentVydaj) + " exo,\n"
                + columnBarcode + " b,\n"
                + columnOrderDoc + " o_doc,"
                + columnOrderMn + " o_mn\n"
                + "FROM skladr R\n"
                + "LEFT JOIN tovary T ON T.xx=R.kod\n"
                + "LEFT JOIN obvr RO ON RO.xx=R.obvxx\n"
                + "LEFT JOIN obvh HO ON HO.xx=RO.xh\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY " + order;
        // The clamped minimum percent is spliced in as the constant column exo, so it reaches the
        // client with every row.
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        if (collector.fixny_sklad) {
            st.setString(2, collector.sklad);
        }
        st.executeQuery();
        return st;
    }

    /**
     * Sort keys may use the select aliases name and e; LOCATION and PLACE share the same text but
     * sort by different e contents.
     */
    private static String getOrderSklRows(int orderType) throws Exception {
        if (orderType == ORDER_SKL_ROWS_XN) {
            return "R.xn";
        } else if (orderType == ORDER_SKL_ROWS_CODE) {
            return "R.kod,R.xn";
        } else if (orderType == ORDER_SKL_ROWS_NAME) {
            return "name,R.kod,R.xn";
        } else if (orderType == ORDER_SKL_ROWS_LOCATION) {    //e=T.lokacia
            return "e,name,R.xn";
        } else if (orderType == ORDER_SKL_ROWS_PLACE) {       //e=miesto
            return "e,name,R.xn";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * Column e is null for the first three orders, the item's lokacia for LOCATION, and a
     * suggested place from getColumnKeyPlace for PLACE; unknown values throw.
     */
    private static String getColumnExtAliasT(int orderType, int minExpirePercentVydaj) throws Exception {
        if (orderType == ORDER_SKL_ROWS_XN) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_CODE) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_NAME) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_LOCATION) {    //e=T.lokacia
            return "T.lokacia";
        } else if (orderType == ORDER_SKL_ROWS_PLACE) {       //e=miesto
            return getColumnKeyPlace(minExpirePercentVydaj);
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * For rows with mnp above mnv, the suggestion is null. For other rows it is the place of the
     * rsstav lot with positive stock ranked first by EXPRESSION_EXPIRE_PERCENT ascending, with the
     * lowest place code winning ties. A negative limit allows every lot; otherwise lots under the
     * limit are skipped. Example: limit 30 with lots at 20 and 40 percent picks the place of the
     * 40 percent lot.
     */
    private static String getColumnKeyPlace(int minExpirePercentVydaj) throws Exception {
        String expPrijem;
        String expVydaj;
        //
        expPrijem = "null";

        if (minExpirePercentVydaj < 0) {   //vsetky miesta
            expVydaj
                    = "(select min(miesto) keep (dense_rank first order by " + EXPRESSION_EXPIRE_PERCENT + ") "
                    + "from rsstav "
                    + "where kod=R.kod and sklad=R.sklad and stav>0)";
        } else {                           //iba s expire percent >= minExpirePercentVydaj
            expVydaj
                    = "(select min(miesto) keep (dense_rank first order by " + EXPRESSION_EXPIRE_PERCENT + ") "
                    + "from rsstav "
                    + "where kod=R.kod and sklad=R.sklad and stav>0 and " + EXPRESSION_EXPIRE_PERCENT + ">=" + Integer.toString(minExpirePercentVydaj) + ")";
        }
        // The CASE decides per row, so one query can mix rows with mnp above mnv and rows without.
        return "(case when R.mnp>R.mnv then\n" + expPrijem + "\nelse\n" + expVydaj + "\nend)";
    }

    /**
     * Reads firmy.minexp for the document's firm and clamps it. A missing firm gives 0, a null
     * minexp gives 0 through getInt, any negative value gives -1, and anything over 100 gives 100.
     * Example: -5 gives -1, which getColumnKeyPlace reads as no limit, and 150 gives 100.
     */
    private static int loadFirmaMinExpirePercent(SqlConnection connection, String firmaxx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        int percent;
        //
        sql = "SELECT minexp FROM firmy WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, firmaxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            return 0;
        }
        percent = rs.getInt(1);
        if (percent < 0) {
            percent = -1;
        }
        if (percent > 100) {
            percent = 100;
        }
        connection.closeSafe(st);
        st = null;
        return percent;
    }

    /**
     * Reports whether the c_obp entry for the order's kind has rezerv set to any non-null value; a
     * missing order, or a kind not in c_obp, throws ExceptionWarning.
     */
    private static boolean loadObpUseReservation(SqlConnection connection, String id) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String rezerv;
        //
        sql = "SELECT C.rezerv FROM c_obp C\n"
                + "JOIN obph H ON H.druhdok=C.xx AND H.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Prijatá objednávka '" + id + "' neexistuje alebo jej druh dokladu nie je v zozname c_obp");
        }
        rezerv = rs.getString(1);
        connection.closeSafe(st);
        st = null;
        return rezerv != null;
    }

    /**
     * Streams the skladz records of one store document row, oldest xid first, with quantity as mnp
     * minus mnv.
     */
    public static PreparedStatement executeStreamingSklRecords(SqlConnection connection, String id) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),xx id,mnp-mnv quantity,miesto place,sarza batch,"
                + "d_vyroba made,d_spotreba expire,sscc,poznamka notice\n"
                + "FROM skladz\n"
                + "WHERE xh=?\n"
                + "ORDER BY xid";
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        st.executeQuery();
        return st;
    }

    /**
     * Deletes all records of one store document row, after checking that the row and its head
     * still exist and that head rsstav is "4" or "2", then commits. skladz.xh holds the row id, so
     * the delete binds skladrxx.
     */
    public static void deleteSklRecords(SqlConnection connection, String skladrxx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String skladhxx;
        String rsstav;
        //
        sql = "SELECT H.xx,H.rsstav "
                + "FROM skladr R "
                + "LEFT JOIN skladh H ON H.xx=R.xh WHERE R.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, skladrxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Riadok skladového dokladu už neexistuje");
        }
        skladhxx = rs.getString(1);
        rsstav = rs.getString(2);
        connection.closeSafe(st);
        st = null;
        if (skladhxx == null) {
            throw new ExceptionWarning("Skladový doklad už neexistuje");
        }
        if (!"4".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Skladový doklad už nie je možné šaržovať");
        }
        st = connection.prepareStatement("DELETE skladz WHERE xh=?");
        st.setString(1, skladrxx);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        connection.commit();
    }

    /**
     * Deletes one record, checked through its skladhxx head. A record whose xh is the mover marker
     * needs head rsstav "0"; any other record needs "4" or "2". Commits after the delete.
     */
    public static void deleteSklRecord(SqlConnection connection, String skladzxx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String skladhxx;
        String rsstav;
        String zxh;
        //
        sql = "SELECT H.xx,H.rsstav,Z.xh FROM skladz Z LEFT JOIN skladh H ON H.xx=Z.skladhxx WHERE Z.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, skladzxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Záznam už neexistuje");
        }
        skladhxx = rs.getString(1);
        rsstav = rs.getString(2);
        zxh = rs.getString(3);
        connection.closeSafe(st);
        st = null;
        if (skladhxx == null) {
            throw new ExceptionWarning("Doklad už neexistuje");
        }
        if (zxh.equals(RS_MOVER_SKLADZ_XH)) { //mover
            if (!"0".equals(rsstav)) {
                throw new ExceptionWarning("Doklad už nie je možné šaržovať");
            }
        } else {                               //skladza
            if (!"4".equals(rsstav) && !"2".equals(rsstav)) {
                throw new ExceptionWarning("Doklad už nie je možné šaržovať");
            }
        }
        st = connection.prepareStatement("DELETE skladz WHERE xx=?");
        st.setString(1, skladzxx);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        connection.commit();
    }

    /**
     * Streams lots with positive stock for one item in a store, each with its expiry percent; an
     * empty store argument means the collector's store. Sorted by expiry, production date, place
     * and quantity.
     */
    public static PreparedStatement executeStreamingRsStock(SqlConnection connection, Collector collector, String store, String code) throws Exception {
        PreparedStatement st;
        String sql;
        //
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }
        //
        sql = "SELECT count(*) over(),R.stav quantity,R.sarza batch,R.d_vyroba made,R.d_spotreba expire,"
                + EXPRESSION_EXPIRE_PERCENT + " percent,"
                + "R.miesto place,M.nazov name\n"
                + "FROM rsstav R\n"
                + "LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n"
                + "LEFT JOIN tovary T ON T.xx=R.kod\n"
                + "WHERE R.kod=? AND R.sklad=? AND R.stav>0\n"
                + "ORDER BY R.d_spotreba,R.d_vyroba,R.miesto,R.stav";
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, store);
        st.executeQuery();
        return st;
    }

    /**
     * Streams per-lot sums of skladz mnv over the records on rows of one batch with xn not 0,
     * matching the item and store, keeping only sums above 0. One record can be left out of the
     * sums. The expiry percent needs T, so the item code is bound once more for the tovary join.
     * Example: without an omitted record the code binds at index 4, with one at index 5.
     */
    public static PreparedStatement executeStreamingKalRsStockDoc(SqlConnection connection, Collector collector, String kalrxh, String skladzxxOmmit, String store, String code) throws Exception {
        PreparedStatement st;
        String sql;
        //
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }
        if (Utils.isEmpty(skladzxxOmmit)) {
            skladzxxOmmit = null;
        }
        //
        sql = "SELECT count(*) over(),G.stav quantity,G.sarza batch,G.d_vyroba made,G.d_spotreba expire,"
                + EXPRESSION_EXPIRE_PERCENT + " percent\n"
                + "FROM (SELECT SUM(Z.mnv) stav,Z.sarza,Z.d_vyroba,Z.d_spotreba"
                + " FROM skladz Z"
                + " JOIN vk_prikazyr R ON R.xx=Z.kalrxx"
                + " WHERE R.xh=? AND R.polozka=? AND R.sklad=? AND R.xn<>0" + (skladzxxOmmit == null ? "" : " AND Z.xx<>?") + " GROUP BY Z.sarza,Z.d_vyroba,Z.d_spotreba) G\n"
                + "LEFT JOIN tovary T ON T.xx=?\n"
                + "WHERE G.stav>0\n"
                + "ORDER BY G.d_spotreba,G.d_vyroba,G.stav";
        st = connection.prepareStatement(sql);
        st.setString(1, kalrxh);
        st.setString(2, code);
        st.setString(3, store);
        if (skladzxxOmmit != null) {
            st.setString(4, skladzxxOmmit);
        }
        st.setString(skladzxxOmmit == null ? 4 : 5, code);   //T for the expire percent
        st.executeQuery();
        return st;
    }

    /**
     * Lists places holding any non-zero stock of the item, negative included, with lot data and
     * expiry percent; rows without a place are skipped.
     */
    public static PreparedStatement executeStreamingSklPlacesOut(SqlConnection connection, Collector collector, String store, String code) throws Exception {
        PreparedStatement st;
        String sql;
        //
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }
        //
        sql = "SELECT count(*) over(),R.miesto place,M.nazov name,"
                + "R.stav quantity,R.sarza batch,R.d_vyroba made,R.d_spotreba expire,"
                + EXPRESSION_EXPIRE_PERCENT + " percent\n"
                + "FROM rsstav R\n"
                + "LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n"
                + "LEFT JOIN tovary T ON T.xx=R.kod\n"
                + "WHERE R.kod=? AND R.sklad=? AND R.stav<>0 AND R.miesto IS NOT NULL\n"
                + "ORDER BY R.d_spotreba,R.d_vyroba,R.miesto";
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, store);
        st.executeQuery();
        return st;
    }

    /**
     * Totals stock per place for the item, including places whose total is 0 or below.
     */
    public static PreparedStatement executeStreamingSklPlacesIn(SqlConnection connection, Collector collector, String store, String code) throws Exception {
        PreparedStatement st;
        String sql;
        //
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }
        //
        sql = "SELECT count(*) over(),R.miesto place,M.nazov name,NVL(SUM(R.stav),0) quantity\n"
                + "FROM rsstav R\n"
                + "LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n"
                + "WHERE R.kod=? and R.sklad=? AND R.miesto IS NOT NULL\n"
                + "GROUP BY R.miesto,M.nazov\n"
                + "ORDER BY R.miesto";
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, store);
        st.executeQuery();
        return st;
    }

    /**
     * Lists active places belonging to the store, or to no store, that hold no positive stock of
     * any item.
     */
    public static PreparedStatement executeStreamingSklPlacesFree(SqlConnection connection, Collector collector, String store) throws Exception {
        PreparedStatement st;
        String sql;
        //
        if (Utils.isEmpty(store)) {
            store = collector.sklad;
        }
        //
        sql = "SELECT count(*) over(),xx place,nazov name FROM c_skmiesto WHERE (sklad is null or sklad=?) AND neaktivna IS NULL AND NOT EXISTS(select null from rsstav where miesto=c_skmiesto.xx and stav>0)";
        st = connection.prepareStatement(sql);
        st.setString(1, store);
        st.executeQuery();
        return st;
    }

    /**
     * verifyPlace throws for an unknown place, or one without a store, before the list is built;
     * items with a zero total at the place are left out by HAVING.
     */
    public static PreparedStatement executeStreamingSklPlaceItems(SqlConnection connection, Collector collector, String place) throws Exception {
        PreparedStatement st;
        String sql;
        //
        verifyPlace(connection, place);
        sql = "SELECT count(*) over(),R.sklad store,R.kod code,T.nazov name,T.mj unit,SUM(R.stav) quantity\n"
                + "FROM rsstav R\n"
                + "LEFT JOIN tovary T ON T.xx=R.kod\n"
                + "WHERE miesto=?\n"
                + "GROUP BY R.sklad,R.kod,T.nazov,T.mj\n"
                + "HAVING SUM(R.stav)<>0\n"
                + "ORDER BY R.sklad,R.kod";
        st = connection.prepareStatement(sql);
        st.setString(1, place);
        st.executeQuery();
        return st;
    }

    /**
     * Saves one batch record for a store document row, from XML with a single rec element. An
     * empty idz means insert, otherwise update. idr names the row, item must equal the row's kod,
     * and a place must lie in the row's store. The head must exist with rsstav "4" or "2".
     * setSkladzQuantity decides mnp or mnv, the collector code goes into device, and one commit
     * follows. Returns the record id, new or existing.
     */
    public static String saveSklRecord(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
        XmlNode nodeRoot;
        XmlNode nodeDoc;
        Skladz skladz;
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String rsstav;
        String kod;
        String storeFromPlace;
        BigDecimal rowMnp;
        BigDecimal rowMnv;
        BigDecimal q;
        //
        nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");
        XmlNodeUtils.checkRequiredValues(nodeDoc, "idr", "item", "quantity");
        //
        skladz = new Skladz();
        skladz.xx = nodeDoc.getValue("idz");
        skladz.xh = nodeDoc.getValue("idr");
        skladz.kod = nodeDoc.getValue("item");
        q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
        skladz.miesto = nodeDoc.getValue("place");
        skladz.sarza = nodeDoc.getValue("batch");
        skladz.d_vyroba = XmlNodeUtils.getDateOnly(nodeDoc, "made");
        skladz.d_spotreba = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
        skladz.sscc = nodeDoc.getValue("sscc");
        skladz.poznamka = nodeDoc.getValue("notice");
        //
        sql = "SELECT H.xx,H.rsstav,R.sklad,R.kod,R.mnp,R.mnv FROM skladr R LEFT JOIN skladh H ON H.xx=R.xh WHERE R.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, skladz.xh);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Riadok skladového dokladu už neexistuje");
        }
        skladz.skladhxx = rs.getString(1);
        rsstav = rs.getString(2);
        skladz.sklad = rs.getString(3);
        kod = rs.getString(4);
        rowMnp = rs.getBigDecimal(5);
        rowMnv = rs.getBigDecimal(6);
        connection.closeSafe(st);
        st = null;
        if (skladz.skladhxx == null) {
            throw new ExceptionWarning("Skladový doklad už neexistuje");
        }
        if (!"4".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Skladový doklad už nie je možné šaržovať");
        }
        // Comparing against the row's kod stops a record for a different item from being attached
        // to the row.
        if (!kod.equals(skladz.kod)) {
            throw new Exception("V riadku dokladu je kód tovaru '" + kod + "', v zázname je '" + skladz.kod + "'");
        }
        if (!Utils.isEmpty(skladz.miesto)) {
            // verifyPlace is reached only with a non-empty place, so it returns a store or throws,
            // never null.
            storeFromPlace = verifyPlace(connection, skladz.miesto);
            if (!storeFromPlace.equals(skladz.sklad)) {
                throw new Exception("Miesto '" + skladz.miesto + "' je v sklade '" + storeFromPlace + "', v riadku dokladu je sklad '" + skladz.sklad + "'");
            }
        }
        //
        setSkladzQuantity(skladz, q, rowMnp, rowMnv);
        //
        skladz.device = collector.kod;
        insertUpdateSkladz(connection, skladz);
        connection.commit();
        return skladz.xx;
    }

    /**
     * Puts the scanned quantity on the same side as the row. A row with mnp gets mnp with the sign
     * of q; a row with mnv gets mnv with the opposite sign. Example: row mnv 5 with q 3 gives mnv
     * -3, and q -3 gives mnv 3; row mnp 5 with q 3 gives mnp 3. A row with neither throws.
     */
    private static void setSkladzQuantity(Skladz skladz, BigDecimal q, BigDecimal rowMnp, BigDecimal rowMnv) throws Exception {
        boolean receive;
        receive = q.signum() > 0;
        q = q.abs();
        if (rowMnp != null && rowMnp.signum() != 0) {
            skladz.mnp = receive ? q : q.negate();
            skladz.mnv = BigDecimal.ZERO;
        } else if (rowMnv != null && rowMnv.signum() != 0) {
            skladz.mnv = receive ? q.negate() : q;
            skladz.mnp = BigDecimal.ZERO;
        } else {
            throw new ExceptionWarning("V riadku dokladu nie je MNP ani MNV");
        }
    }

    /**
     * An empty xx means a new record; a fresh id is stored on skladz so the caller can return it.
     */
    private static void insertUpdateSkladz(SqlConnection connection, Skladz skladz) throws Exception {
        if (Utils.isEmpty(skladz.xx)) { //insert
            skladz.xx = connection.getNewXx();
            insertSkladz(connection, skladz);
        } else { //update
            updateSkladz(connection, skladz);
        }
    }

    /**
     * Inserts a skladz record dated today. xn counts within the store row (xh) or, when xh is
     * null, within the batch row (kalrxx); parameter 17 binds whichever one the subquery uses.
     * Example: with records 1 and 2 on a row, the next one gets xn 3. Notes are cut to 60
     * characters and device to 30.
     */
    private static void insertSkladz(SqlConnection connection, Skladz skladz) throws Exception {
        String sql;
        PreparedStatement st;
        String expressionXn;
        //
        expressionXn = skladz.xh == null
                ? "NVL((select max(xn) from skladz where kalrxx=?),0)+1"
                : "NVL((select max(xn) from skladz where xh=?),0)+1";
        //
        sql = "INSERT INTO skladz(xx,xh,skladhxx,kalrxx,"
                + "sklad,kod,mnp,mnv,miesto,miesto2,sarza,d_vyroba,d_spotreba,sscc,poznamka,device,datum,xn)\n"
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,TRUNC(SYSDATE)," + expressionXn + ")";
        st = connection.prepareStatement(sql);
        st.setString(1, skladz.xx);
        st.setString(2, skladz.xh);
        st.setString(3, skladz.skladhxx);
        st.setString(4, skladz.kalrxx);
        //
        st.setString(5, skladz.sklad);
        st.setString(6, skladz.kod);
        st.setBigDecimal(7, skladz.mnp);
        st.setBigDecimal(8, skladz.mnv);
        st.setString(9, skladz.miesto);
        st.setString(10, skladz.miesto2);
        st.setString(11, skladz.sarza);
        st.setDate(12, connection.getSqlDate(skladz.d_vyroba));
        st.setDate(13, connection.getSqlDate(skladz.d_spotreba));
        st.setString(14, skladz.sscc);
        st.setString(15, Utils.strLeft(skladz.poznamka, 60));
        st.setString(16, Utils.strLeft(skladz.device, 30));
        st.setString(17, skladz.xh == null ? skladz.kalrxx : skladz.xh);  //xh or kalrxx
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Overwrites each editable column and bumps xc; datum and xn keep their insert values. No
     * matching xx gives ExceptionWarning.
     */
    private static void updateSkladz(SqlConnection connection, Skladz skladz) throws Exception {
        String sql;
        PreparedStatement st;
        int updated;
        //
        sql = "UPDATE skladz SET "
                + "xh=?,skladhxx=?,kalrxx=?,"
                + "sklad=?,kod=?,mnp=?,mnv=?,miesto=?,miesto2=?,sarza=?,d_vyroba=?,d_spotreba=?,sscc=?,poznamka=?,device=?,xc=xc+1 "
                + "WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, skladz.xh);
        st.setString(2, skladz.skladhxx);
        st.setString(3, skladz.kalrxx);
        st.setString(4, skladz.sklad);
        st.setString(5, skladz.kod);
        st.setBigDecimal(6, skladz.mnp);
        st.setBigDecimal(7, skladz.mnv);
        st.setString(8, skladz.miesto);
        st.setString(9, skladz.miesto2);
        st.setString(10, skladz.sarza);
        st.setDate(11, connection.getSqlDate(skladz.d_vyroba));
        st.setDate(12, connection.getSqlDate(skladz.d_spotreba));
        st.setString(13, skladz.sscc);
        st.setString(14, Utils.strLeft(skladz.poznamka, 60));
        st.setString(15, Utils.strLeft(skladz.device, 30));
        //
        st.setString(16, skladz.xx);
        updated = st.executeUpdate();
        if (updated == 0) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
        }
        connection.closeSafe(st);
    }

    /**
     * Streams move documents: kinds with kategoria 'I' in c_skdok, rsstav '0', dated within the
     * last 365 days, each with its count of skladz records.
     */
    public static PreparedStatement executeStreamingRsMoveDocs(SqlConnection connection, Collector collector) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        String filterDruhy;
        String filterRsstav;
        //
        filterDruhy = "H.druhdok in (select xx from c_skdok where kategoria='I')";  //zmena miesta
        filterRsstav = "H.rsstav='0'";
        //
        filter = Utils.strExt("H.datum>TRUNC(SYSDATE)-365 AND " + filterRsstav, " AND ", filterDruhy);
        //
        sql = "SELECT count(*) over(),\n"
                + "H.xx id,\n"
                + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"
                + "H.xio creator,\n"
                + "H.popis notice,\n"
                + "(select count(*) from skladz where skladhxx=H.xx) rowscount\n"
                + "FROM skladh H\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY H.datum,H.druhdok,H.cdok";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streams the records of one move document with out and in places, lot data, item packing and
     * flags. getColumnExtRs accepts only the first four orders, so orderType PLACE throws here
     * even though getOrderSklRows accepts it.
     */
    public static PreparedStatement executeStreamingRsMoveRows(SqlConnection connection, Collector collector, String id, int orderType) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        String order;
        String columnExt;
        String columnFlags;
        //
        filter = "R.skladhxx=?";
        columnExt = getColumnExtRs(orderType);
        columnFlags = getColumnFlagsABCDE(connection, collector);
        order = getOrderSklRows(orderType);
        //
        sql = "SELECT count(*) over(),R.xx id,R.xn r,R.mnv quantity,R.kod code,"
                + "R.poznamka notice,"
                + "R.sklad store,"
                + "R.miesto place_out,R.miesto2 place_in,"
                + "R.sarza batch,R.d_vyroba made,R.d_spotreba expire,\n"
                + columnExt + " e," + columnFlags + " f,\n"
                + "T.nazov name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2\n"
                + "FROM skladz R\n"
                + "LEFT JOIN tovary T ON T.xx=R.kod\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY " + order;
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        st.executeQuery();
        return st;
    }

    /**
     * Column e for move rows: LOCATION gives the item's lokacia, and anything past LOCATION
     * throws.
     */
    private static String getColumnExtRs(int orderType) throws Exception {
        if (orderType == ORDER_SKL_ROWS_XN) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_CODE) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_NAME) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_LOCATION) {    //e=T.lokacia
            return "T.lokacia";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * Sets or clears the target place of one move record. A non-empty place must differ from the
     * record's source place and belong to the record's store; an empty one clears miesto2 without
     * checks. A missing record gives ExceptionWarning, and success commits.
     */
    public static void updateRsMoveRow(SqlConnection connection, Collector collector, String id, String placeIn) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        String store;
        String placeOut;
        String storeIn;
        int updated;
        String sql;
        //
        if (!Utils.isEmpty(placeIn)) {
            st = connection.prepareStatement("SELECT sklad,miesto FROM skladz WHERE xx=?");
            st.setString(1, id);
            rs = st.executeQuery();
            if (!rs.next()) {
                connection.closeSafe(st);
                throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
            }
            store = rs.getString(1);
            placeOut = rs.getString(2);
            connection.closeSafe(st);
            st = null;
            if (placeIn.equals(placeOut)) {
                throw new ExceptionWarning("Miesto výberu '" + placeOut + "' je rovnaké ako nové miesto uloženia");
            }
            storeIn = verifyPlace(connection, placeIn);
            if (!store.equals(storeIn)) {
                throw new Exception("Miesto '" + placeIn + "' je v sklade '" + storeIn + "' má byť zo skladu '" + store + "'");
            }
        }
        sql = "UPDATE skladz SET miesto2=?, xc=xc+1 where xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, placeIn);
        st.setString(2, id);
        updated = st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        if (updated == 0) {
            throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
        }
        connection.commit();
    }

    /**
     * Creates an empty move header with kategoria "I", rsstav "0", kind ZM and today's date. Its
     * cdok is one above the highest ZM number dated this calendar year, so 41 becomes 42 and the
     * first in a year gets 1. Commits and returns the new xx.
     */
    public static String createRsMoveDoc(SqlConnection connection, Collector collector) throws Exception {
        String xx;
        String sql;
        PreparedStatement st;
        //
        xx = connection.getNewXx();
        //
        sql = "INSERT INTO skladh(xx,xc,xio,xid,kategoria,rsstav,druhdok,datum,cdok) "
                + "VALUES(?,1,?,SYSDATE,?,?,?,TRUNC(SYSDATE),"
                + "NVL((select max(cdok) from skladh where datum between trunc(sysdate,'y') and (add_months(trunc(sysdate,'y'),12)-1) and druhdok=?),0)+1)";
        st = connection.prepareStatement(sql);
        st.setString(1, xx);
        st.setString(2, connection.getClient());
        st.setString(3, "I");
        st.setString(4, "0");
        st.setString(5, DRUHDOK_ZM);
        st.setString(6, DRUHDOK_ZM);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        //
        connection.commit();
        return xx;
    }

    /**
     * Deletes a move header only when it has kategoria "I", is still at rsstav "0" and has no
     * skladz records. Children go first, skladz by skladhxx, then skladr by xh, then the head, all
     * under one commit.
     */
    public static void deleteRsMoveDoc(SqlConnection connection, Collector collector, String id) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        String kategoria;
        String rsstav;
        int rowscount;
        //
        st = connection.prepareStatement("SELECT kategoria,rsstav,(select count(*) from skladz where skladhxx=skladh.xx) rowscount FROM skladh WHERE xx=?");
        st.setString(1, id);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Skladový doklad '" + id + "' neexistuje");
        }
        kategoria = rs.getString(1);
        rsstav = rs.getString(2);
        rowscount = rs.getInt(3);
        connection.closeSafe(st);
        st = null;
        //
        if (!"I".equals(kategoria)) {
            throw new Exception("Skladový doklad '" + id + "' nie je kategorie Zmena miesta");
        }
        if (!"0".equals(rsstav)) {
            throw new Exception("Skladový doklad '" + id + "' už nie je rozpracovaný doklad");
        }
        if (rowscount != 0) {
            throw new Exception("Skladový doklad '" + id + "' nie je prázdny");
        }
        //
        st = connection.prepareStatement("DELETE SKLADZ WHERE skladhxx=?");
        st.setString(1, id);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        //
        st = connection.prepareStatement("DELETE SKLADR WHERE xh=?");
        st.setString(1, id);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        //
        st = connection.prepareStatement("DELETE SKLADH WHERE xx=?");
        st.setString(1, id);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        //
        connection.commit();
    }

    /**
     * Saves one move record from XML; idh, item, quantity and place_out are required, and place_in
     * is optional. The head must have kategoria "I" and rsstav "0", both places must lie in the
     * collector's store and differ, and the quantity must be non-zero. The record carries the
     * mover marker in xh, mnp 0 and the quantity as mnv. It is then inserted or updated by idz and
     * committed.
     */
    public static String saveRsMoveRecord(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
        String store;
        XmlNode nodeRoot;
        XmlNode nodeDoc;
        Skladz skladz;
        PreparedStatement st;
        ResultSet rs;
        String kategoria;
        String rsstav;
        String storeOut;
        String storeIn;
        BigDecimal q;
        //
        store = collector.sklad;
        //
        nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");
        XmlNodeUtils.checkRequiredValues(nodeDoc, "idh", "item", "quantity", "place_out");
        //
        skladz = new Skladz();
        skladz.xx = nodeDoc.getValue("idz");
        skladz.skladhxx = nodeDoc.getValue("idh");
        skladz.kod = nodeDoc.getValue("item");
        q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
        skladz.miesto = nodeDoc.getValue("place_out");
        skladz.miesto2 = nodeDoc.getValue("place_in");
        skladz.sarza = nodeDoc.getValue("batch");
        skladz.d_vyroba = XmlNodeUtils.getDateOnly(nodeDoc, "made");
        skladz.d_spotreba = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
        skladz.poznamka = nodeDoc.getValue("notice");
        //
        st = connection.prepareStatement("SELECT kategoria,rsstav FROM skladh WHERE xx=?");
        st.setString(1, skladz.skladhxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Skladový doklad už neexistuje");
        }
        kategoria = rs.getString(1);
        rsstav = rs.getString(2);
        connection.closeSafe(st);
        st = null;
        if (!"I".equals(kategoria)) {
            throw new ExceptionWarning("Skladový doklad nie je kategorie Zmena miesta");
        }
        if (!"0".equals(rsstav)) {
            throw new ExceptionWarning("Skladový doklad už nie je rozpracovaný doklad");
        }
        //
        storeOut = verifyPlace(connection, skladz.miesto);
        if (!storeOut.equals(store)) {
            throw new Exception("Miesto '" + skladz.miesto + "' je v sklade '" + storeOut + "', Collector má v konfigurácii sklad '" + store + "'");
        }
        if (!Utils.isEmpty(skladz.miesto2)) {
            if (skladz.miesto2.equals(skladz.miesto)) {
                throw new ExceptionWarning("Miesto výberu '" + skladz.miesto + "' je rovnaké ako nové miesto uloženia");
            }
            storeIn = verifyPlace(connection, skladz.miesto2);
            if (!storeIn.equals(store)) {
                throw new Exception("Miesto '" + skladz.miesto2 + "' je v sklade '" + storeIn + "', Collector má v konfigurácii sklad '" + store + "'");
            }
        }
        //
        if (q == null || q.signum() == 0) {
            throw new ExceptionWarning("Záznam presunu nemá množstvo");
        }
        // xh holds the marker instead of a row id, which deleteSklRecord later relies on to apply
        // the move state rule.
        skladz.xh = RS_MOVER_SKLADZ_XH;  // *=mover
        skladz.sklad = store;
        skladz.mnp = BigDecimal.ZERO;
        skladz.mnv = q;
        skladz.device = collector.kod;
        insertUpdateSkladz(connection, skladz);
        connection.commit();
        return skladz.xx;
    }

    /**
     * Returns the store of a place, or null for an empty argument; an unknown place, or one
     * without a store, throws ExceptionWarning. Callers that call equals on the result pass
     * non-empty places.
     */
    private static String verifyPlace(SqlConnection connection, String place) throws Exception {
        //return sklad for place and verify place existent
        //
        if (Utils.isEmpty(place)) {
            return null;
        }
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String store;
        //
        sql = "SELECT sklad FROM c_skmiesto WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, place);
        rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Miesto '" + place + "' nie je v zozname skladových miest");
        }
        store = rs.getString(1);
        connection.closeSafe(st);
        st = null;
        if (Utils.isEmpty(store)) {
            throw new ExceptionWarning("Miesto '" + place + "' nemá v zozname miest zadaný sklad");
        }
        return store;
    }

    /**
     * Streams store documents of the last 30 days in kategoria A, B, D or G that contain items
     * with Vyrcislo set. qt is the rounded sum of mnp plus mnv over those rows, and qa counts
     * serial numbers linked to the document as receipt or issue. snfilter 1 keeps only documents
     * where the unrounded sum differs from the count, such as qt 5 against qa 3; any other value
     * lists all.
     */
    public static PreparedStatement executeStreamingSnDocs(SqlConnection connection, Collector collector, int snfilter) throws Exception {
        PreparedStatement st;
        String sql;
        String filterDoc;
        String filterSn;
        String filter;
        //
        filterDoc = "H.datum>TRUNC(SYSDATE)-30 AND H.kategoria IN('A','B','D','G')";
        filterSn = null;
        if (snfilter == 1) {
            filterSn = "(R.Mnp+R.Mnv<>NVL(P.Pocet,0)+NVL(V.Pocet,0))";
        }
        filter = Utils.strExt(filterDoc, " AND ", filterSn);
        //
        sql = "SELECT count(*) over(),H.xx id,\n"
                + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"
                + EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.popis,chr(10)||H.popis,'') notice,\n"
                + "ROUND(R.Mnp+R.Mnv) qt,\n"
                + "NVL(P.Pocet,0)+NVL(V.Pocet,0) qa\n"
                + "FROM skladh H\n"
                + "LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n"
                + "JOIN (SELECT R.Xh, sum(R.Mnp) as Mnp, sum(R.Mnv) as Mnv FROM SKLADR R JOIN TOVARY T ON (T.Xx=R.Kod)\n"
                + "WHERE R.Datum>TRUNC(SYSDATE)-30 and T.Vyrcislo IS NOT NULL\n"
                + "GROUP BY R.Xh) R ON (R.Xh=H.Xx)\n"
                + "LEFT JOIN (SELECT V.P_xx as Xh, count(*) as Pocet FROM VYR_CISLA V JOIN SKLADH H ON (H.Xx=V.P_xx) WHERE H.Datum>TRUNC(SYSDATE)-30 GROUP BY V.P_xx) P ON (P.Xh=H.Xx)\n"
                + "LEFT JOIN (SELECT V.V_xx as Xh, count(*) as Pocet FROM VYR_CISLA V JOIN SKLADH H ON (H.Xx=V.V_xx) WHERE H.Datum>TRUNC(SYSDATE)-30 GROUP BY V.V_xx) V ON (V.Xh=H.Xx)\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY H.datum desc,H.druhdok desc,H.cdok desc";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streams the serial-tracked items of one document. Positive mnp and positive mnv are summed
     * per item, qa counts linked serials on either side, and pv is 'P' when the mnp sum is above
     * 0, else 'V'. snorder 1 sorts by name, 2 by first row xn, and anything else by item code. The
     * document id is bound three times.
     */
    public static PreparedStatement executeStreamingSnRows(SqlConnection connection, Collector collector, String id, int snorder) throws Exception {
        PreparedStatement st;
        String sql;
        String order;
        //
        if (snorder == 1) {   //nazov
            order = "T.nazov";
        } else if (snorder == 2) {  //poradie zaprijmeni/vydani
            order = "R.xn";
        } else {                    //znak
            order = "T.xx";
        }
        //
        sql = "SELECT count(*) over(),\n"
                + "T.Xx code,T.Nazov name,ROUND(R.Mnp+R.Mnv) qt,NVL(P.Pocet,0)+NVL(V.Pocet,0) qa,CASE WHEN R.Mnp>0 THEN 'P' ELSE 'V' END pv\n"
                + "FROM TOVARY T\n"
                + "JOIN (SELECT Kod, sum(case when Mnp>0 then Mnp else 0 end) Mnp, sum(case when Mnv>0 then Mnv else 0 end) Mnv, min(Xn) xn FROM SKLADR R WHERE R.Xh=? GROUP BY Kod) R ON R.Kod=T.Xx\n"
                + "LEFT JOIN (SELECT Kod, count(*) as Pocet FROM VYR_CISLA WHERE P_xx=? GROUP BY Kod) P ON P.Kod=T.Xx\n"
                + "LEFT JOIN (SELECT Kod, count(*) as Pocet FROM VYR_CISLA WHERE V_xx=? GROUP BY Kod) V ON V.Kod=T.Xx\n"
                + "WHERE T.Vyrcislo IS NOT NULL\n"
                + "ORDER BY " + order;
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        st.setString(2, id);
        st.setString(3, id);
        st.executeQuery();
        return st;
    }

    /**
     * Lists the serial numbers linked to a document and item on the side chosen by pv, ordered by
     * number.
     */
    public static PreparedStatement executeStreamingSnList(SqlConnection connection, Collector collector, String id, String code, String pv) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        //
        if (PV_PRIJEM.equals(pv)) {
            filter = "p_xx=? AND kod=?";
        } else if (PV_VYDAJ.equals(pv)) {
            filter = "v_xx=? AND kod=?";
        } else {
            throw new Exception("Príznak PV má hodnotu " + pv);
        }
        sql = "SELECT count(*) over(),\n"
                + "vyr_cislo sn\n"
                + "FROM vyr_cisla\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY vyr_cislo";
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        st.setString(2, code);
        st.executeQuery();
        return st;
    }

    /**
     * Dispatches on pv; both branches return the vyr_cisla xx.
     */
    public static String attachSn(SqlConnection connection, String id, String doc, String code, String pv, String sn) throws Exception {
        if (PV_PRIJEM.equals(pv)) {
            return attachSnP(connection, id, doc, code, sn);
        } else if (PV_VYDAJ.equals(pv)) {
            return attachSnV(connection, id, doc, code, sn);
        } else {
            throw new Exception("Príznak PV má hodnotu " + pv);
        }
    }

    /**
     * Links serial sn of the item to the document as a receipt. An unknown number is inserted with
     * the receipt link, and a known one without p_xx gets the link. A known one already linked
     * throws ExceptionWarning, with separate messages for this document and for another one. Each
     * successful path commits.
     */
    private static String attachSnP(SqlConnection connection, String id, String doc, String code, String sn) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String xx;
        String docxx;
        //
        sql = "SELECT xx,p_xx FROM vyr_cisla WHERE kod=? and vyr_cislo=?";
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, sn);
        rs = st.executeQuery();
        xx = null;
        docxx = null;
        if (rs.next()) {
            xx = rs.getString(1);
            docxx = rs.getString(2);
        }
        connection.closeSafe(st);
        st = null;
        //
        if (xx == null) {   //sn neexistuje - insert
            //
            xx = connection.getNewXx();
            //
            st = connection.prepareStatement("INSERT INTO vyr_cisla(xx,xio,kod,vyr_cislo,p_xx,p_doklad) "
                    + "VALUES(?,?,?,?,?,?)");
            st.setString(1, xx);
            st.setString(2, connection.getClient());
            st.setString(3, code);
            st.setString(4, sn);
            st.setString(5, id);
            st.setString(6, doc);
            st.executeUpdate();
            connection.closeSafe(st);
            st = null;
            connection.commit();
            return xx;
            //
        } else {            //sn existuje - iba update
            //
            if (Utils.isEmpty(docxx)) {   //nove pridelenie
                //
                st = connection.prepareStatement("UPDATE vyr_cisla SET xuo=?,p_xx=?,p_doklad=? "
                        + "WHERE xx=?");
                st.setString(1, connection.getClient());
                st.setString(2, id);
                st.setString(3, doc);
                st.setString(4, xx);
                int updated = st.executeUpdate();
                connection.closeSafe(st);
                st = null;
                if (updated == 0) {
                    throw new ExceptionWarning("Výrobné číslo '" + sn + "' bolo medzičasom zmazané");
                }
                connection.commit();
                return xx;
                //
            } else {     //uz pridelene - chyba
                //
                if (id.equals(docxx)) {
                    throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v tomto doklade");
                }
                throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v inom doklade");
            }
        }
    }

    /**
     * Mirror of attachSnP on the issue columns v_xx and v_doklad.
     */
    private static String attachSnV(SqlConnection connection, String id, String doc, String code, String sn) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String xx;
        String docxx;
        //
        sql = "SELECT xx,v_xx FROM vyr_cisla WHERE kod=? and vyr_cislo=?";
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, sn);
        rs = st.executeQuery();
        xx = null;
        docxx = null;
        if (rs.next()) {
            xx = rs.getString(1);
            docxx = rs.getString(2);
        }
        connection.closeSafe(st);
        st = null;
        //
        if (xx == null) {   //sn neexistuje - insert
            //
            xx = connection.getNewXx();
            //
            st = connection.prepareStatement("INSERT INTO vyr_cisla(xx,xio,kod,vyr_cislo,v_xx,v_doklad) "
                    + "VALUES(?,?,?,?,?,?)");
            st.setString(1, xx);
            st.setString(2, connection.getClient());
            st.setString(3, code);
            st.setString(4, sn);
            st.setString(5, id);
            st.setString(6, doc);
            st.executeUpdate();
            connection.closeSafe(st);
            st = null;
            connection.commit();
            return xx;
            //
        } else {            //sn existuje - iba update
            //
            if (Utils.isEmpty(docxx)) {   //nove pridelenie
                //
                st = connection.prepareStatement("UPDATE vyr_cisla SET xuo=?,v_xx=?,v_doklad=? "
                        + "WHERE xx=?");
                st.setString(1, connection.getClient());
                st.setString(2, id);
                st.setString(3, doc);
                st.setString(4, xx);
                int updated = st.executeUpdate();
                connection.closeSafe(st);
                st = null;
                if (updated == 0) {
                    throw new ExceptionWarning("Výrobné číslo '" + sn + "' bolo medzičasom zmazané");
                }
                connection.commit();
                return xx;
                //
            } else {     //uz pridelene - chyba
                //
                if (id.equals(docxx)) {
                    throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v tomto doklade");
                }
                throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v inom doklade");
            }
        }
    }

    /**
     * Clears the receipt or issue link together with its warranty date and note, but only where
     * the number is linked to this document; no match updates nothing and still commits.
     */
    public static void detachSn(SqlConnection connection, String id, String code, String pv, String sn) throws Exception {
        String sql;
        PreparedStatement st;
        //
        if (PV_PRIJEM.equals(pv)) {
            sql = "UPDATE vyr_cisla SET p_xx=null,p_doklad=null,p_zaruka_dat=null,p_poznamka=null "
                    + "WHERE kod=? AND vyr_cislo=? AND p_xx=?";
        } else if (PV_VYDAJ.equals(pv)) {
            sql = "UPDATE vyr_cisla SET v_xx=null,v_doklad=null,v_zaruka_dat=null,v_poznamka=null "
                    + "WHERE kod=? AND vyr_cislo=? AND v_xx=?";
        } else {
            throw new Exception("Príznak PV má hodnotu " + pv);
        }
        st = connection.prepareStatement(sql);
        st.setString(1, code);
        st.setString(2, sn);
        st.setString(3, id);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        connection.commit();
    }

    /**
     * Streams the head of a batch with its xn 0 row, whose mnv is reported as qz and whose xx as
     * kalrxx; the item data come from H.norma. checkKalRows validates the batch rows first and
     * throws on a problem.
     */
    public static PreparedStatement executeStreamingKalHead(SqlConnection connection, Collector collector, String id) throws Exception {
        PreparedStatement st;
        String sql;
        String columnBarcode;
        String columnFlags;
        //
        checkKalRows(connection, collector, id);
        //
        columnBarcode = "(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
        columnFlags = getColumnFlagsABCDE(connection, collector);
        //
        sql = "SELECT count(*) over(),\n"
                + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,H.rsstav status,H.skladp store,H.norma code,H.mn qh,R.mnv qz,R.xx kalrxx,H.popis notice,"
                + columnFlags + " f,\n"
                + "T.nazov name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,\n"
                + columnBarcode + " b\n"
                + "FROM vk_prikazyh H\n"
                + "LEFT JOIN vk_prikazyr R ON R.xh=H.xx and R.xn=0\n"
                + "LEFT JOIN tovary T ON T.xx=H.norma\n"
                + " WHERE H.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, id);
        st.executeQuery();
        return st;
    }

    /**
     * Throws when the batch has no rows at all. Among rows with rozpad null, f_rs set and xn not
     * 0, it also throws when there are none, when none is in the collector's store while
     * fixny_sklad is set, or when any lacks polozka.
     */
    private static void checkKalRows(SqlConnection connection, Collector collector, String id) throws Exception {
        PreparedStatement st;
        ResultSet rs;
        int countAll;
        int countSklad;
        int countKodNull;
        boolean exists;
        //
        st = connection.prepareStatement("SELECT null FROM vk_prikazyr WHERE xh=?");
        st.setString(1, id);
        rs = st.executeQuery();
        exists = rs.next();
        connection.closeSafe(st);
        st = null;
        if (!exists) {
            throw new Exception("Doklad už neexistuje");
        }
        st = connection.prepareStatement("SELECT COUNT(*),"
                + "COUNT(CASE WHEN sklad=? THEN 1 ELSE NULL END),"
                + "COUNT(CASE WHEN polozka IS NULL THEN 1 ELSE NULL END) "
                + "FROM vk_prikazyr WHERE xh=? AND rozpad IS NULL AND f_rs IS NOT NULL AND xn<>0");
        st.setString(1, collector.sklad);
        st.setString(2, id);
        rs = st.executeQuery();
        rs.next();
        countAll = rs.getInt(1);
        countSklad = rs.getInt(2);
        countKodNull = rs.getInt(3);
        connection.closeSafe(st);
        st = null;
        if (countAll == 0) {
            throw new Exception("Doklad neobsahuje žiaden riadok pre šaržovanie");
        }
        if (collector.fixny_sklad && countSklad == 0) {
            throw new Exception("Doklad neobsahuje žiaden riadok pre sklad '" + collector.sklad + "'");
        }
        if (countKodNull != 0) {
            throw new Exception("Doklad obsahuje prázdne kódy tovarov");
        }
    }

    /**
     * Streams batches of the last 365 days in rsstav '1', '2' or both, ordered by rsstav first.
     */
    public static PreparedStatement executeStreamingKalDocs(SqlConnection connection, Collector collector, int rsfilter) throws Exception {
        PreparedStatement st;
        String sql;
        String filterRsstav;
        String filter;
        //
        filterRsstav = filterKalRsstav(rsfilter);
        //
        filter = "H.datum>TRUNC(SYSDATE)-365 AND " + filterRsstav;
        //
        sql = "SELECT count(*) over(),\n"
                + "H.xx id,\n"
                + "to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n"
                + "rsstav status,\n"
                + "H.popis notice\n"
                + "FROM vk_prikazyh H\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY H.rsstav,H.datum,H.druhdok,H.cdok";
        st = connection.prepareStatement(sql);
        st.executeQuery();
        return st;
    }

    /**
     * Streams the RS rows of a batch: rozpad null, f_rs set, polozka set and xn not 0, optionally
     * only in the collector's store. qr and qz are the negated mnvnorma and mnv, and cz counts the
     * row's skladz records. A row marked by unuseKalRecord therefore shows cz 1 with qz 0.
     */
    public static PreparedStatement executeStreamingKalRows(SqlConnection connection, Collector collector, String kalhxx, int orderType) throws Exception {
        PreparedStatement st;
        String sql;
        String filter;
        String order;
        String columnExt;
        String columnQR;
        String columnQZ;
        String columnCZ;
        String columnFlags;
        String columnBarcode;
        //
        st = connection.prepareStatement("SELECT null FROM vk_prikazyh WHERE xx=?");
        st.setString(1, kalhxx);
        ResultSet rs = st.executeQuery();
        // A missing head is reported as ExceptionWarning before any column SQL is built.
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new ExceptionWarning("Výrobná dávka už neexistuje");
        }
        connection.closeSafe(st);
        st = null;
        //
        columnExt = getKalColumnExt(orderType);
        //
        columnFlags = getColumnFlagsABCDE(connection, collector);
        //
        columnQR = "-R.mnvnorma";
        //
        columnQZ = "-R.mnv";
        columnCZ = "(select count(*) from skladz where kalrxx=R.xx)";
        //
        columnBarcode = "(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
        //
        filter = "R.xh=? AND R.rozpad IS NULL AND R.f_rs IS NOT NULL AND R.polozka IS NOT NULL and R.xn<>0";
        if (collector.fixny_sklad) {
            filter += " AND R.sklad=?";
        }
        order = getOrderKalRows(orderType);
        //
        sql = "SELECT count(*) over(),R.xx id,R.xn r,R.sklad store,R.polozka code,"
                + columnQR + " qr," + columnQZ + " qz,"
                + columnCZ + " cz,"
                + "R.poznamka notice," + columnExt + " e," + columnFlags + " f,\n"
                + "T.nazov name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,\n"
                + columnBarcode + " b\n"
                + "FROM vk_prikazyr R\n"
                + "LEFT JOIN tovary T ON T.xx=R.polozka\n"
                + "WHERE " + filter + "\n"
                + "ORDER BY " + order;
        st = connection.prepareStatement(sql);
        st.setString(1, kalhxx);
        if (collector.fixny_sklad) {
            st.setString(2, collector.sklad);
        }
        st.executeQuery();
        return st;
    }

    /**
     * Batch states: 0 gives '1', 1 gives '2', and other values give both.
     */
    private static String filterKalRsstav(int rsfilter) {
        if (rsfilter == 0) {   //new only
            return "H.rsstav='1'";
        } else if (rsfilter == 1) {   //rozpracovane only
            return "H.rsstav='2'";
        } else {                      //new and rozpracovane
            return "H.rsstav in('1','2')";
        }
    }

    /**
     * Streams the skladz records of one batch row, oldest xid first.
     */
    public static PreparedStatement executeStreamingKalRecords(SqlConnection connection, String kalrxx) throws Exception {
        PreparedStatement st;
        String sql;
        //
        sql = "SELECT count(*) over(),xx id,mnp-mnv quantity,miesto place,sarza batch,"
                + "d_vyroba made,d_spotreba expire,sscc,poznamka notice\n"
                + "FROM skladz\n"
                + "WHERE kalrxx=?\n"
                + "ORDER BY xid";
        st = connection.prepareStatement(sql);
        st.setString(1, kalrxx);
        st.executeQuery();
        return st;
    }

    /**
     * Deletes all records of one batch row, provided the row and head exist and head rsstav is "1"
     * or "2". updateKalRowMnv then sets the row's mnv to null, since no records remain, and one
     * commit covers both.
     */
    public static void deleteKalRecords(SqlConnection connection, String kalrxx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String kalhxx;
        String rsstav;
        //
        sql = "SELECT H.xx,H.rsstav "
                + "FROM vk_prikazyr R "
                + "LEFT JOIN vk_prikazyh H ON H.xx=R.xh WHERE R.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, kalrxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Riadok výrobnej dávky už neexistuje");
        }
        kalhxx = rs.getString(1);
        rsstav = rs.getString(2);
        connection.closeSafe(st);
        st = null;
        if (kalhxx == null) {
            throw new ExceptionWarning("Výrobná dávka už neexistuje");
        }
        if (!"1".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Výrobnú dávku už nie je možné šaržovať");
        }
        st = connection.prepareStatement("DELETE skladz WHERE kalrxx=?");
        st.setString(1, kalrxx);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        updateKalRowMnv(connection, kalrxx);
        connection.commit();
    }

    /**
     * Deletes one batch record. The record's row and head must exist, and head rsstav must be "1"
     * or "2". A record with positive mnv is checked first: without it, the rest of the same lot on
     * that row must not go below 0. Example: lot records with mnv 5, 3 and -6; deleting the 5
     * leaves -3 and throws. The row mnv is then recomputed and committed.
     */
    public static void deleteKalRecord(SqlConnection connection, String skladzxx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String kalhxx;
        String rsstav;
        String kalrxx;
        String batch;
        Date made;
        Date expire;
        BigDecimal mnv;
        //
        sql = "SELECT H.xx,H.rsstav,R.xx,Z.sarza,Z.d_vyroba,Z.d_spotreba,Z.mnv "
                + "FROM skladz Z "
                + "LEFT JOIN vk_prikazyr R on R.xx=Z.kalrxx "
                + "LEFT JOIN vk_prikazyh H ON H.xx=R.xh WHERE Z.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, skladzxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Záznam už neexistuje");
        }
        kalhxx = rs.getString(1);
        rsstav = rs.getString(2);
        kalrxx = rs.getString(3);
        batch = rs.getString(4);
        made = rs.getDate(5);
        expire = rs.getDate(6);
        mnv = rs.getBigDecimal(7);
        connection.closeSafe(st);
        st = null;
        if (kalrxx == null) {
            throw new ExceptionWarning("Riadok výrobnej dávky už neexistuje");
        }
        if (kalhxx == null) {
            throw new ExceptionWarning("Výrobná dávka už neexistuje");
        }
        if (!"1".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Výrobnú dávku už nie je možné šaržovať");
        }
        if (mnv.signum() > 0) {
            checkRowQuantityForDelete(connection, kalrxx, skladzxx, batch, made, expire);
        }
        st = connection.prepareStatement("DELETE skladz WHERE xx=?");
        st.setString(1, skladzxx);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
        updateKalRowMnv(connection, kalrxx);
        connection.commit();
    }

    /**
     * Marks a batch row as unused by inserting one record with mnp and mnv 0 and a fixed note.
     * This happens only when the row has no records yet and the head is in rsstav "1" or "2"; the
     * row's mnv then becomes 0.
     */
    public static void unuseKalRecord(SqlConnection connection, Collector collector, String kalrxx) throws Exception {
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String kalhxx;
        String rsstav;
        int count;
        //
        sql = "SELECT H.xx,H.rsstav,(select COUNT(*) FROM skladz WHERE kalrxx=?) rozpis "
                + "FROM vk_prikazyr R "
                + "LEFT JOIN vk_prikazyh H ON H.xx=R.xh WHERE R.xx=?";
        st = connection.prepareStatement(sql);
        // The row id is bound twice: once for the record count subquery and once for the row
        // itself.
        st.setString(1, kalrxx);
        st.setString(2, kalrxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Riadok dávky už neexistuje");
        }
        kalhxx = rs.getString(1);
        rsstav = rs.getString(2);
        count = rs.getInt(3);
        connection.closeSafe(st);
        st = null;
        if (kalhxx == null) {
            throw new ExceptionWarning("Výrobná dávka už neexistuje");
        }
        if (!"1".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Výrobnú dávku už nie je možné šaržovať");
        }
        if (count != 0) {
            throw new ExceptionWarning("Riadok nemôže byť označený ako nepoužitý, pretože už obsahuje rozpis");
        }
        Skladz skladz = new Skladz();
        skladz.kalrxx = kalrxx;
        skladz.mnp = BigDecimal.ZERO;
        skladz.mnv = BigDecimal.ZERO;
        skladz.poznamka = "Nepoužité";
        skladz.device = collector.kod;
        insertUpdateSkladz(connection, skladz);
        updateKalRowMnv(connection, kalrxx);
        connection.commit();
    }

    /**
     * Saves one batch row record from XML. The row and head must exist with rsstav "1" or "2",
     * item must equal polozka, and a place must lie in the row's store. The scanned quantity goes
     * in negated as mnv, so 4 becomes -4, with mnp 0. checkRowQuantityForSave validates against
     * the lot's other records before writing. The row mnv is then recomputed, and one commit
     * covers all of it.
     */
    public static String saveKalRecord(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
        XmlNode nodeRoot;
        XmlNode nodeDoc;
        Skladz skladz;
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String kalhxx;
        String rsstav;
        String kod;
        String storeFromPlace;
        BigDecimal q;
        //
        nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");
        XmlNodeUtils.checkRequiredValues(nodeDoc, "idr", "item", "quantity");
        //
        skladz = new Skladz();
        skladz.xx = nodeDoc.getValue("idz");
        skladz.kalrxx = nodeDoc.getValue("idr");
        skladz.kod = nodeDoc.getValue("item");
        q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
        skladz.miesto = nodeDoc.getValue("place");
        skladz.sarza = nodeDoc.getValue("batch");
        skladz.d_vyroba = XmlNodeUtils.getDateOnly(nodeDoc, "made");
        skladz.d_spotreba = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
        skladz.sscc = nodeDoc.getValue("sscc");
        skladz.poznamka = nodeDoc.getValue("notice");
        //
        sql = "SELECT H.xx,H.rsstav,R.sklad,R.polozka FROM vk_prikazyr R LEFT JOIN vk_prikazyh H ON H.xx=R.xh WHERE R.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, skladz.kalrxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Riadok výrobnej dávky už neexistuje");
        }
        kalhxx = rs.getString(1);
        rsstav = rs.getString(2);
        skladz.sklad = rs.getString(3);
        kod = rs.getString(4);
        connection.closeSafe(st);
        st = null;
        if (kalhxx == null) {
            throw new ExceptionWarning("Výrobná dávka už neexistuje");
        }
        if (!"1".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Výrobnú dávku už nie je možné šaržovať");
        }
        if (!kod.equals(skladz.kod)) {
            throw new ExceptionWarning("V riadku výrobnej dávky je kód tovaru '" + kod + "', v zázname je '" + skladz.kod + "'");
        }
        if (!Utils.isEmpty(skladz.miesto)) {
            storeFromPlace = verifyPlace(connection, skladz.miesto);
            if (!storeFromPlace.equals(skladz.sklad)) {
                throw new ExceptionWarning("Miesto '" + skladz.miesto + "' je v sklade '" + storeFromPlace + "', v riadku výrobnej dávky je sklad '" + skladz.sklad + "'");
            }
        }
        //
        skladz.mnp = BigDecimal.ZERO;
        skladz.mnv = q.negate();
        //
        skladz.device = collector.kod;
        checkRowQuantityForSave(connection, skladz);
        insertUpdateSkladz(connection, skladz);
        updateKalRowMnv(connection, skladz.kalrxx);
        connection.commit();
        return skladz.xx;
    }

    /**
     * Saves a record for the batch's xn 0 row: the item must equal H.norma, the store is H.skladp,
     * and the quantity goes into mnp unchanged with mnv 0. A batch without an xn 0 row throws. The
     * row mnv is recomputed before the commit.
     */
    public static String saveKalHeadRecord(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
        XmlNode nodeRoot;
        XmlNode nodeDoc;
        Skladz skladz;
        String kalhxx;
        String sql;
        PreparedStatement st;
        ResultSet rs;
        String rsstav;
        String kod;
        String storeFromPlace;
        BigDecimal q;
        //
        nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");
        XmlNodeUtils.checkRequiredValues(nodeDoc, "idr", "item", "quantity");
        //
        skladz = new Skladz();
        skladz.xx = nodeDoc.getValue("idz");
        kalhxx = nodeDoc.getValue("idr");
        skladz.kod = nodeDoc.getValue("item");
        q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
        skladz.miesto = nodeDoc.getValue("place");
        skladz.sarza = nodeDoc.getValue("batch");
        skladz.d_vyroba = XmlNodeUtils.getDateOnly(nodeDoc, "made");
        skladz.d_spotreba = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
        skladz.sscc = nodeDoc.getValue("sscc");
        skladz.poznamka = nodeDoc.getValue("notice");
        //
        sql = "SELECT H.rsstav,H.skladp,H.norma,R.xx FROM vk_prikazyh H LEFT JOIN vk_prikazyr R ON H.xx=R.xh and R.xn=0 WHERE H.xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, kalhxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            throw new ExceptionWarning("Výrobná dávka už neexistuje");
        }
        rsstav = rs.getString(1);
        skladz.sklad = rs.getString(2);
        kod = rs.getString(3);
        skladz.kalrxx = rs.getString(4);
        connection.closeSafe(st);
        st = null;
        if (!"1".equals(rsstav) && !"2".equals(rsstav)) {
            throw new ExceptionWarning("Výrobnú dávku už nie je možné šaržovať");
        }
        if (skladz.kalrxx == null) {
            throw new ExceptionWarning("V rozpade dávky chýba riadok 0");
        }
        if (!kod.equals(skladz.kod)) {
            throw new ExceptionWarning("Výrobná dávka je pre výrobok '" + kod + "', v zázname je '" + skladz.kod + "'");
        }
        if (!Utils.isEmpty(skladz.miesto)) {
            storeFromPlace = verifyPlace(connection, skladz.miesto);
            if (!storeFromPlace.equals(skladz.sklad)) {
                throw new ExceptionWarning("Miesto '" + skladz.miesto + "' je v sklade '" + storeFromPlace + "', vo výrobnej dávke je sklad '" + skladz.sklad + "'");
            }
        }
        //
        skladz.mnp = q;
        skladz.mnv = BigDecimal.ZERO;
        //
        skladz.device = collector.kod;
        insertUpdateSkladz(connection, skladz);
        updateKalRowMnv(connection, skladz.kalrxx);
        connection.commit();
        return skladz.xx;
    }

    /**
     * Sets a batch row's mnv to the sum of mnp plus mnv over its records, which is null when there
     * are none. Example: records with mnv 4 and -1 give 3, and a head record with mnp 10 gives 10.
     */
    private static void updateKalRowMnv(SqlConnection connection, String idr) throws Exception {
        PreparedStatement st;
        //
        st = connection.prepareStatement("UPDATE vk_prikazyr SET mnv=(select sum(mnp+mnv) from skladz WHERE kalrxx=vk_prikazyr.xx) WHERE xx=?");
        st.setString(1, idr);
        st.executeUpdate();
        connection.closeSafe(st);
        st = null;
    }

    /**
     * Batch row orders, like getOrderSklRows but with polozka as the item key.
     */
    private static String getOrderKalRows(int orderType) throws Exception {
        if (orderType == ORDER_SKL_ROWS_XN) {
            return "R.xn";
        } else if (orderType == ORDER_SKL_ROWS_CODE) {
            return "R.polozka,R.xn";
        } else if (orderType == ORDER_SKL_ROWS_NAME) {
            return "name,R.polozka,R.xn";
        } else if (orderType == ORDER_SKL_ROWS_LOCATION) {    //e=T.lokacia
            return "e,name,R.xn";
        } else if (orderType == ORDER_SKL_ROWS_PLACE) {       //e=miesto
            return "e,name,R.xn";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * Column e for batch rows. For PLACE it is the place of the positive-stock lot with the lowest
     * expiry percent for the row's item and store, with no minimum limit.
     */
    private static String getKalColumnExt(int orderType) throws Exception {
        if (orderType == ORDER_SKL_ROWS_XN) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_CODE) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_NAME) {
            return "null";
        } else if (orderType == ORDER_SKL_ROWS_LOCATION) {    //e=T.lokacia
            return "T.lokacia";
        } else if (orderType == ORDER_SKL_ROWS_PLACE) {       //e=miesto
            return "(select min(miesto) keep (dense_rank first order by " + EXPRESSION_EXPIRE_PERCENT + ") "
                    + "from rsstav "
                    + "where kod=R.polozka and sklad=R.sklad and stav>0)";
        } else {
            throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
        }
    }

    /**
     * Validates a batch record before it is written. A new negative mnv and any edit check the
     * record's new lot on the row, this record excluded, through checkRowQuantity. An edit also
     * reads the stored record. If its lot is unchanged, the check ends, unless the edit turns a
     * positive mnv into a negative one. Otherwise the old lot, without this record, must not be
     * left below 0.
     */
    private static void checkRowQuantityForSave(SqlConnection connection, Skladz skladz) throws Exception {
        BigDecimal q;
        boolean isReturning;
        boolean modeEdit;
        //
        isReturning = skladz.mnv.signum() < 0;
        // An edit is recognised by a non-empty idz.
        modeEdit = !Utils.isEmpty(skladz.xx);
        if (isReturning || modeEdit) {   //iba RS skupina nesmie byt nikdy v zaporne
            q = loadRowRsQuantity(connection, skladz.kalrxx, skladz.xx, skladz.sarza, skladz.d_vyroba, skladz.d_spotreba);
            checkRowQuantity(q, skladz);
        }
        //
        if (modeEdit) {   //editing existing record
            String sql;
            PreparedStatement st;
            ResultSet rs;
            String batchOrig;
            Date madeOrig;
            Date expireOrig;
            BigDecimal mnvOrig;
            sql = "SELECT sarza,d_vyroba,d_spotreba,mnv FROM skladz WHERE xx=?";
            st = connection.prepareStatement(sql);
            st.setString(1, skladz.xx);
            rs = st.executeQuery();
            if (!rs.next()) {
                throw new ExceptionWarning("Záznam už neexistuje");
            }
            batchOrig = rs.getString(1);
            madeOrig = rs.getDate(2);
            expireOrig = rs.getDate(3);
            mnvOrig = rs.getBigDecimal(4);
            connection.closeSafe(st);
            st = null;
            // Example: an edit that changes only the quantity, from mnv -2 to -3, keeps the lot
            // and returns here. Changing the batch code checks what the old lot keeps without this
            // record.
            if (!(mnvOrig.signum() > 0) || !(skladz.mnv.signum() < 0)) {
                if (isRsEquals(skladz, batchOrig, madeOrig, expireOrig)) {
                    return;
                }
            }
            q = loadRowRsQuantity(connection, skladz.kalrxx, skladz.xx, batchOrig, madeOrig, expireOrig);
            checkRowQuantityForOrig(q);
        }
    }

    /**
     * Compares the batch and both dates through Utils.equals.
     */
    private static boolean isRsEquals(Skladz skladz, String batch, Date made, Date expire) {
        return Utils.equals(skladz.sarza, batch)
                && Utils.equals(skladz.d_vyroba, made)
                && Utils.equals(skladz.d_spotreba, expire);
    }

    /**
     * For mnv below 0, the lot sum of the other records must exist and be at least the returned
     * amount: sum 5 with mnv -6 throws, while mnv -5 passes. For mnv 0 or above, a null sum
     * passes; otherwise mnv must be at least minus the sum. Sum -2 needs mnv 2 or more, and any
     * positive sum passes.
     */
    private static void checkRowQuantity(BigDecimal rowQuantity, Skladz skladz) throws Exception {
        boolean isReturning;
        isReturning = skladz.mnv.signum() < 0;
        if (isReturning) {
            if (rowQuantity == null) {   //nie je rozpis
                throw new Exception("Nie je možné vrátiť položku, pretože v rozpise nie je žiaden záznam so zadanými RS údajmi");
            }
            BigDecimal q = skladz.mnv.negate();
            if (q.compareTo(rowQuantity) > 0) {
                throw new Exception("Vrátené nemôže byť viac ako bolo vydané pre zadané RS údaje");
            }
        } else { //vydaj
            if (rowQuantity == null) {  //zapornu hodnotu nema
                return;
            }
            BigDecimal min = rowQuantity.negate();
            if (skladz.mnv.compareTo(min) < 0) {
                throw new Exception("Vydané nemôže byť viac ako bolo vrátené pre zadané RS údaje");
            }
        }
    }

    /**
     * A null sum means no other record in the old lot, which passes.
     */
    private static void checkRowQuantityForOrig(BigDecimal rowQuantity) throws Exception {
        //pri editacii nesmie zvysok rozpisu pre povodne RS udaje byt zaporny
        if (rowQuantity == null) {
            return;
        }
        if (rowQuantity.signum() < 0) {
            throw new Exception("Pôvodný výdaj záznamu nie je možné zmeniť, pretože existuje vrátenie pre zadané RS hodnoty");
        }
    }

    /**
     * Sums the lot's other records on the row; a null sum passes and a value below 0 throws.
     */
    private static void checkRowQuantityForDelete(SqlConnection connection, String kalrxx, String skladzxx, String batch, Date made, Date expire) throws Exception {
        BigDecimal q;
        //
        q = loadRowRsQuantity(connection, kalrxx, skladzxx, batch, made, expire);
        if (q == null) {
            return;
        }
        if (q.signum() < 0) {
            throw new Exception("Záznam nie je možné zmazať. Existuje vrátenie pre zadané RS hodnoty.");
        }
    }

    /**
     * Sums mnv of the records on a batch row whose batch and dates equal the given lot, optionally
     * leaving one record out. Null or empty values match with IS NULL, because = NULL matches no
     * row in SQL. Placeholders are bound in the order they were appended. Returns null when no
     * record matches.
     */
    public static BigDecimal loadRowRsQuantity(SqlConnection connection, String kalrxx, String skladzxxOmmit, String batch, Date made, Date expire) throws Exception {
        if (Utils.isEmpty(skladzxxOmmit)) {
            skladzxxOmmit = null;
        }
        if (Utils.isEmpty(batch)) {
            batch = null;
        }
        StringBuilder sql;
        PreparedStatement st;
        ResultSet rs;
        int idx;
        BigDecimal quantity;
        //
        sql = new StringBuilder(200);
        sql.append("SELECT SUM(mnv) FROM skladz WHERE kalrxx=?");
        if (skladzxxOmmit != null) {
            sql.append(" and xx<>?");
        }
        sql.append(" and ").append(batch != null ? "sarza=?" : "sarza IS NULL");
        sql.append(" and ").append(made != null ? "d_vyroba=?" : "d_vyroba IS NULL");
        sql.append(" and ").append(expire != null ? "d_spotreba=?" : "d_spotreba IS NULL");
        //
        st = connection.prepareStatement(sql.toString());
        st.setString(1, kalrxx);
        idx = 2;
        if (skladzxxOmmit != null) {
            st.setString(idx++, skladzxxOmmit);
        }
        if (batch != null) {
            st.setString(idx++, batch);
        }
        if (made != null) {
            st.setDate(idx++, connection.getSqlDate(made));
        }
        if (expire != null) {
            st.setDate(idx++, connection.getSqlDate(expire));
        }
        rs = st.executeQuery();
        quantity = null;
        if (rs.next()) {
            quantity = rs.getBigDecimal(1);
        }
        connection.closeSafe(st);
        st = null;
        return quantity;
    }

    /**
     * Sums rsstav.stav for one item, store, place and lot, matching an absent place, batch or date
     * with IS NULL as loadRowRsQuantity does.
     */
    public static BigDecimal loadRsQuantity(SqlConnection connection, Collector collector, String code, String store, String place, String batch, Date made, Date expire) throws Exception {
        if (Utils.isEmpty(place)) {
            place = null;
        }
        if (Utils.isEmpty(batch)) {
            batch = null;
        }
        StringBuilder sql;
        PreparedStatement st;
        ResultSet rs;
        int idx;
        BigDecimal quantity;
        //
        sql = new StringBuilder(200);
        sql.append("SELECT SUM(stav) FROM rsstav WHERE kod=? and sklad=?");
        sql.append(" and ").append(place != null ? "miesto=?" : "miesto IS NULL");
        sql.append(" and ").append(batch != null ? "sarza=?" : "sarza IS NULL");
        sql.append(" and ").append(made != null ? "d_vyroba=?" : "d_vyroba IS NULL");
        sql.append(" and ").append(expire != null ? "d_spotreba=?" : "d_spotreba IS NULL");
        //
        st = connection.prepareStatement(sql.toString());
        st.setString(1, code);
        st.setString(2, store);
        idx = 3;
        if (place != null) {
            st.setString(idx++, place);
        }
        if (batch != null) {
            st.setString(idx++, batch);
        }
        if (made != null) {
            st.setDate(idx++, connection.getSqlDate(made));
        }
        if (expire != null) {
            st.setDate(idx++, connection.getSqlDate(expire));
        }
        rs = st.executeQuery();
        quantity = null;
        if (rs.next()) {
            quantity = rs.getBigDecimal(1);
        }
        connection.closeSafe(st);
        st = null;
        // Unlike loadRowRsQuantity, this maps the null sum to 0.
        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }
        return quantity;
    }
}
