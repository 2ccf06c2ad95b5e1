/*
 * Tests JnkyServer's envelope round trip and its error messages with the merchant key store
 * (password "1111"), whose own certificate is passed in as the bank certificate. Envelopes are
 * built with the three-argument constructor and opened with the two-argument one. Each test
 * Base64-decodes the envelope so it can patch raw bytes before decrypting.
 */
package Union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.Test;

public class JnkyServerTest {

	private static final String TEXT = "12345678**||民生银行";

	private byte[] pfx() throws Exception {
		return Files.readAllBytes(Paths.get("stubs/shanghu.pfx"));
	}

	/** 商户自己的证书当作银行证书, PEM 格式 */
	private byte[] pem() throws Exception {
		ReadPfxByte rpb = new ReadPfxByte();
		rpb.readPfx2Cert(pfx(), "1111");
		return ("-----BEGIN CERTIFICATE-----\n" + rpb.Cert + "\n-----END CERTIFICATE-----\n").getBytes();
	}

	/** 同一证书, 二进制(DER)格式 */
	private byte[] der() throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem())).getEncoded();
	}

	private byte[] envelop() throws Exception {
		// Returns raw bytes rather than the Base64 text EnvelopData gives, so callers can change
		// the marker or body bytes.
		return Base64.getDecoder().decode(new JnkyServer(pem(), pfx(), "1111").EnvelopData(TEXT));
	}

	private String decrypt(byte[] envelope) throws Exception {
		// A null envelope is passed through unencoded so that errors() can reach the "数据包空" check.
		return new JnkyServer(pfx(), "1111").DecryptData(envelope == null ? null : Base64.getEncoder().encodeToString(envelope));
	}

	@Test
	public void envelopThenDecrypt() throws Exception {
		byte[] envelope = envelop();
		// Freshly built envelopes start with 0x01; decrypting one unchanged fails with "数据包错" (see
		// errors()), so the marker is changed to 0x12 first.
		assertEquals(0x01, envelope[0]);
		envelope[0] = 0x12; // 银行回复的格式相同, 只是标记不同
		assertEquals(TEXT, decrypt(envelope));
		// Repeats the round trip with the certificate in DER form, so both encodings must be
		// accepted.
		envelope = Base64.getDecoder().decode(new JnkyServer(der(), pfx(), "1111").EnvelopData(TEXT));
		envelope[0] = 0x12;
		assertEquals(TEXT, decrypt(envelope));
	}

	/** 有银行证书时, 只认银行签名的回复 */
	@Test
	public void bankReply() throws Exception {
		// Given a real bank certificate, a stored bank reply must decrypt, while an envelope
		// signed by the merchant must be rejected.
		JnkyServer server = new JnkyServer(Files.readAllBytes(Paths.get("stubs/testcmbc-base64.cer")), pfx(), "1111");
		assertEquals("12345678**||支付成功", server.DecryptData(new String(Files.readAllBytes(Paths.get("stubs/xx6.txt")))));
		byte[] envelope = envelop();
		envelope[0] = 0x12; // 商户自签的证书在信封里, 冒充银行
		try {
			server.DecryptData(Base64.getEncoder().encodeToString(envelope));
			fail();
		} catch (UnionException e) {
			assertEquals("签名验证错", e.getMessage());
		}
	}

	@Test
	public void errors() throws Exception {
		assertError("数据包空", null);
		byte[] envelope = envelop();
		assertError("数据包错", envelope);
		envelope[0] = 0x12;
		// Byte 23 lies past the plain header, so the change must surface as a signature failure
		// rather than a format error.
		envelope[7 + 16] ^= 1; // 密文第三块: 只改动原始数据, 不碰明文包头
		assertError("签名验证错", envelope);
		try {
			new JnkyServer("不是证书".getBytes(), pfx(), "1111");
			fail();
		} catch (UnionException e) {
			assertEquals("取证书错", e.getMessage());
		}
	}

	private void assertError(String message, byte[] envelope) throws Exception {
		try {
			decrypt(envelope);
			fail();
		} catch (UnionException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
