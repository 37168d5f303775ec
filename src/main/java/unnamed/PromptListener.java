package unnamed;

/**
 * Callbacks from NetworkPromptScreen.update: onAccept after "yes" on the first prompt, onCancel
 * after "no", onSubmit when submission is declined or fails, and onConfirm after a success.
 */
public interface PromptListener {
	public abstract void onConfirm();
	
	public abstract void onSubmit();
	
	public abstract void onAccept();
	
	public abstract void onCancel();	
}
