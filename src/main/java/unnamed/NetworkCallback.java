package unnamed;

/**
 * What GameManager calls back on the prompt that opened the circle: the code the service handed
 * out, kept by the prompt for a later submitScoreWithCode.
 */
public interface NetworkCallback {
	public abstract void setIssuedCode(String text);
}
