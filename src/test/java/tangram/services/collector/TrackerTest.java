/*
 * Exercises the tracker endpoints of CollectorRest, which record UI and SSCC codes scanned for a
 * store document in sktrackh and sktrackr. A UI row takes its item from the GTIN in tovbarcode and
 * its quantity from the barcode's packing type and the item's sizes. Each test adds rows first,
 * then checks listings, refusals or deletion.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackerTest {

	/** Tracker T1 (status 0) of store document D1, T2 closed; items I1 (balenie 12, paleta 480), I2 (none). */
	private static CollectorRest tracker() throws Exception {
		CollectorRest rest = Db.fresh();
		// Barcode 100 has no packing type, 101 has A and 102 has B. 201 is type A on I2, which has
		// no balenie, and 202 is type X. 300 is on both items.
		Db.sql("INSERT INTO firmy(xx,nazov1) VALUES('F1','Firma')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,firma) VALUES('D1',DATE '2026-12-01','PR',5,'F1')",
				"INSERT INTO sktrackh VALUES('T1','D1',TRUNC(SYSDATE),'0','pal')", "INSERT INTO sktrackh VALUES('T2','D1',TRUNC(SYSDATE),'1',NULL)",
				"INSERT INTO tovary(xx,nazov,mj,balenie,paleta) VALUES('I1','Jablko','ks',12,480)",
				"INSERT INTO tovary(xx,nazovplu,mj) VALUES('I2','Hruška dlhý názov','kg')",
				"INSERT INTO tovbarcode(xx,kod,barcode) VALUES('B0','I1','100')", "INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B1','I1','101','A')",
				"INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B2','I1','102','B')", "INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B3','I2','201','A')",
				"INSERT INTO tovbarcode(xx,kod,barcode,balenie) VALUES('B4','I2','202','X')",
				"INSERT INTO tovbarcode(xx,kod,barcode) VALUES('B5','I1','300')", "INSERT INTO tovbarcode(xx,kod,barcode) VALUES('B6','I2','300')");
		return rest;
	}

	@Test
	void trackerHeadsOfADocumentOrOfTheYear() throws Exception {
		CollectorRest rest = tracker();
		// store_doc_info is skladh's date, druhdok and cdok; company is the firm key and name.
		String json = "{\"count\":1,\"rows\":[{\"id\":\"T1\",\"store_doc_id\":\"D1\",\"store_doc_info\":\"01.12.2026 PR/5\",\"company\":\"F1 Firma\",\"notice\":\"pal\"}]}";
		assertEquals(json, Db.json(rest.trackerHeads(Db.C, Db.P, "D1")));
		// Without a document, T1 is still the only head; T2, in status 1, is left out.
		assertEquals(json, Db.json(rest.trackerHeads(Db.C, Db.P, null)));
		assertEquals("{\"count\":0,\"rows\":[]}", Db.json(rest.trackerHeads(Db.C, Db.P, "D9")));
	}

	@Test
	void createRowUiTakesQuantityFromThePacking() throws Exception {
		CollectorRest rest = tracker();
		// The notice comes back with # where the group separator, char 29, was sent.
		String x1 = rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U1", "100", "01" + (char) 29 + "10");
		rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U2", "101", null);
		rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U3", "102", "");
		// No packing type gives quantity 1, type A gives the balenie 12 and type B the paleta 480.
		// A null or empty notice is stored as null, shown as -.
		assertEquals(x1 + " 1 I1 100 2 U1 1 01#10,2 I1 101 2 U2 12 -,3 I1 102 2 U3 480 -",
				Db.query("SELECT DECODE(xx,'" + x1 + "',xx||' ','')||xn||' '||kod||' '||gtin||' '||uitype||' '||uicode||' '||CAST(mn AS NUMBER(9))||' '||NVL(poznamka,'-') FROM sktrackr ORDER BY xn"));
	}

	@Test
	void createRowUiRefusals() throws Exception {
		CollectorRest rest = tracker();
		rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U1", "100", null);
		// Refused in turn: an unknown GTIN, a GTIN on two items, type A without balenie, an
		// unknown type, a repeated UI code, a tracker not in status 0, and a missing tracker.
		assertEquals("400 Nenájdený tovar pre GTIN 999", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U9", "999", null)));
		assertEquals("400 GTIN 300 obsahuje viac tovarov, počet 2", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U9", "300", null)));
		assertEquals("400 Tovar I2 nemá zadané malé balenie", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U9", "201", null)));
		assertEquals("400 GTIN 202 má neznámy typ balenia X", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U9", "202", null)));
		assertEquals("400 V doklade už je UI kód U1", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U1", "100", null)));
		assertEquals("400 Doklad už nie je v stave rozpracovaný", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T2", "U9", "100", null)));
		assertEquals("400 Doklad už neexistuje", Db.refused(() -> rest.trackerCreateRowUi(Db.C, Db.P, "T9", "U9", "100", null)));
		// None of the refused rows was written.
		assertEquals("1", Db.query("SELECT count(*) FROM sktrackr"));
	}

	@Test
	void createRowSsccOncePerTracker() throws Exception {
		CollectorRest rest = tracker();
		rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U1", "100", null);
		String x = rest.trackerCreateRowSscc(Db.C, Db.P, "T1", "S1", null);
		// The SSCC row takes the next number 2, quantity 1 and no item.
		assertEquals("2 S1 1 2 null", Db.query("SELECT xn||' '||sscc||' '||mn||' '||uitype||' '||NVL(kod,'null') FROM sktrackr WHERE xx='" + x + "'"));
		assertEquals("400 V doklade už je kód palety S1", Db.refused(() -> rest.trackerCreateRowSscc(Db.C, Db.P, "T1", "S1", null)));
	}

	@Test
	void trackerRowsWithoutErrorsAndDeleteRow() throws Exception {
		CollectorRest rest = tracker();
		String x1 = rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U1", "100", null);
		// With no packing type, 201 gives I2 quantity 1.
		Db.sql("UPDATE tovbarcode SET balenie=NULL WHERE barcode='201'");
		String x2 = rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U2", "201", null);
		rest.trackerCreateRowUi(Db.C, Db.P, "T1", "U3", "101", null);
		// U3, with an error, is left out of the listing. I2, with no nazov, shows its nazovplu as
		// name.
		Db.sql("UPDATE sktrackr SET error='E' WHERE uicode='U3'");
		assertEquals("{\"count\":2,\"rows\":[{\"id\":\"" + x1 + "\",\"sscc\":null,\"ui\":\"U1\",\"gtin\":\"100\",\"quantity\":1,\"code\":\"I1\",\"name\":\"Jablko\",\"unit\":\"ks\"},"
				+ "{\"id\":\"" + x2 + "\",\"sscc\":null,\"ui\":\"U2\",\"gtin\":\"201\",\"quantity\":1,\"code\":\"I2\",\"name\":\"Hruška dlhý názov\",\"unit\":\"kg\"}]}",
				Db.json(rest.trackerRows(Db.C, Db.P, "T1")));
		// Deleting returns the row's key.
		assertEquals(x1, rest.trackerDeleteRow(Db.C, Db.P, x1));
		assertTrue(Db.json(rest.trackerRows(Db.C, Db.P, "T1")).startsWith("{\"count\":1,"));
	}
}
