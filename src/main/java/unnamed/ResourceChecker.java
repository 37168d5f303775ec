/*
 * Reports ready exactly when GameManager.session is non-null.
 */
package unnamed;

public final class ResourceChecker {
	public static boolean isReady() {
		if(GameManager.session != null) {
			return true;
		} else {
			return false;
		}
	}
}
