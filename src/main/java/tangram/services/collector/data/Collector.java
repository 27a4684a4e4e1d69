/*
 * Plain holder of one collector's settings: its store, yes/no permissions, and document kinds and
 * state codes as text. All fields are public and are filled from outside with no checks.
 */
package tangram.services.collector.data;

/**
 * Configuration of a collector, one api_collector row.
 */
public class Collector {

	public String kod;
	public String nazov;
	public String sklad;
	public boolean fixny_sklad;
	public boolean povolit_str;
	public boolean povolit_zak;
	public boolean povolit_kp;
	public String druhyOBP;
	public String druhyOBV;
	public String druhyEXT;
	public String druhySKL;
	public String obpstavView;
	public String obpstavWork;
	public String obpstavDone;
	public String druhA;
	public String druhB;
	public String druhC;
	public String druhF;
	public String druhG;
	public String druhMiesto;
	public String censkup;
	public String kluc;
	public String filter;
}
