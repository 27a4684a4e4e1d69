/*
 * Tests serial numbers on stock documents: documents and item rows with needed and attached
 * counts, one side's serials, and attaching and detaching. docs() seeds receipt D1, issue D2 and a
 * 60-day-old D3, where only I1 and I3 have vyrcislo 'A'. Serial N0 starts on D1's side held in
 * p_xx, and the other side uses v_xx.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SerialTest {

	/** Receipt D1 (I1 with serials 2 pieces, I2 without), issue D2 (I1 1 piece), old D3; serial N0 on D1. */
	private static CollectorRest docs() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO tovary(xx,nazov,vyrcislo) VALUES('I1','Mobil','A')", "INSERT INTO tovary(xx,nazov) VALUES('I2','Kábel')",
				"INSERT INTO tovary(xx,nazov,vyrcislo) VALUES('I3','Anténa','A')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria) VALUES('D1',TRUNC(SYSDATE)-7,'PR',1,'A')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria) VALUES('D2',TRUNC(SYSDATE)-6,'VY',2,'B')",
				"INSERT INTO skladh(xx,datum,druhdok,cdok,kategoria) VALUES('D3',TRUNC(SYSDATE)-60,'PR',3,'A')",
				"INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('R1','D1',1,TRUNC(SYSDATE)-7,'I1',2,0)",
				"INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('R2','D1',2,TRUNC(SYSDATE)-7,'I2',5,0)",
				"INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('R3','D1',3,TRUNC(SYSDATE)-7,'I3',1,0)",
				"INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('R4','D2',1,TRUNC(SYSDATE)-6,'I1',0,1)",
				"INSERT INTO skladr(xx,xh,xn,datum,kod,mnp,mnv) VALUES('R5','D3',1,TRUNC(SYSDATE)-60,'I1',1,0)",
				"INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx,p_doklad) VALUES('N0','I1','SN0','D1','PR/1')");
		return rest;
	}

	@Test
	void snDocsWithAttachedCounts() throws Exception {
		CollectorRest rest = docs();
		String d7 = Db.query("SELECT to_char(SYSDATE-7,'DD.MM.YYYY') FROM DUAL"), d6 = Db.query("SELECT to_char(SYSDATE-6,'DD.MM.YYYY') FROM DUAL");
		// D3 is too old to be listed and newer D2 comes first. D1's qt 3 is I1's 2 plus I3's 1,
		// skipping I2 without serials, and qa 1 is N0.
		assertEquals("{\"count\":2,\"rows\":[{\"id\":\"D2\",\"doc\":\"" + d6 + " VY/2\",\"notice\":null,\"qt\":1,\"qa\":0},"
				+ "{\"id\":\"D1\",\"doc\":\"" + d7 + " PR/1\",\"notice\":null,\"qt\":3,\"qa\":1}]}", Db.json(rest.snDocs(Db.C, Db.P, "0")));
		Db.sql("UPDATE vyr_cisla SET v_xx='D2'", "INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx) VALUES('N1','I3','SN1','D1')",
				"INSERT INTO vyr_cisla(xx,kod,vyr_cislo,p_xx) VALUES('N2','I1','SN2','D1')");
		// After these inserts D1 has 3 of 3 and D2 1 of 1 attached, and mode "1" lists nothing.
		assertEquals("{\"count\":0,\"rows\":[]}", Db.json(rest.snDocs(Db.C, Db.P, "1")));
	}

	@Test
	void snRowsPerItemInOrder() throws Exception {
		CollectorRest rest = docs();
		String i1 = "{\"code\":\"I1\",\"name\":\"Mobil\",\"qt\":2,\"qa\":1,\"pv\":\"P\"}", i3 = "{\"code\":\"I3\",\"name\":\"Anténa\",\"qt\":1,\"qa\":0,\"pv\":\"P\"}";
		// Mode "0" puts I1 before I3 and mode "1" reverses it; D2's only row, with mnv 1, has pv
		// "V" while D1's rows have "P".
		assertEquals("{\"count\":2,\"rows\":[" + i1 + "," + i3 + "]}", Db.json(rest.snRows(Db.C, Db.P, "D1", "0")));
		assertEquals("{\"count\":2,\"rows\":[" + i3 + "," + i1 + "]}", Db.json(rest.snRows(Db.C, Db.P, "D1", "1")));
		assertEquals("{\"count\":1,\"rows\":[{\"code\":\"I1\",\"name\":\"Mobil\",\"qt\":1,\"qa\":0,\"pv\":\"V\"}]}", Db.json(rest.snRows(Db.C, Db.P, "D2", "2")));
	}

	@Test
	void snListOfOneSide() throws Exception {
		CollectorRest rest = docs();
		// "P" lists N0 by its vyr_cislo, the "V" side is still empty, and any other flag is
		// refused with 500.
		assertEquals("{\"count\":1,\"rows\":[{\"sn\":\"SN0\"}]}", Db.json(rest.snList(Db.C, Db.P, "D1", "I1", "P")));
		assertEquals("{\"count\":0,\"rows\":[]}", Db.json(rest.snList(Db.C, Db.P, "D1", "I1", "V")));
		assertEquals("500 Príznak PV má hodnotu X", Db.refused(() -> rest.snList(Db.C, Db.P, "D1", "I1", "X")));
	}

	@Test
	void snAttachNewFreeAndAssigned() throws Exception {
		CollectorRest rest = docs();
		// A new serial gets a new row on the "P" side, and its xx is returned.
		String n5 = rest.snAttach(Db.C, Db.P, "D1", "PR/1", "I1", "P", "SN5");
		assertEquals("I1 SN5 D1 PR/1 C1", Db.query("SELECT kod||' '||vyr_cislo||' '||p_xx||' '||p_doklad||' '||xio FROM vyr_cisla WHERE xx='" + n5 + "'"));
		// An existing serial on the other side reuses row N0, keeping p_xx D1 and setting v_xx,
		// v_doklad and xuo.
		assertEquals("N0", rest.snAttach(Db.C, Db.P, "D2", "VY/2", "I1", "V", "SN0"));
		assertEquals("D1 D2 VY/2 C1", Db.query("SELECT p_xx||' '||v_xx||' '||v_doklad||' '||xuo FROM vyr_cisla WHERE xx='N0'"));
		// Attaching SN0 again on the "P" side is refused, with one message for D1, where it
		// already sits, and another for D9.
		assertEquals("400 Výrobné číslo 'SN0' už je pridelené v tomto doklade", Db.refused(() -> rest.snAttach(Db.C, Db.P, "D1", "PR/1", "I1", "P", "SN0")));
		assertEquals("400 Výrobné číslo 'SN0' už je pridelené v inom doklade", Db.refused(() -> rest.snAttach(Db.C, Db.P, "D9", "PR/9", "I1", "P", "SN0")));
		assertEquals("500 Príznak PV má hodnotu X", Db.refused(() -> rest.snAttach(Db.C, Db.P, "D1", "PR/1", "I1", "X", "SN0")));
	}

	@Test
	void snDetachOnlyFromThisDocument() throws Exception {
		CollectorRest rest = docs();
		rest.snAttach(Db.C, Db.P, "D2", "VY/2", "I1", "V", "SN0");
		// Detaching against D9, where SN0 is not attached, changes nothing.
		rest.snDetach(Db.C, Db.P, "D9", "I1", "P", "SN0");
		assertEquals("D1 PR/1 D2", Db.query("SELECT p_xx||' '||p_doklad||' '||v_xx FROM vyr_cisla"));
		assertEquals("OK", rest.snDetach(Db.C, Db.P, "D1", "I1", "P", "SN0"));
		// Detaching D1's side empties p_xx and p_doklad, leaving three spaces, and the row stays
		// with v_xx D2.
		assertEquals("N0   D2", Db.query("SELECT xx||' '||p_xx||' '||p_doklad||' '||v_xx FROM vyr_cisla"));
	}
}
