/*
 * Starts the real core HTTP server on a free port and checks both services it hosts over HTTP: the
 * SOAP endpoint and the vault that stores asset bytes. The chosen port goes into the default
 * preferences before CoreServer.start, so the server and the upload URLs it returns use that port.
 * A role is added and found again through the web-service proxy. An asset is then prepared, its
 * bytes are PUT to the returned URL, the asset is added with the matching size and SHA-1, and the
 * bytes are read back from the same URL. The server is stopped in finally so a failed assertion
 * doesn't leave it listening.
 */
package dalveza.esp.core.service;

import static dalveza.esp.core.service.TestDatastore.entity;
import static org.junit.Assert.*;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.preferences.PreferencesManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CoreServerTest
{
	@Test
	public void servesTheEndpointAndTheVaultTransfers() throws Exception
	{
		TestDatastore.create();
		int port;
		// Binding port 0 lets the operating system pick a free port, and the socket is closed at
		// once so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		new PreferencesManager().addDefaultPreference("server.http.port", Integer.toString(port));
		HttpServer server = CoreServer.start();
		try
		{
			// The WSDL served at /core?wsdl builds the client proxy, and the QName picks the
			// service by namespace and name inside it.
			CoreServiceIF core = Service.create(new URL("http://localhost:" + port + "/core?wsdl"),
					new QName("http://dalveza.com/service/core", "CoreServiceImplService")).getPort(CoreServiceIF.class);
			Credentials creds = new Credentials();
			String guid = core.addEntities(creds, new Entity[] { entity("esp.role", "esp.role.name", "Editors") })[0].getGUID();
			// The test expects the "*" template to bring back the role's name, which the third
			// assertion checks.
			Entity[] found = core.queryForEntities(creds, new QueryTerm("query.criterion.attribute.equals", "esp.role.name", "esp.role", "Editors"),
					entity(null, "*", ""), new Attribute[0]);
			assertEquals(1, found.length);
			assertEquals(guid, found[0].getGUID());
			assertEquals("Editors", found[0].getAttributeValueString("esp.role.name"));

			// Preparing only reserves a fuid and an upload URL; the asset entity is stored later
			// by addEntities, after the bytes are in the vault.
			Entity prepared = core.prepareToAddAssets(creds, new Entity[] { entity("esp.asset", "esp.asset.name", "f") })[0];
			String fuid = prepared.getAttributeValueString("esp.asset.fuid");
			URL url = new URL(prepared.getAttributeValueString("esp.asset.uploadURL"));
			assertEquals("localhost:" + port, url.getAuthority());
			byte[] data = "hello vault".getBytes();
			HttpURLConnection put = (HttpURLConnection) url.openConnection();
			put.setRequestMethod("PUT");
			put.setDoOutput(true);
			try (OutputStream out = put.getOutputStream())
			{
				out.write(data);
			}
			assertEquals(200, put.getResponseCode());

			// HexFormat.of() gives lower-case hex, and the size and SHA-1 given here must describe
			// the uploaded bytes for the add to succeed.
			String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
			Entity asset = entity("esp.asset", "esp.asset.name", "f", "esp.asset.fuid", fuid, "esp.asset.size", Integer.toString(data.length),
					"esp.asset.sha1", sha1);
			assertEquals(1, core.addEntities(creds, new Entity[] { asset }).length);
			try (InputStream in = url.openStream())
			{
				assertArrayEquals(data, in.readAllBytes());
			}

			// A random fuid has no stored file behind it, so the vault answers 404.
			HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:" + port + "/vault?fuid="
					+ java.util.UUID.randomUUID()).openConnection();
			assertEquals(404, missing.getResponseCode());
		}
		finally
		{
			// A delay of 0 closes the server at once instead of waiting for open exchanges to
			// finish.
			server.stop(0);
		}
	}
}
