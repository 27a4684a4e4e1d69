/*
 * Builds one FreeMarker configuration when the class loads and renders named templates into
 * strings, each with the same one-entry model.
 */
package tangram.services;

import java.io.StringWriter;
import java.util.Collections;

import freemarker.template.Configuration;

/**
 * Renders the HTML templates found on the class path.
 */
public final class FreeMarker {

	private static final Configuration CONFIGURATION = createConfiguration();

	private FreeMarker() {
	}

	private static Configuration createConfiguration() {
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
		// A template name is read relative to the class path root.
		configuration.setClassForTemplateLoading(FreeMarker.class, "/");
		configuration.setDefaultEncoding("UTF-8");
		return configuration;
	}// createConfiguration()

	public static String getHtml(String name) throws Exception {
		StringWriter writer = new StringWriter();
		// version is the only variable the templates get.
		CONFIGURATION.getTemplate(name).process(Collections.singletonMap("version", AppInfo.VERSION), writer);
		return writer.toString();
	}// getHtml()
}
