/*
 * Checked exception for envelope, key and certificate errors, with optional message.
 */
package Union;

@SuppressWarnings("serial")
public class UnionException extends Exception {
	public UnionException(){
		super();
	}
	public UnionException(String message) {
		super(message);
	}
}
