/*
 * Builds and opens digital envelopes. EnvelopData signs GB2312 text with the merchant private key,
 * packs text, signature and merchant certificate into a plaintext packet, encrypts it with a fresh
 * DESede key and IV, encrypts key and IV with the bank's RSA public key, and returns Base64.
 * DecryptData reverses these steps with the merchant private key and checks the signature. The
 * constructors load the merchant key and certificate through ReadPfxByte, and optionally the bank
 * certificate. Both directions write symmetryKey, IV and PubRsaKey into instance fields, so one
 * instance should serve one call at a time.
 */
package Union;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class JnkyServer {
	
    private PrivateKey PriRsaKey; 
    private PublicKey  PubRsaKey; 
	/**
	 * Merchant certificate as single-line Base64 DER, copied from ReadPfxByte.
	 */
	private String Cert; 
	/**
	 * Bank certificate as single-line Base64 DER; stays null with the two-argument constructor,
	 * which changes the key DecryptData verifies with.
	 */
	private String bankCert; 
	private String symmetryAlgorithms_all = "DESede/CBC/PKCS5Padding"; 
	private String symmetryAlgorithms = "DESede"; 
	/**
	 * Passed to KeyGenerator. EnvelopData sends only the first 16 encoded key bytes, and
	 * DecryptData rebuilds the last 8 from the first 8, which matches two-key DESede.
	 */
	private int symmetryKeyLen = 112; 
	private String RsaAlgorithms = "RSA/ECB/PKCS1Padding"; 
	private String signatureAlgorithms = "SHA1WithRSA";
	/**
	 * Set on every call: random in EnvelopData, taken from the decrypted key block in DecryptData;
	 * both CBC steps read it from here.
	 */
	private IvParameterSpec IV; 
	private Key symmetryKey; 
	private SecureRandom random; 
	
	
	public JnkyServer(byte[] bankCert, byte[] shangHuPfx, String shanghuPwd) throws UnionException, Exception {
		// Needed for the "BC" PKCS12 keystore in ReadPfxByte; addProvider does nothing if the
		// provider is already installed.
		Security.addProvider(new BouncyCastleProvider());
		ReadPfxByte rp = new ReadPfxByte();
		rp.readPfx2Cert(shangHuPfx, shanghuPwd);
		this.PriRsaKey = rp.priRsaKey;
		this.Cert = rp.Cert;
		try{
		    // CertificateFactory accepts DER or PEM bytes; any parsing failure is replaced by a
		    // UnionException with a fixed message.
		    X509Certificate x509Certificate = certDispose(bankCert);
		    PubRsaKey = x509Certificate.getPublicKey();
		    // Stored re-encoded, because EnvelopData and DecryptData decode bankCert again on each
		    // call.
		    this.bankCert =getBASE64(x509Certificate.getEncoded());
		}catch (Exception e) {
			throw new UnionException("取证书错");
		}
		this.random = new SecureRandom();
		// IV stays null until EnvelopData or DecryptData sets it.
		this.IV = null;
	}
	
	/**
	 * 解密明文包时使用的构造函数(商户配置文件), 用信封里带的证书验签; 要只认银行证书, 用带银行证书的构造函数
	 * @param shangHuPfx 商户的pfx文件
	 * @param shanghuPwd 私钥密码
	 */
	public JnkyServer(byte[] shangHuPfx, String shanghuPwd) {
		Security.addProvider(new BouncyCastleProvider());
		ReadPfxByte rp = new ReadPfxByte();
		rp.readPfx2Cert(shangHuPfx, shanghuPwd);
		this.PriRsaKey = rp.priRsaKey;
		this.Cert = rp.Cert;
		// With bankCert left null, DecryptData verifies with the certificate carried in the
		// packet. EnvelopData reads bankCert, so it needs the three-argument constructor.
		this.PubRsaKey = null;
		this.random = new SecureRandom();
		this.IV = null;
	}
	
	/**
	 * Demo: wraps a sample string, then opens an envelope read from a text file. Paths are
	 * relative to the working directory.
	 */
	public static void main(String[] args) {  
	        try {
	        	JnkyServer encTool = new JnkyServer(readFile("testcmbc-base64.cer").toByteArray(),readFile("ceshi.pfx").toByteArray(),"1111");
	        	String envelopData = encTool.EnvelopData(
	                "12345678**||民生银行");  
	        	System.out.println(envelopData);
	        	JnkyServer encTool2 = new JnkyServer(readFile("testcmbc-base64.cer").toByteArray(),readFile("ceshi.pfx").toByteArray(),"1111");
	        	String originalData_out = encTool2.DecryptData(readFile("xx6.txt").toString());
	        	System.out.println(originalData_out);
	        } catch (Exception e) {  
	            System.out.println(e);  
	        }  
	}
	/**
	 * 将给定数据处理成数字信封
	 * @param originalData 	原始数据
	 * @return 数字信封 (BASE64格式的)
	 * @throws UnionException 逻辑错误
	 */
	public String EnvelopData(String originalData) throws UnionException,Exception {
		// DecryptData decodes with the same charset; getBytes replaces characters GB2312 cannot
		// encode, so such text does not round-trip.
		byte[] originalData_byte = originalData.getBytes("gb2312");//原始数据的byte
		byte[] signature_byte = signature(originalData_byte);//签名
		
		// Header is a tag byte, a 4-byte data length, a 2-byte signature length and a 2-byte
		// certificate length. For example, 10 data bytes, a 128-byte signature and a 600-byte
		// certificate give 9+10+128+600 = 747 bytes.
		byte[] MingWenData_byte = new byte[9 + originalData_byte.length + 
                                  signature_byte.length + 
                                  getFromBASE64(this.Cert).length];//构造明文包
		//明文包固定长度字段填入
		MingWenData_byte[0] = 0x10;
		// Lengths are little-endian. int2Byte keeps only as many low bytes as the field width.
		byte[] temp = int2Byte(originalData_byte.length, 4);
		copyarray(temp, 0, MingWenData_byte, 1, 4);
		temp = int2Byte(signature_byte.length, 2);
		copyarray(temp, 0, MingWenData_byte, 5, 2);
		temp = int2Byte(getFromBASE64(this.Cert).length, 2);
		copyarray(temp, 0, MingWenData_byte, 7, 2);
		//将原始数据，签名和证书放入byte
		copyarray(originalData_byte, 0,
				MingWenData_byte, 9, 
				originalData_byte.length);
		copyarray(signature_byte, 0,
				MingWenData_byte, 9 + originalData_byte.length,
				signature_byte.length);
		copyarray(getFromBASE64(this.Cert), 0,
				MingWenData_byte, 9 + originalData_byte.length + signature_byte.length,
				getFromBASE64(this.Cert).length);
		//随机产生对称密钥
		symmetryKeyGen();
		//随机产生向量
		byte[] IV_byte = new byte[8];
		// The IV must be in the field before symmetryEncrypte runs. The same 8 bytes also travel
		// inside the RSA-encrypted block.
		random.nextBytes(IV_byte);
		this.IV = new IvParameterSpec(IV_byte);
		//用对称密钥加密明文包，组成密文
		byte[] MiWenData_byte = symmetryEncrypte(MingWenData_byte);
		//用银行公钥，加密对称密钥 
		byte[] symmetryKey_vector_byte = new byte[24];
		// The key block is 16 key bytes followed by 8 IV bytes, 24 in all.
		copyarray(symmetryKey.getEncoded(), 0,
				symmetryKey_vector_byte, 0, 16);
		copyarray(IV_byte, 0,
				symmetryKey_vector_byte, 16, 8);
		// The bank key is parsed again here because DecryptData may have replaced PubRsaKey with
		// the key of a packet's signer.
		PubRsaKey = certDispose(getFromBASE64(this.bankCert)).getPublicKey();
		byte[] MiWenKey_byte = RSApubEncrypto(symmetryKey_vector_byte);
		//最终组成数字信封
		byte[] envelopData_byte = new byte[7 + MiWenData_byte.length + 
                                  MiWenKey_byte.length];
		// Envelope layout is a tag byte, a 4-byte ciphertext length, a 2-byte encrypted-key
		// length, then ciphertext and encrypted key. The 747-byte packet pads to 752 bytes, and a
		// 1024-bit bank key gives 128, so the total is 7+752+128 = 887.
		envelopData_byte[0] = 0x01;
		temp = int2Byte(MiWenData_byte.length, 4);
		copyarray(temp, 0,
				envelopData_byte, 1, 4);
		temp = int2Byte(MiWenKey_byte.length, 2);
		copyarray(temp, 0,
				envelopData_byte, 5, 2);
		copyarray(MiWenData_byte, 0,
				envelopData_byte, 7, MiWenData_byte.length);
		copyarray(MiWenKey_byte, 0,
				envelopData_byte, 7 + MiWenData_byte.length,
				MiWenKey_byte.length);
		return getBASE64(envelopData_byte);
	}
	
	/**
	 * Offsets come from the length fields inside the data. A length pointing past its array raises
	 * ArrayIndexOutOfBoundsException from copyarray, not UnionException.
	 */
	public String DecryptData(String envelopData) throws UnionException,Exception {
		if (envelopData == null) {
			throw new UnionException("数据包空");
		}

		byte[] envelopData_byte = getFromBASE64(envelopData);
		// A null result covers Base64 decoding failures in getFromBASE64. The first byte must
		// equal the envelope tag 0x12.
		if (envelopData_byte == null || envelopData_byte.length == 0 || envelopData_byte[0] != 0x12) {
			throw new UnionException("数据包错");
		}
		
		byte[] temp_byte = new byte[4];
		copyarray(envelopData_byte, 1, temp_byte, 0, 4);
		// Little-endian: bytes 2C 01 00 00 give 0x2C + 0x01·256 = 300.
		int MiWen_len = byte2Int(temp_byte);
		//获取密文
		byte[] MiWenData_byte = new byte[MiWen_len];
		copyarray(envelopData_byte, 7, 
				MiWenData_byte, 0, MiWen_len);
		
		temp_byte = new byte[2];
		copyarray(envelopData_byte, 5, temp_byte, 0, 2);
		int MiWenKey_len = byte2Int(temp_byte);
		//获取密文密钥
		byte[] MiWenKey_byte = new byte[MiWenKey_len];
		// The encrypted key follows the ciphertext, so its offset depends on MiWen_len.
		copyarray(envelopData_byte, 7 + MiWen_len, 
				MiWenKey_byte, 0, MiWenKey_len);
		//获取对称密钥
		byte[] symmetryKey_vector_byte = RSApriDecrypto(MiWenKey_byte);
		//设置向量
		this.IV = new IvParameterSpec(symmetryKey_vector_byte, 16, 8);
		//设置密钥
		copyarray(symmetryKey_vector_byte, 0,
				symmetryKey_vector_byte, 16, 8);
		this.symmetryKey = new SecretKeySpec(symmetryKey_vector_byte, 0,
				24, symmetryAlgorithms); 
		//获取明文包
		byte[] MingWen_byte = symmetryDecrypt(MiWenData_byte);
		// Must match the packet tag 0x10 written by EnvelopData.
		if (MingWen_byte[0] != 0x10) {
			throw new Exception("明文数据包错");
		}
		//获取明文原始数据
		temp_byte = new byte[4];
		copyarray(MingWen_byte, 1, 
				temp_byte, 0, 4);
		int originalData_len = byte2Int(temp_byte);
		byte[] originalData_byte = new byte[originalData_len];
		// Data begins right after the 9-byte header. Signature and certificate follow at offsets
		// summed from the preceding lengths.
		copyarray(MingWen_byte, 9, 
				originalData_byte, 0, originalData_len);
		//获取明文签名
		temp_byte = new byte[2];
		copyarray(MingWen_byte, 5, 
				temp_byte, 0, 2);
		int signature_len = byte2Int(temp_byte);
		byte[] signature_byte = new byte[signature_len];
		copyarray(MingWen_byte, 9 + originalData_len, 
				signature_byte, 0, signature_len);
		//获取明文证书
		temp_byte = new byte[2];
		copyarray(MingWen_byte, 7, 
				temp_byte, 0, 2);
		int cert_len = byte2Int(temp_byte);
		byte[] cert_byte = new byte[cert_len];
		copyarray(MingWen_byte, 9 + originalData_len + signature_len, 
				cert_byte, 0, cert_len);
		//获取公钥: 有银行证书时只认银行证书, 不信信封里带的证书
		PubRsaKey = certDispose(bankCert == null ? cert_byte : getFromBASE64(bankCert)).getPublicKey();
		//验证签名
		boolean ifok = verSignature(originalData_byte, signature_byte);
		if (ifok == false) {
			throw new UnionException("签名验证错");
		} else {
			return new String(originalData_byte, "gb2312");
		}
	}
	
	/**
	 * 用公钥加密，组成数字信封时用到
	 * @param originalData_byte
	 * @return	密文
	 * @throws Exception
	 */
	private byte[] RSApubEncrypto(byte[] originalData_byte) throws Exception {
		// Throws a UnionException with no message when no bank key has been set.
		if (PubRsaKey == null) {
			throw new UnionException();
		}
		// Placeholder only; it is replaced by the result of doFinal, which is one modulus long.
		byte[] Data_byte = new byte[256];
		try{
			Cipher cipher = Cipher.getInstance(RsaAlgorithms);  
			// With PKCS#1 v1.5 padding, the 24-byte block fits any RSA key of 512 bits or more
			// (64−11 = 53 bytes usable).
			cipher.init(Cipher.ENCRYPT_MODE, PubRsaKey);  
			Data_byte = cipher.doFinal(originalData_byte);	      
		}catch (Exception e) {
			throw new UnionException("公钥加密错" + e.getMessage());
		}
		return Data_byte;
	}
	
	/**
	 * 用私钥解密，数字信封解密时用到
	 * @param originalData_byte
	 * @throws Exception
	 */
	private byte[] RSApriDecrypto(byte[] originalData_byte) throws UnionException,Exception {
		if (this.PriRsaKey == null) {
			throw new UnionException("密钥未初始化");
		}
		byte[] Data_byte = new byte[256];
		try{
		    Cipher cipher = Cipher.getInstance(RsaAlgorithms);  
		    cipher.init(Cipher.DECRYPT_MODE, PriRsaKey);  
		    // A wrong key or corrupt block fails here and is rethrown as UnionException with the
		    // provider's message appended.
		    Data_byte = cipher.doFinal(originalData_byte);	
		}catch (Exception e) {
			throw new UnionException("RSA私钥解密错" + e.getMessage());
		}
		return Data_byte;     
	}
	
	/**
	 * 解析证书
	 * @param cert_byte 证书文件
	 * @return X509证书
	 * @throws Exception
	 */
	private X509Certificate certDispose(byte[] cert_byte) throws Exception {
		try{
		    ByteArrayInputStream inStream = new ByteArrayInputStream(cert_byte);
	        CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(inStream);
	        // Every failure, including a null array, becomes UnionException("证书错").
	        inStream.close();
	        return x509Certificate;
		}catch (Exception e) {
			throw new UnionException("证书错");
		}
	}
	/**
	 * 用对称密钥加密明文包
	 * @param mingWenData_byte 明文包
	 * @return	密文包
	 * @throws Exception
	 */
	private byte[] symmetryEncrypte(byte[] mingWenData_byte) throws Exception {
		Cipher cipher = Cipher.getInstance(symmetryAlgorithms_all);  
        // Needs symmetryKey and IV set beforehand. PKCS5 padding adds 1 to 8 bytes up to the next
        // multiple of 8.
        cipher.init(Cipher.ENCRYPT_MODE, symmetryKey,this.IV);  
        return cipher.doFinal(mingWenData_byte);  
	}
	
	/**
	 * 对称解密明文包
	 * @param miWenData_byte 密文包
	 * @return 明文包
	 * @throws Exception
	 */
	private byte[] symmetryDecrypt(byte[] miWenData_byte) throws Exception {
		Cipher cipher = Cipher.getInstance(symmetryAlgorithms_all);  
        // Key and IV must already be set by DecryptData. A padding error from doFinal propagates
        // as is, not as UnionException.
        cipher.init(Cipher.DECRYPT_MODE, symmetryKey,IV);  
        return cipher.doFinal(miWenData_byte);   
	}
	
	/**
	 * SHA1WithRSA签名
	 * @param signatureData_byte	原始签名数组
	 * @return	签名
	 * @throws Exception
	 */
	private byte[] signature(byte[] signatureData_byte) throws Exception {
		Signature signet = Signature.getInstance(signatureAlgorithms);  	
	    // The signature length equals the merchant key's modulus in bytes and must fit the 2-byte
	    // length field.
	    signet.initSign(PriRsaKey);  
	    signet.update(signatureData_byte);  
	    return signet.sign();  
	}
	
	
	/**
	 * SHA1WithRSA签名验证
	 * @param data_byte  原始数据
	 * @param signature_byte	签名
	 * @throws Exception
	 */
	private boolean verSignature(byte[] data_byte,byte[] signature_byte) throws Exception {
		Signature signet = Signature.getInstance(signatureAlgorithms);  
        signet.initVerify(PubRsaKey);  
        signet.update(data_byte);  
        // Returns false on a mismatch; a badly encoded signature can instead throw
        // SignatureException.
        return signet.verify(signature_byte);  
	}
	
	/**
	 * BYTE数组转BASE64
	 * @param encodeStr 要编码的byte数组
	 * @return BASE64字符串
	 */
	private String getBASE64(byte[] encodeStr) {
		if (encodeStr == null) {
			return null;
		}
		BASE64Encoder encoder = new BASE64Encoder();
		String s = encoder.encode(encodeStr);
		// BASE64Encoder breaks its output into 76-character lines. Reading line by line and
		// appending drops those breaks.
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
	/**
	 * BASE64转byte类型数组
	 * @param decodeStr BASE64字符串
	 * @return byte数组
	 */
	private byte[] getFromBASE64(String decodeStr) {
		if (decodeStr == null) {
			return null;
		}
		String BEGIN = "-----BEGIN CERTIFICATE-----";
		// Only a leading PEM header is removed. Decoding errors return null, and callers turn null
		// into errors of their own.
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
	/**
	 * BYTE数组转整形数
	 * 数组长度不能大于8
	 * @param data byte数组
	 * @return 整数即结果
	 */
	private int byte2Int(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (data.length > 8) {
		  throw new IllegalArgumentException("byte array size > 8 !");
		}
		int r = 0;
		// Starts from the last byte and shifts left, so {0x58, 0x02} gives 0x0258 = 600.
		for (int i = data.length - 1; i >= 0; i--) {
			r <<= 8;
			r |= (data[i] & 0x000000FF);
		}

		return r;
	}
	
	/**
	 * 整数转byte数组
	 * @param num 整数
	 * @param NumBit 结果byte数组的长度
	 * @return byte数组
	 */
	private byte[] int2Byte(int num, int NumBit) {
		byte[] byteNum = new byte[NumBit];
		for (int ix = 0; ix < NumBit; ++ix) {
			// Writes the lowest byte first: 747 in 4 bytes becomes EB 02 00 00.
			byteNum[ix] = (byte) (num & 0xff);
			num >>= 8;
		}
		return byteNum;
	}
	
	/**
	 * 数组内容复制
	 * @param source
	 * @param s_pos
	 * @param destination
	 * @param d_pos
	 * @param size
	 */
	private void copyarray(byte[] source, int s_pos, 
								byte[] destination, int d_pos, int size) {
		int i = d_pos; 
		int j = s_pos;
		// Copies size bytes one by one; size 0 copies nothing.
		for (; i < d_pos + size; i++, j ++) {
			destination[i] = source[j];
		}
	}
	
	/**
	 * 对称密钥生成
	 * @throws UnionException
	 * @throws Exception
	 */
	private void symmetryKeyGen() throws UnionException, Exception {
		try{
			// Called once per EnvelopData, so each envelope gets its own key. Provider errors
			// become UnionException.
			KeyGenerator keygen = KeyGenerator.getInstance(symmetryAlgorithms);
			keygen.init(symmetryKeyLen); 
			symmetryKey = keygen.generateKey();
		}catch (Exception e) {
			throw new UnionException("对称密钥产生错" + e.getMessage());
		}
	}
	
	private static ByteArrayOutputStream readFile(String filePath) {
		try{
		    FileInputStream fis = new FileInputStream(filePath);
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	         
	        int result = 0;  
	        // Reads one byte per call. On any error it prints the exception and returns null.
	        while ((result = fis.read()) != -1) {  
	            bos.write(result); 
	        }  
	        fis.close();
	        return bos;
		}catch (Exception e) {
			System.out.println(e);  
			return null;
		}
	}
	
	private static void writeFile(String filePath, byte[] datas) {
		try{
		    // Overwrites the file. Errors are printed, not thrown.
		    FileOutputStream fout = new FileOutputStream(filePath);
		    fout.write(datas);
		    fout.close();
		}catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * 测试用函数
	 * byte数组转十六进制类型字符串
	 * @param datas 要转的byte数组
	 * @return 十六进制形式的字符串
	 */
	private String byte2hex(byte[] datas){
		String hex = "";
		String sTemp = "";
		for (int i = 0; i < datas.length; i++) {
			// Two uppercase hex digits per byte, separated by colons: {0x0A, 0xFF} gives 0A:FF.
			sTemp = Integer.toHexString(datas[i] & 0x00FF);
			if (sTemp.length() == 1) {
				hex = hex + "0" + sTemp;
			} else {
				hex = hex + sTemp;
			}

			if (i < datas.length - 1) {
				hex = hex + ":";
			}
		}
		return hex.toUpperCase();
	}
}
