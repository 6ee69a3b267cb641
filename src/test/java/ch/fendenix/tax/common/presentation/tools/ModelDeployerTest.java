/*
 * Deploys a model, a resource set and a plain file through ModelDeployer and reads them back from
 * the application server, which @BeforeEach starts afresh for each test. The model must arrive
 * gzip-compressed, and it is stored exactly as decompressed. An uncompressed model fails with a
 * ZipException and nothing is stored.
 */
package ch.fendenix.tax.common.presentation.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.fendenix.tax.common.ApplicationServerTestSupport;
import ch.fendenix.tax.standin.ApplicationServerStandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelDeployerTest {

	private ApplicationServerStandin server;

	@BeforeEach
	void startServer() throws Exception {
		server = ApplicationServerTestSupport.startServer();
	}

	@Test
	void deploysGzippedModelResourcesAndFileToTheAdminService() throws Exception {
		String model = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ ApplicationServerTestSupport.MODEL.replace("<value name=\"Einkommen\"/>", "<value name=\"Einkommen\"/><text name=\"Ort\" default=\"Zürich\"/>");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(model.getBytes(StandardCharsets.ISO_8859_1));
		}
		ModelDeployer deployer = ModelDeployer.getInstance();
		deployer.deployModel(new ByteArrayInputStream(gz.toByteArray()), "taxmodel-2024-1.0.0.xml.gz");
		deployer.deployResources("web_de", new ByteArrayInputStream("label.name=Name\\u00e4\n".getBytes(StandardCharsets.ISO_8859_1)),
			"web_de-2024-1.0.0.properties");
		// The file is sent as UTF-8 bytes and must read back as the same text.
		deployer.deployFile("codes", new ByteArrayInputStream("Zürich;ZH\n".getBytes(StandardCharsets.UTF_8)), "codes-2024-1.0.0.csv");

		assertEquals(model, server.getModel(ApplicationServerTestSupport.MODEL_ID));
		assertEquals("Nameä", server.getStoredResources("web_de").getProperty("label.name"));
		assertEquals("Zürich;ZH\n", server.getFile("codes"));
	}

	@Test
	void refusesAnUncompressedModel() {
		ModelDeployer deployer = ModelDeployer.getInstance();
		// Plain XML bytes are not gzip data, so deployModel throws and the server keeps no model
		// under MODEL_ID.
		assertThrows(ZipException.class, () -> deployer.deployModel(
			new ByteArrayInputStream(ApplicationServerTestSupport.MODEL.getBytes()), "taxmodel-2024-1.0.0.xml"));
		assertNull(server.getModel(ApplicationServerTestSupport.MODEL_ID));
	}
}
