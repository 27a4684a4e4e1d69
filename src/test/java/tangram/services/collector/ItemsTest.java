/*
 * Tests the item answers of CollectorRest: code lists, items with price, flags and barcode, item
 * details, and the barcode and location writes. Each test starts from Db.fresh(), then items()
 * seeds a shared catalogue. Collector settings change with plain UPDATEs on api_collector between
 * calls, and later calls answer accordingly. Results are compared as JSON text from Db.json.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ItemsTest {

	/**
	 * Seeds I1 with main barcode 222 and non-main 111, I2 without barcodes, and inactive I3 whose
	 * barcode 333 must not show. For I1, P1 to P3 run from five days ago to five days ahead and P4
	 * ended yesterday; for I2, P5 and P6 are both current but P6 starts three days later.
	 */
	private static CollectorRest items() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO c_sklady(xx,nazov,f_rs) VALUES('S1','Sklad 1','AB')",
				"INSERT INTO tovary(xx,nazov,mj,flg_rs) VALUES('I1','Jablko','ks','A')",
				"INSERT INTO tovary(xx,nazov,mj) VALUES('I2','Hruška','kg')",
				"INSERT INTO tovary(xx,nazov,neaktivna) VALUES('I3','Staré','A')",
				"INSERT INTO tovbarcode(xx,kod,barcode,hlavny) VALUES('B1','I1','222','A')",
				"INSERT INTO tovbarcode(xx,kod,barcode) VALUES('B2','I1','111')",
				"INSERT INTO tovbarcode(xx,kod,barcode,hlavny) VALUES('B3','I3','333','A')",
				"INSERT INTO tovceny VALUES('P1','I1','CK','A',10,12,20,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
				"INSERT INTO tovceny VALUES('P2','I1','CK','B',9,10.8,NULL,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
				"INSERT INTO tovceny VALUES('P3','I1','CK','C',1,1.2,NULL,20,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
				"INSERT INTO tovceny VALUES('P4','I1','CK','A',2,2.4,NULL,20,TRUNC(SYSDATE)-9,TRUNC(SYSDATE)-1)",
				"INSERT INTO tovceny VALUES('P5','I2','CK','A',5,6,NULL,10,TRUNC(SYSDATE)-5,TRUNC(SYSDATE)+5)",
				"INSERT INTO tovceny VALUES('P6','I2','CK','A',5,7,NULL,10,TRUNC(SYSDATE)-2,TRUNC(SYSDATE)+5)");
		return rest;
	}

	@Test
	void listsOfCentresContractsAndCalctagsFollowTheCollectorsPermission() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO c_str VALUES('ST1','Stredisko',NULL)", "INSERT INTO c_str VALUES('ST2','Zrušené','A')",
				"INSERT INTO c_zak VALUES('Z1','Zákazka',NULL)", "INSERT INTO c_kp VALUES('K1','Kalkulácia',NULL)");
		// Without povolit_str, povolit_zak and povolit_kp all three lists answer empty rather than
		// refuse; once permitted, ST2, marked in its third column, stays out, hence count 1.
		assertEquals("{\"count\":0,\"rows\":[]}", Db.json(rest.centres(Db.C, Db.P)));
		assertEquals("{\"count\":0,\"rows\":[]}", Db.json(rest.contracts(Db.C, Db.P)));
		assertEquals("{\"count\":0,\"rows\":[]}", Db.json(rest.calctags(Db.C, Db.P)));
		Db.sql("UPDATE api_collector SET povolit_str='A',povolit_zak='A',povolit_kp='A'");
		assertEquals("{\"count\":1,\"rows\":[{\"c\":\"ST1\",\"n\":\"Stredisko\"}]}", Db.json(rest.centres(Db.C, Db.P)));
		assertEquals("{\"count\":1,\"rows\":[{\"c\":\"Z1\",\"n\":\"Zákazka\"}]}", Db.json(rest.contracts(Db.C, Db.P)));
		assertEquals("{\"count\":1,\"rows\":[{\"c\":\"K1\",\"n\":\"Kalkulácia\"}]}", Db.json(rest.calctags(Db.C, Db.P)));
	}

	@Test
	void itemsListsActiveItemsWithMainBarcode() throws Exception {
		String json = Db.json(items().items(Db.C, Db.P));
		// Count 2 because I3 is inactive; p is null while the collector has no censkup, and b is
		// main barcode 222, not 111.
		assertTrue(json.startsWith("{\"count\":2,\"rows\":[{\"c\":\"I1\",\"n\":\"Jablko\",\"p\":null,\"u\":\"ks\""), json);
		assertTrue(json.contains("\"f\":null,\"b\":\"222\""), json);
		assertTrue(json.contains("{\"c\":\"I2\",\"n\":\"Hruška\""), json);
	}

	@Test
	void itemsPriceIsTheLowestAfterDiscountThenTheLatest() throws Exception {
		CollectorRest rest = items();
		Db.sql("UPDATE api_collector SET censkup='CK'");
		String json = Db.json(rest.items(Db.C, Db.P));
		// Expected 12 is P1's second value, with P4 out of its date range; for I2 the 7 is P6, the
		// later-starting of its two current prices.
		assertTrue(json.contains("\"c\":\"I1\",\"n\":\"Jablko\",\"p\":12,"), json);
		assertTrue(json.contains("\"c\":\"I2\",\"n\":\"Hruška\",\"p\":7,"), json);
	}

	@Test
	void itemsFlagsFromConfigStoreAndItem() throws Exception {
		CollectorRest rest = items();
		// The config value separates entries by both ';' and a newline. With S1's f_rs 'AB' and
		// I1's flg_rs 'A', I1 gets "AE" and I2, without flg_rs, "E"; RS_ON=N turns I1's flags back
		// to null.
		Db.sql("INSERT INTO tn_cfg VALUES('CFG_SKLAD','RS_ON=A;RS_SARZA=A;RS_D_VYROBA=A\nRS_D_SPOTREBA=A;RS_SSCC=A')");
		String json = Db.json(rest.items(Db.C, Db.P));
		assertTrue(json.contains("\"f\":\"AE\",\"b\":\"222\""), json);
		assertTrue(json.contains("\"l\":null,\"f\":\"E\",\"b\":null"), json);
		Db.sql("UPDATE tn_cfg SET hodnota='RS_ON=N;RS_SARZA=A;RS_SSCC=A'");
		assertTrue(Db.json(rest.items(Db.C, Db.P)).contains("\"f\":null,\"b\":\"222\""));
	}

	@Test
	void itemsAndBarcodesKeepTheUserFilterInsideTheActiveItems() throws Exception {
		CollectorRest rest = items();
		// Doubled quotes escape the SQL literal. The filter names inactive I3 too, yet only I1 is
		// answered and 333 is absent, so the filter narrows the active items without widening
		// them.
		Db.sql("UPDATE api_collector SET flt_tovary='T.xx=''I1'' OR T.xx=''I3'''");
		assertTrue(Db.json(rest.items(Db.C, Db.P)).startsWith("{\"count\":1,\"rows\":[{\"c\":\"I1\""));
		assertEquals("{\"count\":2,\"rows\":[{\"c\":\"I1\",\"b\":\"222\",\"m\":\"A\",\"p\":null},{\"c\":\"I1\",\"b\":\"111\",\"m\":null,\"p\":null}]}",
				Db.json(rest.barcodes(Db.C, Db.P)));
	}

	@Test
	void itemDetailsWithPriceAndStock() throws Exception {
		CollectorRest rest = items();
		// Stock 7 is the S1 row; the 9 in S2 is not the collector's store.
		Db.sql("UPDATE api_collector SET censkup='CK'", "INSERT INTO skdisp VALUES('D1','I1','S1',7)", "INSERT INTO skdisp VALUES('D2','I1','S2',9)");
		String json = Db.json(rest.itemDetails(Db.C, Db.P, "I1"));
		assertTrue(json.startsWith("{\"count\":1,\"rows\":[{\"name\":\"Jablko\",\"price\":12,\"vat\":20,\"stock\":7,\"unit\":\"ks\""), json);
		assertEquals("400 Chýba parameter 'code'", Db.refused(() -> rest.itemDetails(Db.C, Db.P, null)));
	}

	@Test
	void barcodeAssignMakesOnlyTheFirstMain() throws Exception {
		CollectorRest rest = items();
		// The expected rows show 900 with hlavny and balenie 'A' and 901 with both null, and the
		// repeated 900 call leaves one row per barcode, each with xio C1.
		rest.barcodeAssign(Db.C, Db.P, "900", "I2", "A");
		rest.barcodeAssign(Db.C, Db.P, "901", "I2", "");
		rest.barcodeAssign(Db.C, Db.P, "900", "I2", "A");
		assertEquals("900|A|A|C1,901|null|null|C1", Db.query("SELECT barcode||'|'||NVL(hlavny,'null')||'|'||NVL(balenie,'null')||'|'||xio FROM tovbarcode WHERE kod='I2' ORDER BY barcode"));
	}

	@Test
	void locationAssignSetsTheLocation() throws Exception {
		CollectorRest rest = items();
		assertEquals("OK", rest.locationAssign(Db.C, Db.P, "I1", "R-01"));
		// Besides lokacia the write sets xc to 2 and xuo to the collector; unknown I9 is refused
		// with 400.
		assertEquals("R-01 2 C1", Db.query("SELECT lokacia||' '||xc||' '||xuo FROM tovary WHERE xx='I1'"));
		assertEquals("400 Tovar I9 bol medzičasom zmazaný", Db.refused(() -> rest.locationAssign(Db.C, Db.P, "I9", "R-01")));
	}
}
