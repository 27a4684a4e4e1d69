/*
 * Exercises CollectorRest's batch calls on the data that batch() inserts. Each test saves or
 * deletes records and then checks JSON listings, the mnv of vk_prikazyr rows, and the exact text
 * of refused calls. Expected numbers follow from the fixture rows, where components R1 and R2 of
 * K1 have norms 5 and 3.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BatchTest {

	/** Batch K1 of product P1 (rsstav 1): row 0, components I1 (norm 5) and I2 (norm 3), a split row; I1 at 20 % on M2, 90 % on M1. */
	private static CollectorRest batch() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO tovary(xx,nazov,mj,lokacia) VALUES('P1','Výrobok','ks',NULL)", "INSERT INTO tovary(xx,nazov,mj,lokacia) VALUES('I1','Múka','kg','L-2')",
				"INSERT INTO tovary(xx,nazov,mj,lokacia) VALUES('I2','Cukor','kg','L-1')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M1','Miesto 1','S1')", "INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('X1','Iný','S2')",
				"INSERT INTO vk_prikazyh VALUES('K1',TRUNC(SYSDATE),'VD',10,'1','S1','P1',10,'dávka')",
				"INSERT INTO vk_prikazyh VALUES('K2',TRUNC(SYSDATE)-1,'VD',2,'2','S1','P1',5,NULL)",
				"INSERT INTO vk_prikazyh VALUES('K3',TRUNC(SYSDATE),'VD',3,'3','S1','P1',5,NULL)",
				"INSERT INTO vk_prikazyr VALUES('R0','K1',0,'S1','P1',NULL,NULL,NULL,NULL,NULL)",
				"INSERT INTO vk_prikazyr VALUES('R1','K1',1,'S1','I1',5,NULL,NULL,'A',NULL)",
				"INSERT INTO vk_prikazyr VALUES('R2','K1',2,'S1','I2',3,NULL,NULL,'A','r2')",
				"INSERT INTO vk_prikazyr VALUES('R3','K1',3,'S1','I2',1,NULL,'A','A',NULL)",
				"INSERT INTO vk_prikazyr VALUES('R9','K3',1,'S1','I1',1,NULL,NULL,'A',NULL)",
				"INSERT INTO rsstav VALUES('L1',1,'I1','S1','M2','A',TRUNC(SYSDATE)-80,TRUNC(SYSDATE)+20,5)",
				"INSERT INTO rsstav VALUES('L2',1,'I1','S1','M1','B',TRUNC(SYSDATE)-10,TRUNC(SYSDATE)+90,5)");
		return rest;
	}

	private static String save(CollectorRest rest, String rec) throws Exception {
		return rest.saveKalRecord(Db.C, Db.P, Db.xml("<rec " + rec + "/>"));
	}

	private static String mnv(String row) throws Exception {
		// The query renders mnv as a whole number, or the text null for a NULL column, so asserts
		// compare strings such as "5" or "null".
		return Db.query("SELECT NVL(TO_CHAR(CAST(mnv AS NUMBER(9))),'null') FROM vk_prikazyr WHERE xx='" + row + "'");
	}

	@Test
	void kalDocsByRsFilter() throws Exception {
		CollectorRest rest = batch();
		// Filter "0" yields only K1, filter "1" only K2, and filter "5" two documents with K1
		// first. doc joins a date with VD/10 from K1's header.
		assertTrue(Db.json(rest.kalDocs(Db.C, Db.P, "0")).matches("\\{\"count\":1,\"rows\":\\[\\{\"id\":\"K1\",\"doc\":\"[0-9.]+ VD/10\",\"status\":\"1\",\"notice\":\"dávka\"}]}"));
		assertTrue(Db.json(rest.kalDocs(Db.C, Db.P, "1")).startsWith("{\"count\":1,\"rows\":[{\"id\":\"K2\""));
		assertTrue(Db.json(rest.kalDocs(Db.C, Db.P, "5")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"K1\""));
	}

	@Test
	void kalHeadWithRowZeroAndItsChecks() throws Exception {
		CollectorRest rest = batch();
		// The head record gives qz 8 next to the header's qh 10, and it is tied to row R0.
		rest.saveKalHeadRecord(Db.C, Db.P, Db.xml("<rec idr='K1' item='P1' quantity='8' place='M1'/>"));
		assertTrue(Db.json(rest.kalHead(Db.C, Db.P, "K1")).contains("\"status\":\"1\",\"store\":\"S1\",\"code\":\"P1\",\"qh\":10,\"qz\":8,\"kalrxx\":\"R0\",\"notice\":\"dávka\",\"f\":null,\"name\":\"Výrobok\""));
		// The updates below accumulate, so each refusal is checked with every earlier change still
		// in place.
		assertEquals("500 Doklad už neexistuje", Db.refused(() -> rest.kalHead(Db.C, Db.P, "K9")));
		Db.sql("UPDATE vk_prikazyr SET polozka=NULL WHERE xx='R2'");
		assertEquals("500 Doklad obsahuje prázdne kódy tovarov", Db.refused(() -> rest.kalHead(Db.C, Db.P, "K1")));
		Db.sql("UPDATE api_collector SET fixny_sklad='A',sklad='S2'");
		assertEquals("500 Doklad neobsahuje žiaden riadok pre sklad 'S2'", Db.refused(() -> rest.kalHead(Db.C, Db.P, "K1")));
		Db.sql("UPDATE vk_prikazyr SET f_rs=NULL");
		assertEquals("500 Doklad neobsahuje žiaden riadok pre šaržovanie", Db.refused(() -> rest.kalHead(Db.C, Db.P, "K1")));
	}

	@Test
	void kalRowsOfComponentsInOrder() throws Exception {
		CollectorRest rest = batch();
		save(rest, "idr='R1' item='I1' quantity='-2' batch='A'");
		// qr is the row's norm as an issue, -5 for R1 and -3 for R2. qz -2 and cz 1 come from the
		// one record saved above, while R2, which has no records, shows qz null and cz 0.
		assertTrue(Db.json(rest.kalRows(Db.C, Db.P, "K1", "0")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"R1\",\"r\":1,\"store\":\"S1\",\"code\":\"I1\",\"qr\":-5,\"qz\":-2,\"cz\":1,\"notice\":null,\"e\":null,"));
		assertTrue(Db.json(rest.kalRows(Db.C, Db.P, "K1", "3")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"R2\",\"r\":2,\"store\":\"S1\",\"code\":\"I2\",\"qr\":-3,\"qz\":null,\"cz\":0,\"notice\":\"r2\",\"e\":\"L-1\""));
		// With filter "4", e is a place: M2 wins for I1 because lot L1 expires in 20 days and L2
		// in 90.
		assertTrue(Db.json(rest.kalRows(Db.C, Db.P, "K1", "4")).contains("\"code\":\"I1\",\"qr\":-5,\"qz\":-2,\"cz\":1,\"notice\":null,\"e\":\"M2\""));
		// each row's place is ranked by its own item's warranty: lots with a made date only
		Db.sql("UPDATE tovary SET zardni=11 WHERE xx='I1'", "UPDATE tovary SET zardni=100 WHERE xx='I2'",
				"INSERT INTO rsstav VALUES('L3',1,'I1','S1','M4',NULL,TRUNC(SYSDATE)-10,NULL,5)",
				"INSERT INTO rsstav VALUES('L4',1,'I2','S1','M5',NULL,TRUNC(SYSDATE)-10,NULL,5)",
				"INSERT INTO rsstav VALUES('L5',1,'I2','S1','M6',NULL,TRUNC(SYSDATE)-80,TRUNC(SYSDATE)+20,5)");
		// Traced: I1's lot L3 on M4 lasts -10+11=1 day, which is earlier than L1's 20, so e is M4.
		// For I2, L4 on M5 lasts -10+100=90 days, which is later than L5's 20, so e is M6.
		String json = Db.json(rest.kalRows(Db.C, Db.P, "K1", "4"));
		assertTrue(json.contains("\"code\":\"I1\",\"qr\":-5,\"qz\":-2,\"cz\":1,\"notice\":null,\"e\":\"M4\"") && json.contains("\"code\":\"I2\",\"qr\":-3,\"qz\":null,\"cz\":0,\"notice\":\"r2\",\"e\":\"M6\""), json);
		// An unknown batch is refused with 400 here, while kalHead answers 500 for the same case.
		assertEquals("400 Výrobná dávka už neexistuje", Db.refused(() -> rest.kalRows(Db.C, Db.P, "K9", "0")));
	}

	@Test
	void kalRecordSaveAndRecords() throws Exception {
		CollectorRest rest = batch();
		String z = save(rest, "idr='R1' item='I1' quantity='-4' place='M1' batch='A' expire='2027-03-01' notice='n'");
		save(rest, "idr='R1' item='I1' quantity='-1' batch='B'");
		// mnv sums the issued amounts: 4 + 1 = 5.
		assertEquals("5", mnv("R1"));
		assertTrue(Db.json(rest.kalItemPlaces(Db.C, Db.P, "R1")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"" + z + "\",\"quantity\":-4,\"place\":\"M1\",\"batch\":\"A\",\"made\":null,\"expire\":\"2027-03-01\",\"sscc\":null,\"notice\":\"n\"}"));
		// Passing idz edits the record in place and returns the same id; 3 + 1 gives 4.
		assertEquals(z, save(rest, "idz='" + z + "' idr='R1' item='I1' quantity='-3' place='M1' batch='A' expire='2027-03-01'"));
		assertEquals("4", mnv("R1"));
		assertEquals("400 V riadku výrobnej dávky je kód tovaru 'I1', v zázname je 'I2'", Db.refused(() -> save(rest, "idr='R1' item='I2' quantity='-1'")));
		assertEquals("400 Miesto 'X1' je v sklade 'S2', v riadku výrobnej dávky je sklad 'S1'", Db.refused(() -> save(rest, "idr='R1' item='I1' quantity='-1' place='X1'")));
		// R9 belongs to K3, whose header status is '3', and saving on it is refused.
		assertEquals("400 Výrobnú dávku už nie je možné šaržovať", Db.refused(() -> save(rest, "idr='R9' item='I1' quantity='-1'")));
	}

	@Test
	void kalRecordReturnsAndEditsAreCheckedPerLot() throws Exception {
		CollectorRest rest = batch();
		String z = save(rest, "idr='R1' item='I1' quantity='-4' batch='A'");
		// A positive quantity is a return for lot A, so 4 issued minus 1 returned leaves 3.
		save(rest, "idr='R1' item='I1' quantity='1' batch='A'");
		assertEquals("3", mnv("R1"));
		// Returning 4 when 3 are still issued for lot A is refused; lot B was never issued, so any
		// return of it is refused.
		assertEquals("500 Vrátené nemôže byť viac ako bolo vydané pre zadané RS údaje", Db.refused(() -> save(rest, "idr='R1' item='I1' quantity='4' batch='A'")));
		assertEquals("500 Nie je možné vrátiť položku, pretože v rozpise nie je žiaden záznam so zadanými RS údajmi", Db.refused(() -> save(rest, "idr='R1' item='I1' quantity='1' batch='B'")));
		// Once lot A has a return, its original issue can be neither moved to lot B nor deleted,
		// and mnv stays 3.
		assertEquals("500 Pôvodný výdaj záznamu nie je možné zmeniť, pretože existuje vrátenie pre zadané RS hodnoty", Db.refused(() -> save(rest, "idz='" + z + "' idr='R1' item='I1' quantity='-4' batch='B'")));
		assertEquals("500 Záznam nie je možné zmazať. Existuje vrátenie pre zadané RS hodnoty.", Db.refused(() -> rest.deleteKalRecord(Db.C, Db.P, z)));
		assertEquals("3", mnv("R1"));
	}

	@Test
	void kalRsStockDocSumsIssuedLots() throws Exception {
		CollectorRest rest = batch();
		save(rest, "idr='R1' item='I1' quantity='-4' batch='A' expire='2027-03-01'");
		save(rest, "idr='R1' item='I1' quantity='1' batch='A' expire='2027-03-01'");
		String z = save(rest, "idr='R1' item='I1' quantity='-2' batch='B'");
		// Per lot, A nets 4 - 1 = 3 and B nets 2, and A is listed first.
		assertEquals("{\"count\":2,\"rows\":[{\"quantity\":3,\"batch\":\"A\",\"made\":null,\"expire\":\"2027-03-01\",\"percent\":100},"
				+ "{\"quantity\":2,\"batch\":\"B\",\"made\":null,\"expire\":null,\"percent\":100}]}", Db.json(rest.kalRsStockDoc(Db.C, Db.P, "K1", null, "I1", "")));
		// With record z and store S1 given, only lot A remains, still at 3.
		assertTrue(Db.json(rest.kalRsStockDoc(Db.C, Db.P, "K1", z, "I1", "S1")).startsWith("{\"count\":1,\"rows\":[{\"quantity\":3,\"batch\":\"A\""));
	}

	@Test
	void kalHeadRecordSaveOnRowZero() throws Exception {
		CollectorRest rest = batch();
		String z = rest.saveKalHeadRecord(Db.C, Db.P, Db.xml("<rec idr='K1' item='P1' quantity='8' batch='V1'/>"));
		// The head record goes on row 0 as xn 1 with mnp 8 and mnv 0, and R0's own mnv becomes 8.
		assertEquals("R0 8 0 V1 1", Db.query("SELECT kalrxx||' '||mnp||' '||mnv||' '||sarza||' '||xn FROM skladz WHERE xx='" + z + "'"));
		assertEquals("8", mnv("R0"));
		assertEquals("400 Výrobná dávka je pre výrobok 'P1', v zázname je 'I1'", Db.refused(() -> rest.saveKalHeadRecord(Db.C, Db.P, Db.xml("<rec idr='K1' item='I1' quantity='1'/>"))));
		// K2 has no vk_prikazyr rows at all, so it lacks row 0.
		assertEquals("400 V rozpade dávky chýba riadok 0", Db.refused(() -> rest.saveKalHeadRecord(Db.C, Db.P, Db.xml("<rec idr='K2' item='P1' quantity='1'/>"))));
	}

	@Test
	void kalRecordDeletesAndUnuse() throws Exception {
		CollectorRest rest = batch();
		String z = save(rest, "idr='R1' item='I1' quantity='-4' batch='A'");
		save(rest, "idr='R1' item='I1' quantity='-1' batch='B'");
		assertEquals("OK", rest.deleteKalRecord(Db.C, Db.P, z));
		// Deleting the -4 record leaves only the -1 record, so mnv is 1.
		assertEquals("1", mnv("R1"));
		// unuse is refused while R1 has records. After deleteKalRecords clears them, mnv is NULL;
		// unuse then adds one skladz record with mnv 0 and sets R1's mnv to 0.
		assertEquals("400 Riadok nemôže byť označený ako nepoužitý, pretože už obsahuje rozpis", Db.refused(() -> rest.unuseKalRecord(Db.C, Db.P, "R1")));
		assertEquals("OK", rest.deleteKalRecords(Db.C, Db.P, "R1"));
		assertEquals("null", mnv("R1"));
		assertEquals("OK", rest.unuseKalRecord(Db.C, Db.P, "R1"));
		assertEquals("0 Nepoužité C1", Db.query("SELECT mnv||' '||poznamka||' '||device FROM skladz") + "");
		assertEquals("0", mnv("R1"));
		// R9 of K3 is refused here, as it is on save.
		assertEquals("400 Výrobnú dávku už nie je možné šaržovať", Db.refused(() -> rest.deleteKalRecords(Db.C, Db.P, "R9")));
	}
}
