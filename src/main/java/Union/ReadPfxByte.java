/*
 * Loads a PKCS#12 archive through the BouncyCastle keystore. It exposes the certificate as
 * single-line Base64 in Cert and the private key in priRsaKey, which JnkyServer's constructors
 * copy. readPfx2Cert must run before either field is read; on failure it returns -5.
 */
package Union;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ReadPfxByte {
	
	public String Cert; 
	protected PrivateKey priRsaKey; 

	/**
	 * Demo: loads a PFX file from the working directory with a fixed password, then prints the
	 * certificate and the key.
	 */
	public static void main(String[] args) {
		try {
			FileInputStream fis = new FileInputStream("shanghu.pfx");
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			int result = 0;
			while ((result = fis.read()) != -1) {
				bos.write(result);
			}
			fis.close();

			ReadPfxByte rpb = new ReadPfxByte();
			rpb.readPfx2Cert(bos.toByteArray(), "1111");
			System.out.println(rpb.Cert);
			System.out.println(rpb.priRsaKey.toString());

		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Returns 0 on success. Any exception returns -5 and leaves fields not yet assigned unchanged.
	 */
	public int readPfx2Cert(byte[] PfxByte, String passWord) {
		Security.addProvider(new BouncyCastleProvider());
		String keyAlias = "";
		try{
		    ByteArrayInputStream bis = new ByteArrayInputStream(PfxByte);
		    KeyStore ks = KeyStore.getInstance("PKCS12","BC");
		    ks.load(bis, passWord.toCharArray());
		    Enumeration enumas = ks.aliases();
		    int keyNum = 0;
		    while (enumas.hasMoreElements()) {// 只取最后一个别名
		        keyAlias = enumas.nextElement().toString();
		        keyNum = keyNum + 1;
		    }
		    // More than one entry only prints a warning. With no entries, keyAlias stays empty,
		    // getCertificate returns null, and the exception that follows returns -5.
		    if (keyNum != 1){
				System.out.println("此文件中证书数不等于1");
			}
		    Certificate cert = ks.getCertificate(keyAlias);
		    Cert = getBASE64(cert.getEncoded());
		    // The archive password also unlocks the key entry.
		    priRsaKey =  (PrivateKey) ks.getKey(keyAlias, passWord.toCharArray());
		}catch (Exception e) {
			return -5;
		}
		
		return 0;
	}
	

	/**
	 * Same single-line encoding as JnkyServer.getBASE64, so Cert can be decoded there.
	 */
	private String getBASE64(byte[] encodeStr) {
		if (encodeStr == null) {
			return null;
		}
		BASE64Encoder encoder = new BASE64Encoder();
		String s = encoder.encode(encodeStr);
		BufferedReader reader = new BufferedReader(new StringReader(s));
		StringBuffer sb = new StringBuffer();
		try {
			String line = new String();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception ex) {
			return null;
		}
		return new String(sb);
	}
	
	private byte[] getFromBASE64(String decodeStr) {
		if (decodeStr == null) {
			return null;
		}
		String BEGIN = "-----BEGIN CERTIFICATE-----";
		if (decodeStr.startsWith(BEGIN)) {
			decodeStr = decodeStr.substring(BEGIN.length());
		}
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			return decoder.decodeBuffer(decodeStr);
		} catch (Exception ex) {
			return null;
		}
	}
}
