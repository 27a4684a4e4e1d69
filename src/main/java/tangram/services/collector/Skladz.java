package tangram.services.collector;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One skladz record: an RS record of a store document row, a place move or a batch row.
 */
public class Skladz {

	public String xx;
	public String xh;
	public String skladhxx;
	public String kalrxx;
	public String sklad;
	public String kod;
	public BigDecimal mnp;
	public BigDecimal mnv;
	public String miesto;
	public String miesto2;
	public String sarza;
	public Date d_vyroba;
	public Date d_spotreba;
	public String sscc;
	public String poznamka;
	public String device;
}
