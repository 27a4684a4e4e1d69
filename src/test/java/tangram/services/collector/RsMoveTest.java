/*
 * Exercises place-move documents: creating one, saving and editing its records, listing open
 * documents and their rows, finishing, which shifts rsstav stock between places, and deleting.
 * places() seeds item I1 with 10 of lot A1 and 5 without a lot on M1. record() wraps attributes
 * into one rec element for saveRsMoveRecord and returns the record id later calls take. Each test
 * creates its own document before saving records into it.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RsMoveTest {

	/** Places M1..M3 of S1 and X1 of S2; I1 stock on M1: lot A1 10 and 5 without a lot. */
	private static CollectorRest places() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO c_skdok VALUES('ZM','I')", "INSERT INTO tovary(xx,nazov) VALUES('I1','Jablko')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M1','Miesto 1','S1')", "INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M2','Miesto 2','S1')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M3','Miesto 3','S1')", "INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('X1','Iný','S2')",
				"INSERT INTO rsstav VALUES('L1',1,'I1','S1','M1','A1',NULL,DATE '2027-05-01',10)",
				"INSERT INTO rsstav VALUES('L2',1,'I1','S1','M1',NULL,NULL,NULL,5)");
		return rest;
	}

	private static String record(CollectorRest rest, String rec) throws Exception {
		return rest.saveRsMoveRecord(Db.C, Db.P, Db.xml("<rec " + rec + "/>"));
	}

	@Test
	void createDocNumbersWithinTheYear() throws Exception {
		CollectorRest rest = places();
		// OLD is dated the day before this year began with cdok 7, yet the new document gets 1 and
		// the next 2, so numbering restarts each year.
		Db.sql("INSERT INTO skladh(xx,datum,druhdok,cdok) VALUES('OLD',DATE_TRUNC('YEAR',SYSDATE)-1,'ZM',7)");
		String id = rest.createDocRsMove(Db.C, Db.P);
		assertEquals("I 0 ZM 1 C1", Db.query("SELECT kategoria||' '||rsstav||' '||druhdok||' '||cdok||' '||xio FROM skladh WHERE xx='" + id + "' AND datum=TRUNC(SYSDATE)"));
		assertEquals("2", Db.query("SELECT cdok FROM skladh WHERE xx='" + rest.createDocRsMove(Db.C, Db.P) + "'"));
	}

	@Test
	void recordSaveWritesAMoveRecord() throws Exception {
		CollectorRest rest = places();
		String id = rest.createDocRsMove(Db.C, Db.P);
		String z = record(rest, "idh='" + id + "' item='I1' quantity='4' place_out='M1' place_in='M2' batch='A1' expire='2027-05-01'");
		// The saved row has mnp 0 and mnv 4, store S1 taken from the collector, xh '*' and the
		// collector as device.
		assertEquals("* " + id + " S1 I1 0 4 M1 M2 A1 C1", Db.query("SELECT xh||' '||skladhxx||' '||sklad||' '||kod||' '||mnp||' '||mnv||' '||miesto||' '||miesto2||' '||sarza||' '||device FROM skladz WHERE xx='" + z + "'"));
		// Passing idz updates that record and returns its id; leaving out place_in clears miesto2
		// to null.
		assertEquals(z, record(rest, "idz='" + z + "' idh='" + id + "' item='I1' quantity='3' place_out='M1'"));
		assertEquals("3 null", Db.query("SELECT mnv||' '||NVL(miesto2,'null') FROM skladz WHERE xx='" + z + "'"));
	}

	@Test
	void recordSaveRefusals() throws Exception {
		CollectorRest rest = places();
		String id = rest.createDocRsMove(Db.C, Db.P);
		String rec = "idh='" + id + "' item='I1' ";
		// Both the source and the target place are checked against the collector's store S1.
		assertEquals("500 Miesto 'X1' je v sklade 'S2', Collector má v konfigurácii sklad 'S1'", Db.refused(() -> record(rest, rec + "quantity='1' place_out='X1'")));
		assertEquals("500 Miesto 'X1' je v sklade 'S2', Collector má v konfigurácii sklad 'S1'", Db.refused(() -> record(rest, rec + "quantity='1' place_out='M1' place_in='X1'")));
		assertEquals("400 Miesto výberu 'M1' je rovnaké ako nové miesto uloženia", Db.refused(() -> record(rest, rec + "quantity='1' place_out='M1' place_in='M1'")));
		assertEquals("400 Záznam presunu nemá množstvo", Db.refused(() -> record(rest, rec + "quantity='0' place_out='M1'")));
		assertEquals("400 V XML vetve 'rec' chýba hodnota place_out", Db.refused(() -> record(rest, rec + "quantity='1'")));
		// With rsstav 3, and later kategoria 'A' as well, the category message wins, so the
		// category is checked before the state.
		Db.sql("UPDATE skladh SET rsstav='3'");
		assertEquals("400 Skladový doklad už nie je rozpracovaný doklad", Db.refused(() -> record(rest, rec + "quantity='1' place_out='M1'")));
		Db.sql("UPDATE skladh SET kategoria='A'");
		assertEquals("400 Skladový doklad nie je kategorie Zmena miesta", Db.refused(() -> record(rest, rec + "quantity='1' place_out='M1'")));
	}

	@Test
	void docsAndRowsOfOpenMoves() throws Exception {
		CollectorRest rest = places();
		String id = rest.createDocRsMove(Db.C, Db.P);
		Db.sql("INSERT INTO skladh(xx,datum,druhdok,cdok,rsstav) VALUES('DONE',TRUNC(SYSDATE),'ZM',9,'3')");
		record(rest, "idh='" + id + "' item='I1' quantity='4' place_out='M1' place_in='M2'");
		// DONE, in state 3, is left out; doc joins date, kind and number, and rowscount counts the
		// one saved record.
		assertTrue(Db.json(rest.rsDocs(Db.C, Db.P)).matches("\\{\"count\":1,\"rows\":\\[\\{\"id\":\"" + id + "\",\"doc\":\"[0-9.]+ ZM/1\",\"creator\":\"C1\",\"notice\":null,\"rowscount\":1}]}"));
		assertTrue(Db.json(rest.rsRows(Db.C, Db.P, id, "3")).startsWith("{\"count\":1,\"rows\":[{\"id\":"), id);
		assertTrue(Db.json(rest.rsRows(Db.C, Db.P, id, "0")).contains("\"r\":1,\"quantity\":4,\"code\":\"I1\",\"notice\":null,\"store\":\"S1\",\"place_out\":\"M1\",\"place_in\":\"M2\""));
		// Orderings "0" and "3" are accepted, "4" is refused with 500.
		assertEquals("500 Nepodporovaný typ usporiadania '4'", Db.refused(() -> rest.rsRows(Db.C, Db.P, id, "4")));
	}

	@Test
	void updateRowSetsTheTargetPlace() throws Exception {
		CollectorRest rest = places();
		String id = rest.createDocRsMove(Db.C, Db.P);
		String z = record(rest, "idh='" + id + "' item='I1' quantity='4' place_out='M1'");
		// The new target goes to miesto2 and xc becomes 2; a target equal to the source or in
		// another store is refused, as on save.
		assertEquals("OK", rest.updateRowRsMove(Db.C, Db.P, z, "M3"));
		assertEquals("M3 2", Db.query("SELECT miesto2||' '||xc FROM skladz"));
		assertEquals("400 Miesto výberu 'M1' je rovnaké ako nové miesto uloženia", Db.refused(() -> rest.updateRowRsMove(Db.C, Db.P, z, "M1")));
		assertEquals("500 Miesto 'X1' je v sklade 'S2' má byť zo skladu 'S1'", Db.refused(() -> rest.updateRowRsMove(Db.C, Db.P, z, "X1")));
	}

	@Test
	void finishMovesTheStockOfEachLot() throws Exception {
		CollectorRest rest = places();
		String id = rest.createDocRsMove(Db.C, Db.P);
		record(rest, "idh='" + id + "' item='I1' quantity='4' place_out='M1' place_in='M2' batch='A1' expire='2027-05-01'");
		record(rest, "idh='" + id + "' item='I1' quantity='5' place_out='M1' place_in='M3'");
		assertEquals("OK", rest.finishDocRsMove(Db.C, Db.P, id));
		// On M1, 10 - 4 leaves 6 of A1 and 5 - 5 leaves 0 without a lot; M2 gains 4 of A1 and M3
		// gains 5.
		assertEquals("M1 A1 6,M1 - 0,M2 A1 4,M3 - 5", Db.query("SELECT miesto||' '||NVL(sarza,'-')||' '||stav FROM rsstav ORDER BY miesto,sarza"));
		// The moved lot keeps its expiry and no made date, with percent 100.
		assertTrue(Db.json(rest.rsStock(Db.C, Db.P, "I1", "S1")).contains("{\"quantity\":4,\"batch\":\"A1\",\"made\":null,\"expire\":\"2027-05-01\",\"percent\":100,\"place\":\"M2\""));
		assertEquals("3", Db.query("SELECT rsstav FROM skladh WHERE xx='" + id + "'"));
		// A second finish is refused as the document is in state 3, and the stock query repeats to
		// prove nothing moved twice.
		assertEquals("400 Skladový doklad '" + id + "' nie je v stave '0', je v stave '3'", Db.refused(() -> rest.finishDocRsMove(Db.C, Db.P, id)));
		assertEquals("M1 A1 6,M1 - 0,M2 A1 4,M3 - 5", Db.query("SELECT miesto||' '||NVL(sarza,'-')||' '||stav FROM rsstav ORDER BY miesto,sarza"));
	}

	@Test
	void deleteOnlyAnEmptyOpenMove() throws Exception {
		CollectorRest rest = places();
		String id = rest.createDocRsMove(Db.C, Db.P);
		String z = record(rest, "idh='" + id + "' item='I1' quantity='4' place_out='M1'");
		// A document with records cannot be deleted; a record can only be deleted while its
		// document is in state 0, after which the empty document goes and no skladh row is left.
		assertEquals("500 Skladový doklad '" + id + "' nie je prázdny", Db.refused(() -> rest.deleteDocRsMove(Db.C, Db.P, id)));
		Db.sql("UPDATE skladh SET rsstav='3'");
		assertEquals("400 Doklad už nie je možné šaržovať", Db.refused(() -> rest.deleteSklRecord(Db.C, Db.P, z)));
		Db.sql("UPDATE skladh SET rsstav='0'");
		assertEquals("OK", rest.deleteSklRecord(Db.C, Db.P, z));
		assertEquals("OK", rest.deleteDocRsMove(Db.C, Db.P, id));
		assertEquals("0", Db.query("SELECT count(*) FROM skladh"));
	}
}
