/*
 * 替身(stand-in): JDK 8 内部类 sun.misc.BASE64Encoder, JDK 9 起已移除.
 * 只有本项目调用的成员, 交给 java.util.Base64 去做.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
	public String encode(byte[] data) {
		// No line breaks here, unlike the JDK class, which wraps every 76 characters.
		return Base64.getEncoder().encodeToString(data);
	}
}
