/*
 * Checks that readPfx2Cert returns 0 for the right password and fills Cert and priRsaKey with a
 * matching pair. It signs three bytes with the key and verifies them with the certificate's public
 * key. A wrong password must return -5.
 */
package Union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;

public class ReadPfxByteTest {

	@Test
	public void readPfx2Cert() throws Exception {
		byte[] pfx = Files.readAllBytes(Paths.get("stubs/shanghu.pfx"));
		ReadPfxByte rpb = new ReadPfxByte();
		assertEquals(0, rpb.readPfx2Cert(pfx, "1111"));
		// The basic java.util decoder rejects line breaks, so Cert must hold bare Base64 without
		// PEM lines.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(rpb.Cert)));
		Signature signet = Signature.getInstance("SHA1WithRSA");
		signet.initSign(rpb.priRsaKey);
		signet.update(new byte[] { 1, 2, 3 });
		byte[] sign = signet.sign();
		signet.initVerify(cert.getPublicKey());
		signet.update(new byte[] { 1, 2, 3 });
		assertTrue(signet.verify(sign));

		assertEquals(-5, new ReadPfxByte().readPfx2Cert(pfx, "2222"));
	}
}
