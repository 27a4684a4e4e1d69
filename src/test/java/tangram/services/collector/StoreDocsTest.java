/*
 * Exercises the store-document endpoints of CollectorRest: listing and checking documents, listing
 * rows, saving and deleting batch records in skladz, and closing a document. Each test builds a
 * new fixture with doc() and runs its calls in order, because records saved earlier change later
 * listings, counts and refusals.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StoreDocsTest {

	/** Document D1 (receiving SR1, issuing SR2, SR3 linked to an OBV row, inactive SR4), D2 in '2', move M. */
	private static CollectorRest doc() throws Exception {
		CollectorRest rest = Db.fresh();
		// F1 has minexp 30. M1 and M2 are places in S1, and X1 is in S2. The two rsstav lots of I2
		// lie in M1 and M2 and expire 20 and 45 days from today. D3 is 400 days old.
		Db.sql("INSERT INTO firmy(xx,nazov1,minexp) VALUES('F1','Firma',30)",
				"INSERT INTO tovary(xx,nazov,lokacia) VALUES('I1','Jablko','L-2')", "INSERT INTO tovary(xx,nazov,lokacia) VALUES('I2','Hruška','L-1')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M1','Miesto 1','S1')", "INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M2','Miesto 2','S1')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('X1','Iný sklad','S2')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav,firma,popis) VALUES('D1',TRUNC(SYSDATE),'PR',5,'A','4','F1','p')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('D2',TRUNC(SYSDATE)-1,'VY',6,'B','2')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('D3',TRUNC(SYSDATE)-400,'PR',1,'A','4')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria,rsstav) VALUES('M',TRUNC(SYSDATE),'ZM',1,'I','4')",
				"INSERT INTO skladr(xx,xh,xn,sklad,kod,mnp,mnv) VALUES('SR1','D1',1,'S1','I1',10,0)",
				"INSERT INTO skladr(xx,xh,xn,sklad,kod,mnp,mnv) VALUES('SR2','D1',2,'S1','I2',0,4)",
				"INSERT INTO skladr(xx,xh,xn,sklad,kod,mnp,mnv,obvxx) VALUES('SR3','D1',3,'S1','I1',0,2,'VR1')",
				"INSERT INTO skladr(xx,xh,xn,sklad,kod,mnp,mnv,info_flag) VALUES('SR4','D1',4,'S1','I2',1,0,'X')",
				"INSERT INTO skladr(xx,xh,xn,sklad,kod,mnp,mnv) VALUES('SR5','D2',1,'S1','I1',0,1)",
				"INSERT INTO obvh(xx,datum,druhdok,cdok) VALUES('V1',DATE '2026-12-01','VY',8)",
				"INSERT INTO obvr(xx,xh,xn,mn) VALUES('VR1','V1',10,2)",
				"INSERT INTO rsstav VALUES('L1',1,'I2','S1','M1',NULL,TRUNC(SYSDATE)-80,TRUNC(SYSDATE)+20,5)",
				"INSERT INTO rsstav VALUES('L2',1,'I2','S1','M2',NULL,TRUNC(SYSDATE)-55,TRUNC(SYSDATE)+45,5)");
		return rest;
	}

	/**
	 * The reply is the new skladz key, which a later call can send back as idz to update that
	 * record.
	 */
	private static String record(CollectorRest rest, String rec) throws Exception {
		return rest.saveSklRecord(Db.C, Db.P, Db.xml("<rec " + rec + "/>"));
	}

	@Test
	void sklDocsByRsFilter() throws Exception {
		CollectorRest rest = doc();
		// Read from the database so the expected text matches the day the test runs.
		String d0 = Db.query("SELECT to_char(SYSDATE,'DD.MM.YYYY') FROM DUAL");
		// Filter 0 lists D1 alone, though D3 and M share its status 4. The notice is the firm key
		// and name, a newline, then popis.
		assertEquals("{\"count\":1,\"rows\":[{\"id\":\"D1\",\"doc\":\"" + d0 + " PR/5\",\"status\":\"4\",\"notice\":\"F1 Firma\\np\"}]}",
				Db.json(rest.sklDocs(Db.C, Db.P, "0")));
		assertTrue(Db.json(rest.sklDocs(Db.C, Db.P, "1")).startsWith("{\"count\":1,\"rows\":[{\"id\":\"D2\""));
		Db.sql("UPDATE api_collector SET druhy_skl='VY'");
		assertTrue(Db.json(rest.sklDocs(Db.C, Db.P, "2")).startsWith("{\"count\":1,\"rows\":[{\"id\":\"D2\""));
	}

	@Test
	void sklInfoAndItsRowChecks() throws Exception {
		CollectorRest rest = doc();
		// The reply is the doc text, category and status joined by pipes.
		assertTrue(rest.sklInfo(Db.C, Db.P, "D1").endsWith(" PR/5|A|4"));
		assertTrue(rest.sklInfo(Db.C, Db.P, "M").endsWith(" ZM/1|I|4"));
		// With the store fixed to S2, D1 is refused, since all its rows are in S1.
		Db.sql("UPDATE api_collector SET fixny_sklad='A',sklad='S2'");
		assertEquals("500 Doklad neobsahuje žiaden riadok pre sklad 'S2'", Db.refused(() -> rest.sklInfo(Db.C, Db.P, "D1")));
		Db.sql("UPDATE skladr SET info_flag='X' WHERE xh='D2'");
		assertEquals("500 Doklad neobsahuje žiaden riadok pre šaržovanie", Db.refused(() -> rest.sklInfo(Db.C, Db.P, "D2")));
		// The store goes back to S1, so the empty item code on SR1 is what D1 is refused for.
		Db.sql("UPDATE skladr SET kod=NULL WHERE xx='SR1'", "UPDATE api_collector SET sklad='S1'");
		assertEquals("500 Doklad obsahuje prázdne kódy tovarov", Db.refused(() -> rest.sklInfo(Db.C, Db.P, "D1")));
		// D3 is still in skladh, yet sklInfo answers that it no longer exists.
		assertEquals("500 Doklad už neexistuje", Db.refused(() -> rest.sklInfo(Db.C, Db.P, "D3")));
	}

	@Test
	void sklRowsWithOrderLinkAndSuggestedPlace() throws Exception {
		CollectorRest rest = doc();
		record(rest, "idr='SR1' item='I1' quantity='3'");
		String json = Db.json(rest.sklRows(Db.C, Db.P, "D1", "0"));
		// SR4, with info_flag X, is left out. qr is mnp minus mnv, so SR2 gives 0 - 4 = -4, and qz
		// is the 3 just saved.
		assertTrue(json.startsWith("{\"count\":3,\"rows\":[{\"id\":\"SR1\",\"r\":1,\"store\":\"S1\",\"code\":\"I1\",\"qr\":10,\"qz\":3,\"notice\":null,\"e\":null,\"f\":null,"
				+ "\"name\":\"Jablko\""), json);
		assertTrue(json.contains("\"exo\":30,\"b\":null,\"o_doc\":null,\"o_mn\":null}"), json);
		// SR3's link VR1 gives o_doc from obvh's date, druhdok and cdok plus obvr's xn 10, and
		// o_mn from obvr's mn 2.
		assertTrue(json.contains("\"exo\":30,\"b\":null,\"o_doc\":\"01.12.2026 VY/8 (r.10)\",\"o_mn\":2}"), json);
		assertTrue(Db.json(rest.sklRows(Db.C, Db.P, "D1", "3")).contains("\"id\":\"SR2\",\"r\":2,\"store\":\"S1\",\"code\":\"I2\",\"qr\":-4,\"qz\":null,\"notice\":null,\"e\":\"L-1\""));
		// Mode 4 suggests M2 for the issuing row SR2, whose lot lasts 45 days, not M1 at 20 days,
		// while minexp is 30. At minexp -5 it suggests M1 and exo reads -1.
		json = Db.json(rest.sklRows(Db.C, Db.P, "D1", "4"));
		assertTrue(json.contains("\"id\":\"SR2\",\"r\":2,\"store\":\"S1\",\"code\":\"I2\",\"qr\":-4,\"qz\":null,\"notice\":null,\"e\":\"M2\""), json);
		assertTrue(json.contains("\"id\":\"SR1\",\"r\":1,\"store\":\"S1\",\"code\":\"I1\",\"qr\":10,\"qz\":3,\"notice\":null,\"e\":null"), json);
		Db.sql("UPDATE firmy SET minexp=-5");
		json = Db.json(rest.sklRows(Db.C, Db.P, "D1", "4"));
		assertTrue(json.contains("\"e\":\"M1\"") && json.contains("\"exo\":-1"), json);
		Db.sql("UPDATE skladh SET kategoria='C' WHERE xx='D1'");
		assertTrue(Db.json(rest.sklRows(Db.C, Db.P, "D1", "1")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"SR3\""));
	}

	@Test
	void sklRecordSaveSignRulesAndChecks() throws Exception {
		CollectorRest rest = doc();
		String z1 = record(rest, "idr='SR1' item='I1' quantity='3' place='M1' batch='B1' made='2026-01-02' expire='2027-01-02' notice='n'");
		record(rest, "idr='SR1' item='I1' quantity='-1'");
		String z3 = record(rest, "idr='SR2' item='I2' quantity='-2'");
		record(rest, "idr='SR2' item='I2' quantity='1'");
		// On receiving SR1 the quantities 3 and -1 go to mnp as sent. On issuing SR2, -2 and 1 go
		// to mnv negated, as 2 and -1. xn counts each row's records from 1.
		assertEquals("3 0 M1 B1 2026-01-02 2027-01-02 n C1 1,-1 0      C1 2,0 2      C1 1,0 -1      C1 2",
				Db.query("SELECT mnp||' '||mnv||' '||miesto||' '||sarza||' '||to_char(d_vyroba,'YYYY-MM-DD')||' '||to_char(d_spotreba,'YYYY-MM-DD')||' '||poznamka||' '||device||' '||xn FROM skladz ORDER BY xh,xx"));
		// Sending idz updates the same record and returns its key; xc then reads 2.
		assertEquals(z1, record(rest, "idz='" + z1 + "' idr='SR1' item='I1' quantity='5'"));
		assertEquals("5 2", Db.query("SELECT mnp||' '||xc FROM skladz WHERE xx='" + z1 + "'"));
		// The quantity is reported as sent, -2, not as the stored mnv 2.
		assertTrue(Db.json(rest.sklItemPlaces(Db.C, Db.P, "SR2")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"" + z3 + "\",\"quantity\":-2,"));
		// Refused: an item other than the row's, a place in another store, an unknown place, and a
		// save once D1 is in status 3.
		assertEquals("500 V riadku dokladu je kód tovaru 'I1', v zázname je 'I2'", Db.refused(() -> record(rest, "idr='SR1' item='I2' quantity='1'")));
		assertEquals("500 Miesto 'X1' je v sklade 'S2', v riadku dokladu je sklad 'S1'", Db.refused(() -> record(rest, "idr='SR1' item='I1' quantity='1' place='X1'")));
		assertEquals("400 Miesto 'Q' nie je v zozname skladových miest", Db.refused(() -> record(rest, "idr='SR1' item='I1' quantity='1' place='Q'")));
		Db.sql("UPDATE skladh SET rsstav='3' WHERE xx='D1'");
		assertEquals("400 Skladový doklad už nie je možné šaržovať", Db.refused(() -> record(rest, "idr='SR1' item='I1' quantity='1'")));
	}

	@Test
	void sklRecordDeletes() throws Exception {
		CollectorRest rest = doc();
		String z1 = record(rest, "idr='SR1' item='I1' quantity='3'");
		record(rest, "idr='SR2' item='I2' quantity='-2'");
		record(rest, "idr='SR2' item='I2' quantity='-1'");
		// The row-wide delete removes both SR2 records and the single delete removes z1, leaving
		// skladz empty.
		assertEquals("OK", rest.deleteSklRecords(Db.C, Db.P, "SR2"));
		assertEquals("OK", rest.deleteSklRecord(Db.C, Db.P, z1));
		assertEquals("0", Db.query("SELECT count(*) FROM skladz"));
		assertEquals("400 Záznam už neexistuje", Db.refused(() -> rest.deleteSklRecord(Db.C, Db.P, z1)));
		String z2 = record(rest, "idr='SR5' item='I1' quantity='-1'");
		// In status 3 both deletes are refused, each with its own message.
		Db.sql("UPDATE skladh SET rsstav='3' WHERE xx='D2'");
		assertEquals("400 Doklad už nie je možné šaržovať", Db.refused(() -> rest.deleteSklRecord(Db.C, Db.P, z2)));
		assertEquals("400 Skladový doklad už nie je možné šaržovať", Db.refused(() -> rest.deleteSklRecords(Db.C, Db.P, "SR5")));
	}

	@Test
	void sklDocStoragingThenDoneOnlyWithAllRowsRecorded() throws Exception {
		CollectorRest rest = doc();
		// D1 moves from status 4 to 2; a second call quotes the expected and the found status.
		assertEquals("OK", rest.sklDocStoraging(Db.C, Db.P, "D1"));
		assertEquals("400 Skladový doklad 'D1' nie je v stave '4', je v stave '2'", Db.refused(() -> rest.sklDocStoraging(Db.C, Db.P, "D1")));
		record(rest, "idr='SR1' item='I1' quantity='10'");
		// SR2 and SR3 still lack a record; SR4, with info_flag X, is not counted.
		assertEquals("500 Doklad sa nemôže uzatvoriť, niektoré riadky nemajú záznam o množstve, počet: 2", Db.refused(() -> rest.sklDocDone(Db.C, Db.P, "D1")));
		record(rest, "idr='SR2' item='I2' quantity='-4'");
		record(rest, "idr='SR3' item='I1' quantity='-2'");
		assertEquals("OK", rest.sklDocDone(Db.C, Db.P, "D1"));
		// Done leaves D1 in status 3 with xc at 3.
		assertEquals("3 3", Db.query("SELECT rsstav||' '||xc FROM skladh WHERE xx='D1'"));
	}
}
