/*
 * 替身(stand-in): JDK 8 内部类 sun.misc.BASE64Decoder, JDK 9 起已移除.
 * 只有本项目调用的成员, 交给 java.util.Base64 去做.
 * 去掉换行, 读到第一个非 BASE64 字符(如 "-----END CERTIFICATE-----")为止.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s.replaceAll("\\s", "").replaceFirst("[^A-Za-z0-9+/=].*", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
