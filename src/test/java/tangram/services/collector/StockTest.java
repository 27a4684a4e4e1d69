/*
 * Tests stock by place: lots with an expiry percent, the quantity of one exact lot, places to take
 * from or put to, free places and the items on a place. stock() seeds negative quantities, a row
 * without a place and rows in another store, so each query's filtering shows in its counts.
 * expirePercentCases seeds its own items with zaruka and zardni to cover the percent.
 */
package tangram.services.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StockTest {

	/** Items I1 and I2, places M1, M2 (S1), M3 (none), X1 (S2), lots with and without dates. */
	private static CollectorRest stock() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO tovary(xx,nazov,mj) VALUES('I1','Jablko','ks')", "INSERT INTO tovary(xx,nazov,mj) VALUES('I2','Hruška','kg')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M1','Miesto 1','S1')", "INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M2','Miesto 2','S1')",
				"INSERT INTO c_skmiesto(xx,nazov) VALUES('M3','Miesto 3')", "INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('X1','Iný','S2')",
				"INSERT INTO c_skmiesto(xx,nazov,sklad,neaktivna) VALUES('M4','Zrušené','S1','A')",
				"INSERT INTO rsstav VALUES('L1',1,'I1','S1','M1','A1',TRUNC(SYSDATE)-150,TRUNC(SYSDATE)+50,4)",
				"INSERT INTO rsstav VALUES('L2',1,'I1','S1','M2',NULL,NULL,NULL,6)",
				"INSERT INTO rsstav VALUES('L3',1,'I1','S1','M2','A2',TRUNC(SYSDATE)-150,TRUNC(SYSDATE)+50,-2)",
				"INSERT INTO rsstav VALUES('L4',1,'I1','S2','X1',NULL,NULL,NULL,9)",
				"INSERT INTO rsstav VALUES('L5',1,'I2','S1','M1',NULL,NULL,NULL,3)",
				"INSERT INTO rsstav VALUES('L6',1,'I2','S1','M1',NULL,NULL,NULL,-3)",
				"INSERT INTO rsstav VALUES('L7',1,'I1','S1',NULL,NULL,NULL,NULL,2)");
		return rest;
	}

	@Test
	void rsStockListsPositiveLotsEarliestExpiryFirst() throws Exception {
		CollectorRest rest = stock();
		String d = Db.query("SELECT to_char(SYSDATE+50,'YYYY-MM-DD') FROM DUAL"), m = Db.query("SELECT to_char(SYSDATE-150,'YYYY-MM-DD') FROM DUAL");
		// L3 at -2 and L4 in S2 are left out, so the empty store gives S1 here. L1's 25: made 150
		// days ago, expiring in 50, so 50 of 200 days remain. Undated rows follow it with 100.
		assertEquals("{\"count\":3,\"rows\":[{\"quantity\":4,\"batch\":\"A1\",\"made\":\"" + m + "\",\"expire\":\"" + d + "\",\"percent\":25,\"place\":\"M1\",\"name\":\"Miesto 1\"},"
				+ "{\"quantity\":6,\"batch\":null,\"made\":null,\"expire\":null,\"percent\":100,\"place\":\"M2\",\"name\":\"Miesto 2\"},"
				+ "{\"quantity\":2,\"batch\":null,\"made\":null,\"expire\":null,\"percent\":100,\"place\":null,\"name\":null}]}", Db.json(rest.rsStock(Db.C, Db.P, "I1", "")));
		assertTrue(Db.json(rest.rsStock(Db.C, Db.P, "I1", "S2")).startsWith("{\"count\":1,\"rows\":[{\"quantity\":9,"));
	}

	@Test
	void expirePercentCases() throws Exception {
		CollectorRest rest = Db.fresh();
		Db.sql("INSERT INTO tovary(xx,zaruka,zardni) VALUES('I1',NULL,NULL)", "INSERT INTO tovary(xx,zaruka,zardni) VALUES('I2',NULL,30)",
				"INSERT INTO tovary(xx,zaruka,zardni) VALUES('I3',2,NULL)",
				"INSERT INTO rsstav VALUES('L1',1,'I1','S1','P1',NULL,TRUNC(SYSDATE)-210,TRUNC(SYSDATE)-10,1)",
				"INSERT INTO rsstav VALUES('L2',1,'I1','S1','P2',NULL,NULL,TRUNC(SYSDATE)-1,1)",
				"INSERT INTO rsstav VALUES('L3',1,'I1','S1','P3',NULL,NULL,TRUNC(SYSDATE),1)",
				"INSERT INTO rsstav VALUES('L4',1,'I1','S1','P4',NULL,TRUNC(SYSDATE)-400,NULL,1)",
				"INSERT INTO rsstav VALUES('L5',1,'I1','S1','P5',NULL,TRUNC(SYSDATE),TRUNC(SYSDATE),1)",
				"INSERT INTO rsstav VALUES('L6',1,'I2','S1','P6',NULL,NULL,TRUNC(SYSDATE)+15,1)",
				"INSERT INTO rsstav VALUES('L7',1,'I2','S1','P7',NULL,TRUNC(SYSDATE)-15,NULL,1)",
				"INSERT INTO rsstav VALUES('L8',1,'I3','S1','P8',NULL,NULL,ADD_MONTHS(TRUNC(SYSDATE),2),1)",
				"INSERT INTO tovary(xx,zaruka,zardni) VALUES('I4',1,10)",
				"INSERT INTO rsstav VALUES('L9',1,'I4','S1','P9',NULL,DATE '2026-11-30',NULL,1)",
				"INSERT INTO rsstav VALUES('L10',1,'I4','S1','P10',NULL,DATE '2026-11-30',DATE '2027-01-10',1)");
		// For I1, without zaruka or zardni: L1, made 210 days ago and expired 10 days ago, gives
		// -10 of 200 days, -5; L2, expired yesterday without a made date, -100; L3, expiring
		// today, 0; L4 and L5 give 100.
		assertEquals("-5 -100 0 100 100", percents(rest, "I1"));
		// L6 expires in 15 days and L7 was made 15 days ago; both give 50, matching 15 of the 30
		// zardni days.
		assertEquals("50 50", percents(rest, "I2"));
		// L8 expires exactly two months ahead with zaruka 2 and no made date, giving 100.
		assertEquals("100", percents(rest, "I3"));
		// made on a month's last day: plus 1 month is the next month's last day (2026-12-31), plus 10 days
		assertTrue(percents(rest, "I4").matches("(-?\\d+) \\1"), percents(rest, "I4"));
	}

	private static String percents(CollectorRest rest, String code) throws Exception {
		// Collects the percent values in the order rsStock answers them, joined by single spaces.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"percent\":(-?\\d+)").matcher(Db.json(rest.rsStock(Db.C, Db.P, code, "S1")));
		StringBuilder percents = new StringBuilder();
		while (m.find()) {
			percents.append(percents.length() == 0 ? "" : " ").append(m.group(1));
		}
		return percents.toString();
	}

	@Test
	void rsQuantityOfTheExactLot() throws Exception {
		CollectorRest rest = stock();
		String made = Db.query("SELECT to_char(SYSDATE-150,'YYYY-MM-DD') FROM DUAL"), expire = Db.query("SELECT to_char(SYSDATE+50,'YYYY-MM-DD') FROM DUAL");
		// Place, lot, made and expiry must all match: L1 with its dates gives 4, the same lot with
		// an empty expiry 0.
		assertEquals("4", rest.rsQuantity(Db.C, Db.P, "I1", "S1", "M1", "A1", made, expire));
		assertEquals("0", rest.rsQuantity(Db.C, Db.P, "I1", "S1", "M1", "A1", made, ""));
		// Empty or null strings mean no lot or date: M2 gives L2's 6, not L3 of lot A2, an empty
		// place gives L7's 2, and M1 has nothing without a lot. Dates must be yyyy-MM-dd.
		assertEquals("6", rest.rsQuantity(Db.C, Db.P, "I1", "S1", "M2", "", "", ""));
		assertEquals("2", rest.rsQuantity(Db.C, Db.P, "I1", "S1", "", "", null, null));
		assertEquals("0", rest.rsQuantity(Db.C, Db.P, "I1", "S1", "M1", "", null, null));
		assertEquals("400 Hodnota 'made' nie je dátum v tvare yyyy-MM-dd: 1.1.2026", Db.refused(() -> rest.rsQuantity(Db.C, Db.P, "I1", "S1", "M1", "", "1.1.2026", null)));
	}

	@Test
	void sklPlacesOutAndIn() throws Exception {
		CollectorRest rest = stock();
		String json = Db.json(rest.sklPlacesOut(Db.C, Db.P, "I1", null));
		// Unlike rsStock, L3's negative -2 is listed among places to take from.
		assertTrue(json.startsWith("{\"count\":3,\"rows\":[{\"place\":\"M1\",\"name\":\"Miesto 1\",\"quantity\":4,\"batch\":\"A1\","), json);
		assertTrue(json.contains("{\"place\":\"M2\",\"name\":\"Miesto 2\",\"quantity\":-2,\"batch\":\"A2\""), json);
		// I2's 3 and -3 on M1 net to 0 and M1 is still offered; for I1 in S1, M2 nets 6 - 2 = 4,
		// and inactive M4 and storeless M3 do not appear.
		assertEquals("{\"count\":1,\"rows\":[{\"place\":\"M1\",\"name\":\"Miesto 1\",\"quantity\":0}]}", Db.json(rest.sklPlacesIn(Db.C, Db.P, "", "I2")));
		assertEquals("{\"count\":2,\"rows\":[{\"place\":\"M1\",\"name\":\"Miesto 1\",\"quantity\":4},{\"place\":\"M2\",\"name\":\"Miesto 2\",\"quantity\":4}]}",
				Db.json(rest.sklPlacesIn(Db.C, Db.P, "S1", "I1")));
	}

	@Test
	void sklPlacesFreeAndPlaceItems() throws Exception {
		CollectorRest rest = stock();
		Db.sql("INSERT INTO c_skmiesto(xx,nazov,sklad) VALUES('M5','Miesto 5','S1')");
		// Only M3, which has no store, and new M5 are free; M1 and M2 hold stock and M4 is
		// inactive.
		assertEquals("{\"count\":2,\"rows\":[{\"place\":\"M3\",\"name\":\"Miesto 3\"},{\"place\":\"M5\",\"name\":\"Miesto 5\"}]}",
				Db.json(rest.sklPlacesFree(Db.C, Db.P, "")));
		// Only I1's 4 is listed on M1; I2's rows there net to 0.
		assertEquals("{\"count\":1,\"rows\":[{\"store\":\"S1\",\"code\":\"I1\",\"name\":\"Jablko\",\"unit\":\"ks\",\"quantity\":4}]}",
				Db.json(rest.sklPlaceItems(Db.C, Db.P, "M1")));
		// An unknown place is refused with 400.
		assertEquals("400 Miesto 'Q' nie je v zozname skladových miest", Db.refused(() -> rest.sklPlaceItems(Db.C, Db.P, "Q")));
	}
}
