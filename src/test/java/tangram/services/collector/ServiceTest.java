/*
 * Tests the general answers: info, the about page, the store list, and the client checks seen
 * through stores. Each test starts from Db.fresh(), so C1 with password p and store S1 exists.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import tangram.services.AppInfo;
import tangram.services.collector.data.Info;

class ServiceTest {

	@Test
	void infoAnswersVersionAndDatabaseTimeOfDay() throws Exception {
		Info info = Db.fresh().info();
		assertEquals(AppInfo.VERSION, info.version);
		// The answered time must lie within a minute of the local clock.
		assertTrue(Math.abs(info.time.getTime() - System.currentTimeMillis()) < 60_000, info.time.toString());
	}

	@Test
	void aboutAnswersThePage() throws Exception {
		String html = Db.fresh().about();
		assertTrue(html.contains("<html>") && html.contains("stores") && html.contains(AppInfo.VERSION), html);
	}

	@Test
	void storesListsActiveStoresWithTheCollectorsMark() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO c_sklady(xx,nazov) VALUES('S1','Sklad 1')", "INSERT INTO c_sklady(xx,nazov) VALUES('S2','Sklad 2')",
				"INSERT INTO c_sklady(xx,nazov,neaktivna) VALUES('S3','Starý','A')");
		// Inactive S3 is left out; a is 1 for the collector's store S1 and 0 for others, and
		// fixny_sklad 'A' raises S1's mark to 2.
		assertEquals("{\"count\":2,\"rows\":[{\"c\":\"S1\",\"n\":\"Sklad 1\",\"a\":1},{\"c\":\"S2\",\"n\":\"Sklad 2\",\"a\":0}]}",
				Db.json(rest.stores(Db.C, Db.P)));
		Db.sql("UPDATE api_collector SET fixny_sklad='A'");
		assertTrue(Db.json(rest.stores(Db.C, Db.P)).contains("\"c\":\"S1\",\"n\":\"Sklad 1\",\"a\":2"));
	}

	@Test
	void loginRefusals() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO api_client VALUES('W','p','WEB')", "INSERT INTO api_client VALUES('C2','p','COLLECTOR')");
		assertEquals("400 Nesprávne heslo klienta 'C1'", Db.refused(() -> rest.stores(Db.C, "x")));
		assertEquals("400 Neznámy klient 'N'", Db.refused(() -> rest.stores("N", Db.P)));
		assertEquals("400 Klient 'W' nie je typu COLLECTOR", Db.refused(() -> rest.stores("W", Db.P)));
		// C2 is a COLLECTOR client without an api_collector row.
		assertEquals("400 Kolektor 'C2' už neexistuje", Db.refused(() -> rest.stores("C2", Db.P)));
	}
}
