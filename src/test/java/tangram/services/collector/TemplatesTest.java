/*
 * Exercises the template endpoints of CollectorRest: heads of orders (obph), issues (obvh) and
 * external documents (extdokh), an order's offered rows with or without reservation, locking and
 * unlocking an order, and importing a collected doc with importDoc. The fixture sets order types
 * OB and OX and order states 1, 5 and 9 for view, work and done, which the lock and import tests
 * read back from obph.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TemplatesTest {

	private static CollectorRest templates() throws Exception {
		CollectorRest rest = Db.fresh();
		// H3's type ZZ is not in druhy_obp, H4 is 9 days old and H5 is in status 0. OX has rezerv
		// A and OB has none. obps S0 already takes 2 of R3's 6.
		Db.sql("UPDATE api_collector SET druhy_obp='OB, OX',druh_a='PR',obpstav_view='1',obpstav_work='5',obpstav_done='9'",
				"INSERT INTO firmy(xx,nazov1,minexp,delivery_company) VALUES('F1','Firma',30,NULL)",
				"INSERT INTO firmy(xx,nazov1,delivery_company) VALUES('F1/2','Firma','Pobočka 2')",
				"INSERT INTO c_obp VALUES('OB',NULL)", "INSERT INTO c_obp VALUES('OX','A')",
				"INSERT INTO obph(xx,datum,druhdok,cdok,rsstav,firma,popis) VALUES('H1',TRUNC(SYSDATE)-1,'OX',2,'1','F1','pozn')",
				"INSERT INTO obph(xx,datum,druhdok,cdok,rsstav) VALUES('H2',TRUNC(SYSDATE),'OB',1,'1')",
				"INSERT INTO obph(xx,datum,druhdok,cdok,rsstav) VALUES('H3',TRUNC(SYSDATE),'ZZ',1,'1')",
				"INSERT INTO obph(xx,datum,druhdok,cdok,rsstav) VALUES('H4',TRUNC(SYSDATE)-9,'OB',3,'1')",
				"INSERT INTO obph(xx,datum,druhdok,cdok,rsstav) VALUES('H5',TRUNC(SYSDATE),'OB',4,'0')",
				"INSERT INTO obpr(xx,xh,xn,sklad,kod,mnzost,mnrez) VALUES('R1','H1',1,'S1','I1',5,2)",
				"INSERT INTO obpr(xx,xh,xn,sklad,kod,mnzost,mnrez) VALUES('R2','H1',2,'S2','I2',4,0)",
				"INSERT INTO obpr(xx,xh,xn,kod,mnzost) VALUES('R3','H2',1,'I1',6)",
				"INSERT INTO obpr(xx,xh,xn,kod,mnzost) VALUES('R4','H2',2,'I2',0)",
				"INSERT INTO obpr(xx,xh,xn,sklad,kod,mnzost) VALUES('R5','H3',1,'S1','I1',1)",
				"INSERT INTO obpr(xx,xh,xn,sklad,kod,mnzost) VALUES('R6','H4',1,'S1','I1',1)",
				"INSERT INTO obpr(xx,xh,xn,sklad,kod,mnzost) VALUES('R7','H5',1,'S1','I1',1)",
				"INSERT INTO obps(xx,xh,kod,mn) VALUES('S0','R3','I1',2)");
		return rest;
	}

	@Test
	void templHeadsOfOrdersIssuesAndExternalDocuments() throws Exception {
		CollectorRest rest = templates();
		Db.sql("INSERT INTO obvh VALUES('V1',TRUNC(SYSDATE),'VY',8,NULL,'1','F1','2','p2')",
				"INSERT INTO obvh VALUES('V2',TRUNC(SYSDATE),'VY',9,NULL,'2','F1',NULL,NULL)",
				"INSERT INTO obvr(xx,xh,xn,sklad,kod,mnzost) VALUES('VR1','V1',1,NULL,'I1',3)",
				"INSERT INTO obvr(xx,xh,xn,sklad,kod,mnzost) VALUES('VR2','V2',1,NULL,'I1',3)",
				"INSERT INTO extdokh(xx,datum,druhdok,cislo,stav,sklad,firma,poznamka) VALUES('E1',TRUNC(SYSDATE),'EX','A7','1',NULL,'F1','e')",
				"INSERT INTO extdokh(xx,datum,druhdok,cislo,stav,sklad) VALUES('E2',TRUNC(SYSDATE),'EX','A8','1','S2')");
		String d1 = Db.query("SELECT to_char(SYSDATE-1,'DD.MM.YYYY') FROM DUAL"), d0 = Db.query("SELECT to_char(SYSDATE,'DD.MM.YYYY') FROM DUAL");
		// Only H1 and H2 are listed, oldest first. exo is F1's minexp 30 for H1 and null for H2,
		// which has no firm.
		assertEquals("{\"count\":2,\"rows\":[{\"id\":\"H1\",\"doc\":\"" + d1 + " OX/2\",\"store\":\"S1\",\"exo\":30,\"notice\":\"F1\\npozn\"},"
				+ "{\"id\":\"H2\",\"doc\":\"" + d0 + " OB/1\",\"store\":\"S1\",\"exo\":null,\"notice\":null}]}", Db.json(rest.templHeads(Db.C, Db.P, "OBP", "7", "0")));
		// Sort 1 puts H2 first.
		assertTrue(Db.json(rest.templHeads(Db.C, Db.P, "OBP", "7", "1")).startsWith("{\"count\":2,\"rows\":[{\"id\":\"H2\""));
		// V2, in status 2, is left out. V1's notice uses the key F1/2 built from firma and
		// pobocka, with that branch's delivery_company.
		assertEquals("{\"count\":1,\"rows\":[{\"id\":\"V1\",\"doc\":\"" + d0 + " VY/8\",\"store\":\"S1\",\"notice\":\"F1/2 Pobočka 2\\np2\"}]}",
				Db.json(rest.templHeads(Db.C, Db.P, "OBV", "7", "0")));
		// E2, in store S2, is left out; E1 has no store and shows S1.
		assertEquals("{\"count\":1,\"rows\":[{\"id\":\"E1\",\"doc\":\"" + d0 + " EX/A7\",\"store\":\"S1\",\"exo\":30,\"notice\":\"F1 Firma\\ne\"}]}",
				Db.json(rest.templHeads(Db.C, Db.P, "EXT", "7", "0")));
		assertEquals("500 Nepodporovaný typ dokladu 'XYZ'", Db.refused(() -> rest.templHeads(Db.C, Db.P, "XYZ", "7", "0")));
		assertEquals("500 Nepodporovaný typ usporiadania '5'", Db.refused(() -> rest.templHeads(Db.C, Db.P, "OBP", "7", "5")));
	}

	@Test
	void templRowsOfAnOrderWithAndWithoutReservation() throws Exception {
		CollectorRest rest = templates();
		// OX reserves, so R1 offers its mnrez 2; R2, with mnrez 0 in S2, is not offered.
		assertEquals("{\"count\":1,\"rows\":[{\"idrow\":\"R1\",\"r\":1,\"store\":\"S1\",\"code\":\"I1\",\"quantity\":2,\"weight\":null,\"notice\":null}]}",
				Db.json(rest.templRows(Db.C, Db.P, "OBP", "H1")));
		// OB does not reserve, so R3 offers mnzost 6 less the 2 in obps, and R4, with 0 left, is
		// dropped.
		assertEquals("{\"count\":1,\"rows\":[{\"idrow\":\"R3\",\"r\":1,\"store\":null,\"code\":\"I1\",\"quantity\":4,\"weight\":null,\"notice\":null}]}",
				Db.json(rest.templRows(Db.C, Db.P, "OBP", "H2")));
		Db.sql("UPDATE c_obp SET rezerv=NULL", "UPDATE api_collector SET fixny_sklad='A'");
		// Without reservation R1 offers its full mnzost 5.
		assertTrue(Db.json(rest.templRows(Db.C, Db.P, "OBP", "H1")).startsWith("{\"count\":1,\"rows\":[{\"idrow\":\"R1\",\"r\":1,\"store\":\"S1\",\"code\":\"I1\",\"quantity\":5,"));
	}

	@Test
	void templLockAndUnlockMoveOnlyAnOrder() throws Exception {
		CollectorRest rest = templates();
		assertEquals("OK", rest.templLock(Db.C, Db.P, "OBP", "H1"));
		// Locking sets the work state 5.
		assertEquals("5", Db.query("SELECT rsstav FROM obph WHERE xx='H1'"));
		rest.templUnlock(Db.C, Db.P, "OBP", "H1");
		rest.templLock(Db.C, Db.P, "OBV", "H1");
		// After the unlock and an OBV lock on the same key, obph is back at view state 1 and xc
		// reads 3.
		assertEquals("1 3", Db.query("SELECT rsstav||' '||xc FROM obph WHERE xx='H1'"));
		assertEquals("400 Objednávka 'H9' už neexistuje", Db.refused(() -> rest.templLock(Db.C, Db.P, "OBP", "H9")));
	}

	@Test
	void importDocMakesAnExternalDocument() throws Exception {
		CollectorRest rest = templates();
		rest.importDoc(Db.C, Db.P, Db.xml("<doc date='2026-12-01' docnum='7' category='A' store='S1' notice='n'><rows>"
				+ "<row item='I1' quantity='2.5' batch='L1' expire='2027-01-31'/><row item='I2' quantity='1'/></rows></doc>"));
		String xx = Db.query("SELECT xx FROM extdokh");
		// A doc without a type becomes an extdokh head: druhdok comes from druh_a, typ from
		// category and cislo from docnum, with stav 1 and pda C1.
		assertEquals("PR A 7 S1 n 1 C1 2026-12-01", Db.query("SELECT druhdok||' '||typ||' '||cislo||' '||sklad||' '||poznamka||' '||stav||' '||pda||' '||to_char(datum,'YYYY-MM-DD') FROM extdokh"));
		// Rows are numbered from 1, the quantity 2.5 is kept, and an absent batch and expiry stay
		// empty.
		assertEquals(xx + " 1 I1 2.5 L1 2027-01-31," + xx + " 2 I2 1  ", Db.query("SELECT xh||' '||xn||' '||kod||' '||mn||' '||sarza||' '||to_char(d_spotreba,'YYYY-MM-DD') FROM extdokr ORDER BY xn"));
	}

	@Test
	void importDocOfAnIssueOrExternalCopiesThePartner() throws Exception {
		CollectorRest rest = templates();
		Db.sql("INSERT INTO obvh VALUES('V1',TRUNC(SYSDATE),'VY',8,NULL,'1','F1','2','p2')",
				"INSERT INTO extdokh(xx,datum,stav,firma) VALUES('E1',TRUNC(SYSDATE),'1','F7')");
		rest.importDoc(Db.C, Db.P, Db.xml("<doc type='OBV' id='V1' date='2026-12-01' docnum='8' category='B'><rows><row idtempl='VR1' item='I1' quantity='1'/></rows></doc>"));
		rest.importDoc(Db.C, Db.P, Db.xml("<doc type='EXT' id='E1' date='2026-12-01' docnum='9' category='Q'><rows><row item='I1' quantity='1'/></rows></doc>"));
		// The OBV import copies V1's firma F1 and pobocka 2. The EXT import copies E1's firm F7
		// and keeps E1 in extxx. druhdok stays null in both.
		assertEquals("8 F1 2 null null,9 F7 null E1 null", Db.query("SELECT cislo||' '||firma||' '||NVL(pobocka,'null')||' '||NVL(extxx,'null')||' '||NVL(druhdok,'null') FROM extdokh WHERE xx<>'E1' ORDER BY cislo"));
		// The row's idtempl VR1 is kept as obvxx.
		assertEquals("VR1", Db.query("SELECT obvxx FROM extdokr WHERE obvxx IS NOT NULL"));
	}

	@Test
	void importDocOfAnOrderAddsEachRowOnce() throws Exception {
		CollectorRest rest = templates();
		String xml = "<doc type='OBP' id='H1' notice='N'><rows><row id='U1' idtempl='R1' item='I1' quantity='3' batch='L1'/></rows></doc>";
		rest.importDoc(Db.C, Db.P, Db.xml(xml));
		rest.importDoc(Db.C, Db.P, Db.xml(xml));
		// Two identical imports leave one obps row U1, with xh set to the template row R1, obphxx
		// to H1 and xn to 1.
		assertEquals("U1 R1 H1 I1 3 L1 1", Db.query("SELECT xx||' '||xh||' '||obphxx||' '||kod||' '||mn||' '||sarza||' '||xn FROM obps WHERE obphxx='H1'"));
		// Each import sets H1 to done state 9 and puts the notice before popis with CRLF, so two
		// imports give N, N, pozn.
		assertEquals("9 N\r\nN\r\npozn", Db.query("SELECT rsstav||' '||popis FROM obph WHERE xx='H1'"));
	}

	@Test
	void importDocRefusalsWriteNothing() throws Exception {
		CollectorRest rest = templates();
		assertEquals("400 V XML vetve 'doc' chýba hodnota date", Db.refused(() -> rest.importDoc(Db.C, Db.P, Db.xml("<doc docnum='1' category='A'><rows><row item='I1' quantity='1'/></rows></doc>"))));
		assertEquals("500 XML data hasn't branch ROWS or branch ROWS is empty", Db.refused(() -> rest.importDoc(Db.C, Db.P, Db.xml("<doc date='2026-12-01' docnum='1' category='A'><rows/></doc>"))));
		assertEquals("500 Prijatá objednávka neexistuje", Db.refused(() -> rest.importDoc(Db.C, Db.P, Db.xml("<doc type='OBP' id='H9' notice='x'><rows><row id='U1' idtempl='R1' item='I1' quantity='1'/></rows></doc>"))));
		// After the refusals no extdokh head exists and obps holds only the fixture's S0.
		assertEquals("0 1", Db.query("SELECT (SELECT count(*) FROM extdokh)||' '||(SELECT count(*) FROM obps) FROM DUAL"));
	}
}
