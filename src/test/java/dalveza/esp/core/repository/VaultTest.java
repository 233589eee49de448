package dalveza.esp.core.repository;

import static org.junit.Assert.*;

import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.exception.InvalidUuidException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the file vault and its default mapping strategy.
 */
public class VaultTest
{
	private static final String F = "0123abcd-0000-0000-0000-000000000001";
	private static final String G = "89efabcd-0000-0000-0000-000000000002";
	private static final String S = File.separator;

	/** The vault root. */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Vault vault;
	private File root;

	/** Makes a vault under a fresh folder. */
	@Before
	public void setUp() throws Exception
	{
		root = new File(tmp.getRoot(), "v");
		vault = new Vault(root.getPath(), "h:1", new FuidToUrlVaultMappingStrategy());
	}

	private static Map<String, Object> spec(String fuid, Object size, Object sha1)
	{
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("fuid", fuid);
		if (size != null)
		{
			m.put("size", size);
			m.put("SHA1", sha1);
		}
		return m;
	}

	private void add(String fuid, String data) throws Exception
	{
		vault.addFile(fuid, false, new ByteArrayInputStream(data.getBytes("UTF-8")));
	}

	/** Creates the empty file and returns the servlet URL. */
	@Test
	public void testPrepareUploads() throws Exception
	{
		Map urls = vault.prepareUploads(new Map[] { spec(F, null, null) });
		assertEquals(Collections.singletonMap(F, "http://h:1/vault?fuid=" + F), urls);
		assertTrue(new File(vault.fuidToFilePath(F)).isFile());
	}

	/** Strict mode fails a size mismatch. */
	@Test
	public void testVerifyStrictSizeMismatch() throws Exception
	{
		add(F, "abc");
		byte[] sha = MessageDigest.getInstance("SHA-1").digest("abc".getBytes("UTF-8"));
		assertEquals(Boolean.FALSE, vault.verifyUploads(new Map[] { spec(F, 2, sha) }, true).get(F));
	}

	/** Strict mode passes matching size and raw SHA-1 bytes and fails a wrong digest. */
	@Test
	public void testVerifyStrictDigest() throws Exception
	{
		add(F, "abc");
		add(G, "abd");
		byte[] sha = MessageDigest.getInstance("SHA-1").digest("abc".getBytes("UTF-8"));
		Map r = vault.verifyUploads(new Map[] { spec(F, 3, sha), spec(G, 3, sha) }, true);
		assertEquals(Boolean.TRUE, r.get(F));
		assertEquals(Boolean.FALSE, r.get(G));
	}

	/** Strict mode throws for a missing file. */
	@Test(expected = UnknownFileException.class)
	public void testVerifyStrictMissing() throws Exception
	{
		vault.verifyUploads(new Map[] { spec(F, 0, new byte[20]) }, true);
	}

	/** Loose mode passes any existing file, even the empty prepared one. */
	@Test
	public void testVerifyLoose() throws Exception
	{
		vault.prepareUploads(new Map[] { spec(F, null, null) });
		assertEquals(Boolean.TRUE, vault.verifyUploads(new Map[] { spec(F, null, null) }, false).get(F));
	}

	/** Reports per fuid whether a file was deleted. */
	@Test
	public void testDeleteFiles() throws Exception
	{
		add(F, "abc");
		Map r = vault.deleteFiles(new Map[] { spec(F, null, null), spec(G, null, null) });
		assertEquals(Boolean.TRUE, r.get(F));
		assertEquals(Boolean.FALSE, r.get(G));
		assertFalse(new File(vault.fuidToFilePath(F)).exists());
	}

	/** A missing file gets an empty URL. */
	@Test
	public void testGetDownloadURLs() throws Exception
	{
		add(F, "abc");
		Map r = vault.getDownloadURLs(new Map[] { spec(F, null, null), spec(G, null, null) });
		assertEquals("http://h:1/vault?fuid=" + F, r.get(F));
		assertEquals("", r.get(G));
	}

	/** Only files named by a UUID are listed. */
	@Test
	public void testEnumerateFuids() throws Exception
	{
		add(F, "abc");
		new File(root, "junk").createNewFile();
		assertEquals(Collections.singleton(F), vault.enumerateFuids(true));
	}

	/** Directories alone count as empty; empty() clears the contents and keeps the root. */
	@Test
	public void testEmpty() throws Exception
	{
		add(F, "abc");
		assertFalse(vault.isEmpty());
		vault.deleteFiles(new Map[] { spec(F, null, null) });
		assertTrue(vault.isEmpty());
		add(G, "abc");
		assertTrue(vault.empty());
		assertEquals(0, root.list().length);
	}

	/** Puts the file under one directory per leading character. */
	@Test
	public void testUrlForFuid() throws Exception
	{
		assertEquals("0" + S + "1" + S + "2" + S + "3" + S + F, new FuidToUrlVaultMappingStrategy().UrlForFuid(F));
	}

	/** Rejects an invalid fuid. */
	@Test(expected = InvalidUuidException.class)
	public void testUrlForFuidInvalid() throws Exception
	{
		new FuidToUrlVaultMappingStrategy().UrlForFuid("0123");
	}

	/** Takes the name after the last separator. */
	@Test
	public void testFuidForUrl()
	{
		assertEquals(F, new FuidToUrlVaultMappingStrategy().FuidForUrl("0" + S + "1" + S + F));
	}
}
